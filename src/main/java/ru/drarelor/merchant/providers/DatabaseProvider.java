/*
 * Serves five SQLite tables (catalog, last_location, cell_location, categories, emergencyPayments)
 * as a ContentProvider under the authority held in the desc_authority string resource. Each table
 * has a list path and a "/#" single-row path. The UriMatcher turns a URI into a code, and query,
 * insert, update, delete, getType, getTableName, getProjection and getContentUri switch on that
 * code to choose the table, column map and base URI. onCreate must run first, because it makes the
 * open helper and registers the paths. Codes that match nothing go to the protected *Default
 * hooks, which throw or return null here and can be overridden by a subclass.
 */
package ru.drarelor.merchant.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Map;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.providers.tables.CatalogTable;
import ru.drarelor.merchant.providers.tables.CategoriesTable;
import ru.drarelor.merchant.providers.tables.CellLocationTable;
import ru.drarelor.merchant.providers.tables.EmergencyPaymentsTable;
import ru.drarelor.merchant.providers.tables.LastLocation;

public class DatabaseProvider extends ContentProvider {

    /**
     * Codes are grouped by table in hundreds: the x01 code names the whole table, and the x02 code
     * names one row by id.
     */
    private static final int catalog = 101;
    private static final int catalog_id = 102;

    private static final int last_location = 201;
    private static final int last_location_id = 202;

    private static final int cell_location = 301;
    private static final int cell_location_id = 302;

    private static final int categories = 401;
    private static final int categories_id = 402;

    private static final int emergencyPayments = 501;
    private static final int emergencyPayments_id = 502;

    /**
     * The matcher starts with NO_MATCH, so unregistered URIs match as -1 and fall to the default
     * branches; paths are added in createDefault.
     */
    protected final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Each map is built from the fields declared in the table's Columns class plus _ID, and
     * SQLiteQueryBuilder uses it to translate requested column names for that table.
     */
    private static final ProjectionMap catalogProjMap = ProjectionMap.builder().addAll(CatalogTable.Columns.class.getDeclaredFields()).add(BaseColumns._ID).build();

    private static final ProjectionMap lastLocationProjMap = ProjectionMap.builder().addAll(LastLocation.Columns.class.getDeclaredFields())
            .add(BaseColumns._ID).build();

    private static final ProjectionMap cellLocationProjMap = ProjectionMap.builder().addAll(CellLocationTable.Columns.class.getDeclaredFields())
            .add(BaseColumns._ID).build();

    private static final ProjectionMap categoriesProjMap = ProjectionMap.builder().addAll(CategoriesTable.Columns.class.getDeclaredFields())
            .add(BaseColumns._ID).build();

    private static final ProjectionMap emergencyPaymentsProjMap = ProjectionMap.builder()
        .addAll(EmergencyPaymentsTable.Columns.class.getDeclaredFields())
        .add(BaseColumns._ID)
        .build();

    /**
     * Factory for the open helper, called once from onCreate; a subclass can return a different
     * helper.
     */
    protected SQLiteOpenHelper createDbHelper() {
        return new DbOpenHelper(getContext());
    }

    protected void createDefault() {
        // The "#" paths match only a numeric last segment, so catalog/7 gives catalog_id while
        // catalog/abc matches nothing.
        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "catalog", catalog);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "catalog/#", catalog_id);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "last_location", last_location);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "last_location/#", last_location_id);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "cell_location", cell_location);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "cell_location/#", cell_location_id);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "categories", categories);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "categories/#", categories_id);

        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "emergencyPayments", emergencyPayments);
        uriMatcher.addURI(getContext().getString(R.string.desc_authority), "emergencyPayments/#", emergencyPayments_id);
    }

    private SQLiteOpenHelper openHelper;

    @Override
    public boolean onCreate() {

        // The helper must exist before any query or write, since each of them opens its database
        // from it.
        openHelper = createDbHelper();

        // The authority is read through getContext(), so path registration happens here in
        // onCreate.
        createDefault();

        return true;
    }

    /**
     * Hook for URIs that no case matches; here it throws IllegalArgumentException, so query
     * rejects an unknown URI before touching the database.
     */
    protected void queryDefault(SQLiteQueryBuilder qb, String[] selectionArgs, Uri uri) {
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {

            case catalog:
            case last_location:
            case cell_location:
            case categories:
            case emergencyPayments:
                qb.setTables(getTableName(uri));
                qb.setProjectionMap(getProjection(uri));
                break;

            case catalog_id:
            case last_location_id:
            case cell_location_id:
            case categories_id:
            case emergencyPayments_id:
                qb.setTables(getTableName(uri));
                qb.setProjectionMap(getProjection(uri));
                // For catalog/7 the selection becomes the caller's selection ANDed with _id=?, and
                // "7" is bound to that placeholder.
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
                // The id condition follows the caller's selection, so its argument is appended
                // after the caller's own.
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
                break;

            default:
                queryDefault(qb, selectionArgs, uri);
                break;
        }

        // Reads only need a readable database; the helper creates or upgrades the file on its
        // first open.
        SQLiteDatabase db = openHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // The cursor is tied to the URI it was read from, so the notifyChange calls made by
        // insert, update and delete can reach cursors observing it.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;

    }

    protected Map<String, String> getProjectionDefault(Uri uri) {
        return null;
    }

    /**
     * The list code and the single-row code of a table give the same map; unmatched URIs get
     * whatever getProjectionDefault returns, which is null here.
     */
    protected Map<String, String> getProjection(Uri uri) {

        Map<String, String> ret = null;

        switch (uriMatcher.match(uri)) {

            case catalog:
            case catalog_id:
                ret = catalogProjMap;
                break;
            case last_location:
            case last_location_id:
                ret = lastLocationProjMap;
                break;
            case cell_location:
            case cell_location_id:
                ret = cellLocationProjMap;
                break;
            case categories:
            case categories_id:
                ret = categoriesProjMap;
                break;
            case emergencyPayments:
            case emergencyPayments_id:
                ret = emergencyPaymentsProjMap;
                break;
            default:
                ret = getProjectionDefault(uri);
                break;
        }

        return ret;
    }

    protected String getTableNameDefault(Uri uri) {
        return null;
    }

    /**
     * Maps a URI to its SQLite table name: catalog and catalog/5 both give "catalog", and
     * unmatched URIs get getTableNameDefault's result, which is null here.
     */
    protected String getTableName(Uri uri) {

        String table = "";

        switch (uriMatcher.match(uri)) {

            case catalog:
            case catalog_id:
                table = "catalog";
                break;

            case last_location:
            case last_location_id:
                table = "last_location";
                break;

            case cell_location:
            case cell_location_id:
                table = "cell_location";
                break;

            case categories:
            case categories_id:
                table = "categories";
                break;

            case emergencyPayments:
            case emergencyPayments_id:
                table = "emergencyPayments";
                break;

            default:
                table = getTableNameDefault(uri);
                break;
        }
        return table;
    }

    protected String getTypeDefault(Uri uri) {
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * List URIs get the type in desc_content_type and single-row URIs the type in
     * desc_content_item_type, both string resources.
     */
    @Override
    public String getType(Uri uri) {

        String type = "";

        switch (uriMatcher.match(uri)) {

            case catalog:
            case last_location:
            case cell_location:
            case categories:
            case emergencyPayments:
                type = getContext().getString(R.string.desc_content_type);
                break;

            case catalog_id:
            case last_location_id:
            case cell_location_id:
            case categories_id:
            case emergencyPayments_id:
                type = getContext().getString(R.string.desc_content_item_type);
                break;

            default:
                type = getTableNameDefault(uri);
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        ContentValues values;
        if (initialValues != null) {
            // The values are copied, so the caller's ContentValues object is not changed, and a
            // null argument becomes an empty set.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = openHelper.getWritableDatabase();

        // The table comes from the URI, so the list URI and a row URI of the same table insert
        // into the same place.
        long rowId = db.insert(getTableName(uri), null, values);

        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success. For example, row 7 in catalog gives the table's content URI with /7 appended,
        // and that URI is announced to observers and returned.
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(getContentUri(uri), rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            return insertedUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    protected Uri getContentUriDefault(Uri uri) {
        return null;
    }

    /**
     * Returns the base content URI of the table that the URI names, taken from that table's class,
     * so inserted-row URIs are built on the table's own URI even when the caller passed a row URI.
     */
    private Uri getContentUri(Uri uri) {

        Uri content_uri = null;

        switch (uriMatcher.match(uri)) {

            case catalog:
            case catalog_id:
                content_uri = CatalogTable.getContentUri(getContext());
                break;
            case last_location:
            case last_location_id:
                content_uri = LastLocation.getContentUri(getContext());
                break;
            case cell_location:
            case cell_location_id:
                content_uri = CellLocationTable.getContentUri(getContext());
                break;
            case categories:
            case categories_id:
                content_uri = CategoriesTable.getContentUri(getContext());
                break;
            case emergencyPayments:
            case emergencyPayments_id:
                content_uri = EmergencyPaymentsTable.getContentUri(getContext());
                break;
            default:
                content_uri = getContentUriDefault(uri);
                break;
        }
        return content_uri;
    }

    /**
     * Hook for unmatched URIs that receives the database and the working count and where, so a
     * subclass can perform its own delete; here it throws IllegalArgumentException.
     */
    protected int deleteDefault(Uri uri, SQLiteDatabase db, String where, String[] whereArgs, int count, String finalWhere) {
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = openHelper.getWritableDatabase();

        int count = 0;
        String finalWhere = null;

        switch (uriMatcher.match(uri)) {

            case catalog:
            case last_location:
            case cell_location:
            case categories:
            case emergencyPayments:
                count = db.delete(getTableName(uri), where, whereArgs);
                break;

            case catalog_id:
            case last_location_id:
            case cell_location_id:
            case categories_id:
            case emergencyPayments_id:
                // The id comes from the URI's numeric last segment and is written into the SQL as
                // a literal, so whereArgs still bind only to placeholders in the caller's where.
                // For example, catalog/5 with where "desc=?" deletes where _id = 5 AND desc=?.
                finalWhere = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), where);
                count = db.delete(getTableName(uri), finalWhere, whereArgs);
                break;

            default:
                count = deleteDefault(uri, db, where, whereArgs, count, finalWhere);
                break;
        }

        // Observers of the given URI are notified after every matched delete, even when no row was
        // removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Same hook contract as deleteDefault, applied to updates.
     */
    protected int updateDefault(Uri uri, SQLiteDatabase db, ContentValues values, String where, String[] whereArgs, int count, String finalWhere) {
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count = 0;
        String finalWhere = null;

        switch (uriMatcher.match(uri)) {

            case catalog:
            case last_location:
            case cell_location:
            case categories:
            case emergencyPayments:
                count = db.update(getTableName(uri), values, where, whereArgs);
                break;

            case catalog_id:
            case last_location_id:
            case cell_location_id:
            case categories_id:
            case emergencyPayments_id:
                // As in delete, catalog/5 restricts the update to _id = 5 ANDed with the caller's
                // where, whose arguments stay bound to the caller's own placeholders.
                finalWhere = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), where);
                count = db.update(getTableName(uri), values, finalWhere, whereArgs);
                break;

            default:
                count = updateDefault(uri, db, values, where, whereArgs, count, finalWhere);
                break;
        }

        // The notification goes out even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
