/*
 * Keeps the selected cash register printer in the app's private shared preferences and maps model
 * ids to printer manager class names. A fixed table gives each model id its manager class. Callers
 * save model, address and name together, test the saved state with isEcrConfigured, read the
 * values back, and clear all three together when the configuration is dropped. Every method works
 * on the same preferences file.
 */
package ru.drarelor.lib.print.config;

import android.content.Context;
import android.content.SharedPreferences;

import ru.drarelor.lib.print.R;
import ru.drarelor.merchant.common.logger.Logger;

public class PrinterSettings
{

    public static final String ATOL = "atol";
    public static final String SHTRIH = "shtrih";

    /**
     * Fixed table of the two supported models; getPrinterManagerClassById and getClassName look up
     * class names here only by exact id.
     */
    private final static Printer deviceSorts[] = {
            new Printer( ATOL, "Atol", "ru.fprint11ptk.lib.PrinterManager" ),
            new Printer( SHTRIH, "Shtrih", "ru.drarelor.shtrih.lib.PrinterManager" ) };

    /**
     * Scans the table in order and returns the manager class of the first entry whose id equals
     * the model exactly, case included; an unknown id is logged and gives null.
     */
    public static String getPrinterManagerClassById( String model )
    {
        for ( Printer p : deviceSorts )
        {
            if ( model.equals( p.id ) )
            {
                return p.printerManagerClass;
            }
        }

        Logger.log( "not found class for model " + model );
        return null;
    }

    public static final String PREFERENCES_DEVICENAME = "fprintName";
    public static final String PREFERENCES_DEVICEMODEL = "fprintModel";
    public static final String PREFERENCES_DEVICEADDRESS = "fprintAddress";

    /**
     * One preferences file named after the app package, opened in private mode, so every getter
     * and setter here reads and writes the same store.
     */
    private static SharedPreferences getPrefs( Context context )
    {
        return context.getSharedPreferences( context.getPackageName(),
                Context.MODE_PRIVATE );
    }

    public static boolean isEcrConfigured( Context c )
    {
        return isEcrConfigured( c, null );
    }

    /**
     * The result is true only if both the address and model keys exist and hold non-empty strings.
     * A null or empty model skips the model check; otherwise the saved model must match ignoring
     * case, so an upper-case form of the saved id still passes.
     */
    public static boolean isEcrConfigured( Context c, String model )
    {

        boolean result = true;

        SharedPreferences settings = getPrefs( c );

        result = result && settings != null;
        // Each step is joined with && so it runs only while the result is still true; a null
        // settings object therefore never reaches contains.
        result = result && settings.contains( PREFERENCES_DEVICEADDRESS );
        result = result && settings.contains( PREFERENCES_DEVICEMODEL );
        if ( result )
        {
            String savedAddr = settings.getString( PREFERENCES_DEVICEADDRESS,
                    "" );
            String savedModel = settings.getString( PREFERENCES_DEVICEMODEL,
                    "" );

            // Keys that exist but hold empty strings still count as not configured.
            result = result && savedAddr.length() > 0 && savedModel.length() > 0;

            if ( model != null && model.length() > 0 )
            {
                result = result && model.equalsIgnoreCase( savedModel );
            }
        }

        return result;
    }

    public static String getName( Context c )
    {
        return getPrefs( c ).getString( PREFERENCES_DEVICENAME, "" );
    }

    public static String getAddress( Context c )
    {
        return getPrefs( c ).getString( PREFERENCES_DEVICEADDRESS, "" );
    }

    public static String getModel( Context c )
    {
        return getPrefs( c ).getString( PREFERENCES_DEVICEMODEL, "" );
    }

    public static String getClassName( Context c )
    {
        String model = getModel( c );
        // The saved model defaults to an empty string, and an empty model gives null without a
        // table lookup.
        return model != null && model.length() >= 1 ? getPrinterManagerClassById( model ): null;
    }

    public static void forgotEcrConfiguration( Context c )
    {
        SharedPreferences settings = getPrefs( c );
        SharedPreferences.Editor ed = settings.edit();
        ed.remove( PREFERENCES_DEVICEMODEL );
        ed.remove( PREFERENCES_DEVICEADDRESS );
        ed.remove( PREFERENCES_DEVICENAME );

        // commit writes synchronously, so the isEcrConfigured check logged on the next line
        // already sees the removed keys and normally logs true.
        ed.commit();

        Logger.log( "forgotten: " + !isEcrConfigured( c ) );
    }

    public static void saveECRSettings( Context context, String model,
            String address, String name )
    {
        Logger.log( "PrinterSettings - saveECRSettings" );

        // With a null context nothing is saved and nothing but the entry line is logged.
        if ( context != null )
        {
            SharedPreferences settings = getPrefs( context );

            SharedPreferences.Editor ed = settings.edit();
            ed.putString( PREFERENCES_DEVICEMODEL, model );
            ed.putString( PREFERENCES_DEVICEADDRESS, address );
            ed.putString( PREFERENCES_DEVICENAME, name );
            ed.commit();

            Logger.log( "model: " + model );
            Logger.log( "name: " + name );
            Logger.log( "address: " + address );
        }

    }

    /**
     * Picks the pairing hint shown before bonding; the model id is matched exactly, and any other
     * value, null included, gets the generic text.
     */
    public static String getPairingMessage( Context context, String model )
    {

        if (ATOL.equals( model ))
        return context.getString( R.string.pairing_atol );
        else if (SHTRIH.equals( model ))
            return context.getString( R.string.pairing_shtih );
        else 
            return context.getString( R.string.pairing_unknown );
    }

}
