/*
 * LocationService feeds fixes to save, which keeps a single row in last_location through the
 * content provider. getCurrentLocation reads that row first and asks LocationManager only when the
 * row is missing.
 */
package ru.drarelor.merchant.geo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import ru.drarelor.merchant.providers.tables.LastLocation;

/**
 * Gives the device location sent with payments.
 */
public class LocationUtils {

    /**
     * The newest fix stored by LocationService, else the newest fix the system knows, else 0,0.
     * Never null.
     */
    public static Loc getCurrentLocation(Context context) {
        // Sorting by time descending makes the first row the newest, even if the table ever holds
        // more than one row.
        Cursor c = context.getContentResolver().query(LastLocation.getContentUri(context),
                new String[] { LastLocation.Columns.lat, LastLocation.Columns.lon }, null, null, LastLocation.Columns.time + " desc");
        try {
            if (c != null && c.moveToFirst()) {
                return new Loc(c.getDouble(0), c.getDouble(1));
            }
        } finally {
            // The cursor is closed in finally even when the early return fires.
            if (c != null) {
                c.close();
            }
        }
        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp whatever its accuracy; for example, a
                // fix with time 2000 beats one with time 1500.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
        }
        return best != null ? new Loc(best.getLatitude(), best.getLongitude()) : new Loc(0d, 0d);
    }

    /**
     * Keeps only the given fix in the last_location table.
     */
    static void save(Context context, Location location) {
        ContentValues cv = new ContentValues();
        cv.put(LastLocation.Columns.lat, location.getLatitude());
        cv.put(LastLocation.Columns.lon, location.getLongitude());
        cv.put(LastLocation.Columns.time, location.getTime());
        // Deleting every row before inserting keeps the table at one row. A read that lands
        // between the two steps finds it empty and uses the LocationManager fallback.
        context.getContentResolver().delete(LastLocation.getContentUri(context), null, null);
        context.getContentResolver().insert(LastLocation.getContentUri(context), cv);
    }
}
