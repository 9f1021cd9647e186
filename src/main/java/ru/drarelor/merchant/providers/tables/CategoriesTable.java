/*
 * Defines the categories table: its CREATE statement, column names, an insert builder for seed
 * rows, and the content URI under the app's desc_authority.
 */
package ru.drarelor.merchant.providers.tables;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.drarelor.merchant.R;

/**
 * Schema and content URI for the categories of the catalog.
 */
public class CategoriesTable {
    public static final String table_name = "categories";

    /**
     * _ID has no AUTOINCREMENT because getInsertQuery supplies ids explicitly. A duplicate id
     * fails that insert on the primary key.
     */
    public static String scheme = "CREATE TABLE " + table_name + " ("
            + Columns._ID + " INTEGER PRIMARY KEY NOT NULL,"
            + Columns.name + " TEXT NOT NULL);";

    public class Columns implements BaseColumns {
        public static final String name = "name";

        private Columns() {
        }
    }

    private CategoriesTable() {
    }

    /**
     * id is an int, so it is appended as digits. name goes through sqlEscapeString, which quotes
     * it and doubles single quotes, so Kid's becomes 'Kid''s'.
     */
    public static String getInsertQuery(int id, String name) {
        return "INSERT INTO " + table_name + " (" + Columns._ID + "," + Columns.name + ") VALUES ("
                + id + "," + DatabaseUtils.sqlEscapeString(name) + ");";
    }

    public static final Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getString(R.string.desc_authority) + "/" + table_name);
    }
}
