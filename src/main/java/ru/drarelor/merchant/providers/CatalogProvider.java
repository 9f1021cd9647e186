/*
 * Reads and writes rows of the catalog table through the app's ContentResolver, using the table's
 * content URI and its _id and desc columns. One shared instance comes from getInstance, which
 * keeps the first Context it is given. The list and lookup methods return open cursors that the
 * caller must close, while getValue closes its own.
 */
package ru.drarelor.merchant.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ru.drarelor.merchant.providers.tables.CatalogTable;

public class CatalogProvider {

	private Context context;

	private static CatalogProvider _instance;

	public CatalogProvider(Context context) {
		this.context = context;
	}

	/**
	 * Later calls return the first instance and ignore the Context they pass.
	 */
	public static CatalogProvider getInstance(Context context) {
		if (_instance == null) {
			synchronized (CatalogProvider.class) {
				if (_instance == null) {
					_instance = new CatalogProvider(context);
				}
			}
		}
		return _instance;
	}

	public void insert(String item) {

		ContentValues cv = new ContentValues();
		cv.put("desc", item);

		context.getContentResolver().insert(CatalogTable.getContentUri(context), cv);
	}

	public void deleteById(long id) {

		context.getContentResolver().delete(CatalogTable.getContentUri(context), "_id=" + id, null);
	}

	public Cursor load() {
		// Rows come back ordered by desc, ascending, using the localized collation.
		return context.getContentResolver().query(CatalogTable.getContentUri(context),
				new String[] { "_id", "desc" }, null, null, "desc collate localized asc");
	}

	public void update(int index, String presetDesc) {

		ContentValues cv = new ContentValues();
		cv.put("desc", presetDesc);

		// The index argument is matched against _id, not against a list position.
		context.getContentResolver().update(CatalogTable.getContentUri(context), cv, "_id=?", new String[] { String.valueOf(index) });
	}

	/**
	 * Returns "" when no row has this id. The cursor is closed on either path.
	 */
	public String getValue(int id) {

		Cursor pc = context.getContentResolver().query(CatalogTable.getContentUri(context),
				new String[] { "_id", "desc" }, "_id=?", new String[] { String.valueOf(id) }, null);
		try {
			if (pc.moveToFirst()) {
				return pc.getString(pc.getColumnIndex("desc"));
			} else
				return "";
		} finally {
			pc.close();
		}
	}

	public Cursor getSame(String same) {
		// This is an exact match on desc, so it finds only rows whose text equals the given
		// string.
		return context.getContentResolver().query(CatalogTable.getContentUri(context),
				new String[] { "_id", "desc" }, "desc=?", new String[] { same }, null);
	}
}
