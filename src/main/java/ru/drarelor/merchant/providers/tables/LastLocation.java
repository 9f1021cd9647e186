/*
 * Defines the last_location table that LocationUtils writes and reads through the content
 * provider: its schema, a drop statement, column names and URI.
 */
package ru.drarelor.merchant.providers.tables;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.drarelor.merchant.R;

/**
 * Schema and content URI for the last known location of the device.
 */
public class LastLocation {
    public static final String table_name = "last_location";

    /**
     * All position columns are NOT NULL. time holds the fix time in milliseconds from
     * Location.getTime and is used to order rows.
     */
    public static String scheme = "CREATE TABLE " + table_name + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + Columns.lat + " REAL NOT NULL,"
            + Columns.lon + " REAL NOT NULL,"
            + Columns.time + " INTEGER NOT NULL);";

    /**
     * IF EXISTS lets the drop run on a database that never had this table.
     */
    public static String drop = "DROP TABLE IF EXISTS " + table_name + ";";

    public class Columns implements BaseColumns {
        public static final String lat = "lat";
        public static final String lon = "lon";
        public static final String time = "time";

        private Columns() {
        }
    }

    private LastLocation() {
    }

    public static final Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getString(R.string.desc_authority) + "/" + table_name);
    }
}
