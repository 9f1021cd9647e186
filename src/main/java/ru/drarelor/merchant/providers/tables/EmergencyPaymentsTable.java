/*
 * Describes the SQLite table for emergency payments: a table name, a default sort order, CREATE
 * and DROP statements built from the Columns name constants, and a content URI that exposes the
 * table through a content provider. The statements and the URI share table_name, so changing it
 * changes the stored table and the URI path together.
 */
package ru.drarelor.merchant.providers.tables;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.drarelor.merchant.R;

public class EmergencyPaymentsTable {
    public static final String table_name = "emergencyPayments";
    /**
     * Orders rows by the desc column using the localized collation, ascending.
     */
    public static final String default_sort_order = "desc collate localized asc";

    /**
     * Columns without NOT NULL (lat, lon, the ecr_ and receipt_ fields, offline_num, data, status)
     * may be left empty on insert; the UNIQUE clause on _ID makes an insert with an existing _ID
     * replace the old row instead of failing.
     */
    public static String scheme = "CREATE TABLE " + table_name + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + Columns.desc + " TEXT NOT NULL,"
            + Columns.amount + " REAL NOT NULL,"
            + Columns.lat + " REAL,"
            + Columns.lon + " REAL,"
            + Columns.vat + " INTEGER NOT NULL,"
            + Columns.device_date_time + " INTEGER NOT NULL,"
            + Columns.ecr_date_time + " INTEGER,"
            + Columns.ecr_serial + " TEXT,"
            + Columns.receipt_num + " TEXT,"
            + Columns.receipt_doc_num + " TEXT,"
            + Columns.offline_num + " TEXT,"
            + Columns.data + " TEXT,"
            + Columns.hash + " TEXT NOT NULL,"
            + Columns.receipt_type + " INTEGER NOT NULL,"
            + Columns.statistic_type + " TEXT NOT NULL,"
            + Columns.status + " TEXT, "
            + "UNIQUE (" + Columns._ID + ") ON CONFLICT REPLACE"
            + ");";

    public static String drop = "DROP TABLE IF EXISTS " + table_name + ";";

    /**
     * Inherits _ID from BaseColumns, which the table uses as its primary key.
     */
    public class Columns implements BaseColumns {
        public static final String amount = "amount";
        public static final String desc = "desc";
        public static final String device_date_time = "device_date_time";
        public static final String ecr_date_time = "ecr_date_time";
        public static final String ecr_serial = "ecr_serial";
        public static final String hash = "hash";
        public static final String receipt_type = "receipt_type";
        public static final String statistic_type = "statistic_type";
        public static final String lat = "lat";
        public static final String lon = "lon";
        public static final String receipt_num = "receipt_num";
        public static final String receipt_doc_num = "receipt_doc_num";
        public static final String data = "data";
        public static final String offline_num = "offline_num";
        public static final String vat = "vat";
        public static final String status = "status";

        private Columns() {
        }
    }

    private EmergencyPaymentsTable() {
    }

    public static final Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getString(R.string.desc_authority) + "/" + table_name);
    }
}
