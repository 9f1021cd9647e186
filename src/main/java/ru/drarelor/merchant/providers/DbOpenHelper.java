/*
 * Creates and upgrades the app's SQLite database, named by the desc_authority string and versioned
 * by the database_version integer resource. On first creation it builds the five tables and seeds
 * categories and catalog rows from string and integer array resources. For databases below version
 * 5, onUpgrade rebuilds the location tables and applies the catalog and categories schema steps.
 * It then adds the emergencyPayments table for any database at version 5 or below.
 */
package ru.drarelor.merchant.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.providers.tables.CatalogTable;
import ru.drarelor.merchant.providers.tables.CategoriesTable;
import ru.drarelor.merchant.providers.tables.CellLocationTable;
import ru.drarelor.merchant.providers.tables.EmergencyPaymentsTable;
import ru.drarelor.merchant.providers.tables.LastLocation;

/**
 * Subclass of SQLiteOpenHelper class
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    protected Context context;

    public DbOpenHelper(Context context) {
        super(context, context.getString(R.string.desc_authority), null, context.getResources().getInteger(R.integer.database_version));
        this.context = context;
    }

    protected void createDefault(SQLiteDatabase db) {
        // create database tables from code
        db.execSQL(CellLocationTable.scheme);
        db.execSQL(LastLocation.scheme);
        db.execSQL(CatalogTable.scheme);
        db.execSQL(CategoriesTable.scheme);
        db.execSQL(EmergencyPaymentsTable.scheme);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        createDefault(db);
        
        // getIdentifier returns 0 when no such resource exists, so seeding categories is skipped
        // without an error; when the array is present, entry i is passed position i+1, starting at
        // 1.
        int stringArrayId = context.getResources().getIdentifier("categories", "array", context.getPackageName());
        if (stringArrayId > 0) {
            String[] categories = context.getResources().getStringArray(stringArrayId);
            for (int i = 0; i < categories.length; i++) {
                String insert = CategoriesTable.getInsertQuery(i + 1, categories[i]);
                db.execSQL(insert);
            }
        }

        // Reads catalog_category_1, _2 and so on in order and stops at the first missing number,
        // so a gap such as no _3 leaves _4 and later arrays unread.
        for (int i = 1;; i++) {
            stringArrayId = context.getResources().getIdentifier("catalog_category_" + i, "array", context.getPackageName());
            int priceArrayId = context.getResources().getIdentifier("price_category_" + i, "array", context.getPackageName());
            if (stringArrayId > 0) {
                int[] prices = null;
                if (priceArrayId > 0) {
                    prices = context.getResources().getIntArray(priceArrayId);
                }
                String[] services = context.getResources().getStringArray(stringArrayId);
                for (int j = 0; j < services.length; j++) {
                    double price = 0d;
                    // A missing or short price array gives 0 for the unmatched items: three
                    // services with a two-entry price_category_1 make the third price 0.
                    if (prices != null && prices.length > j) {
                        price = prices[j];
                    }
                    // The array's number i goes with each of its items.
                    String insert = CatalogTable.getInsertQuery(i, services[j], price);
                    db.execSQL(insert);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Drops the old location tables, logging and continuing past any drop failure, then recreates
     * cell_location and last_location from their current schemes; a failure in those creates
     * propagates.
     */
    protected void updateDefault(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS wifi_location;");
            db.execSQL("DROP TABLE IF EXISTS cell_location;");
        } catch (Exception e) {
            Logger.log(e);
        }
        try {
            db.execSQL(LastLocation.drop);
        } catch (Exception e) {
            Logger.log("last_location " + e.getMessage());
        }
        db.execSQL(CellLocationTable.scheme);
        db.execSQL(LastLocation.scheme);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log("onUpgrade DB from " + oldVersion + " to " + newVersion);
        // A database older than version 5 goes through this block and then through the version 5
        // step below, which creates the emergencyPayments table.
        if(oldVersion < 5){
            // Each version step runs in its own transaction; an exception is logged, rethrown, and
            // leaves that step's changes rolled back.
            db.beginTransaction();
            try {
                updateDefault(db);
                db.execSQL(CatalogTable.schemeUpdate);
                db.execSQL(CatalogTable.schemeUpdate2);
                db.execSQL(CategoriesTable.scheme);
                db.setVersion(newVersion);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.log("Error update db: " + e.getMessage());
                throw e;
            } finally {
                db.endTransaction();
            }
        }
        // A database exactly at version 5 runs only this step.
        if(oldVersion <= 5) {
            db.beginTransaction();
            try {
                db.execSQL(EmergencyPaymentsTable.scheme);
                db.setVersion(newVersion);
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                Logger.log("Error update db: " + e.getMessage());
                throw e;
            }

            finally {
                db.endTransaction();
            }
        }
    }

}
