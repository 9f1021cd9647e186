/*
 * Defines the cell_location table for the app's content provider: the CREATE statement, column
 * names and content URI.
 */
package ru.drarelor.merchant.providers.tables;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.drarelor.merchant.R;

/**
 * Schema and content URI for the mobile cells seen by the device.
 */
public class CellLocationTable {
    public static final String table_name = "cell_location";

    /**
     * cid and lac are required, while lat and lon are nullable REALs, so rows can be stored
     * without a position.
     */
    public static String scheme = "CREATE TABLE " + table_name + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + Columns.cid + " INTEGER NOT NULL,"
            + Columns.lac + " INTEGER NOT NULL,"
            + Columns.lat + " REAL,"
            + Columns.lon + " REAL);";

    public class Columns implements BaseColumns {
        public static final String cid = "cid";
        public static final String lac = "lac";
        public static final String lat = "lat";
        public static final String lon = "lon";

        private Columns() {
        }
    }

    private CellLocationTable() {
    }

    public static final Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getString(R.string.desc_authority) + "/" + table_name);
    }
}
