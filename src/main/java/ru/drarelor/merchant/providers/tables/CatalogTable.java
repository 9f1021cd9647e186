package ru.drarelor.merchant.providers.tables;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.drarelor.merchant.R;

/**
 * Schema and content URI for the catalog table, which keeps saved payment descriptions with their
 * category and price.
 */
public class CatalogTable {
    public static final String table_name = "catalog";

    public static String scheme = "CREATE TABLE " + table_name + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + Columns.desc + " TEXT NOT NULL,"
            + Columns.category + " INTEGER,"
            + Columns.price + " REAL);";

    /**
     * Adds the columns that databases made before version 5 lack.
     */
    public static String schemeUpdate = "ALTER TABLE " + table_name + " ADD COLUMN " + Columns.category + " INTEGER;";
    /**
     * SQLite's ALTER TABLE adds one column per statement, so an old database needs both statements
     * run in order.
     */
    public static String schemeUpdate2 = "ALTER TABLE " + table_name + " ADD COLUMN " + Columns.price + " REAL;";

    public class Columns implements BaseColumns {
        public static final String desc = "desc";
        public static final String category = "category";
        public static final String price = "price";

        private Columns() {
        }
    }

    private CatalogTable() {
    }

    /**
     * The insert used to seed the catalog from resources; the description is quoted as an SQL
     * string.
     */
    public static String getInsertQuery(int category, String desc, double price) {
        // price is joined with Double.toString, giving text such as 150.0. A description like it's
        // becomes 'it''s'.
        return "INSERT INTO " + table_name + " (" + Columns.desc + "," + Columns.category + "," + Columns.price + ") VALUES ("
                + DatabaseUtils.sqlEscapeString(desc) + "," + category + "," + price + ");";
    }

    public static final Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getString(R.string.desc_authority) + "/" + table_name);
    }
}
