/*
 * Exposes the one dashboard SQLite table through a content provider that accepts two URI shapes:
 * the whole table, or one row addressed by a numeric id. Each operation first classifies the URI
 * with the shared matcher. For the single-row shape, the trailing id becomes an _id condition that
 * is combined with the caller's selection. Writes use the helper's writable database, and
 * observers of the requested URI are notified only when a row actually changed. Insert accepts
 * only the table URI.
 */
package com.sonyericsson.album.dashboard.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The dashboard content provider.
 */
public class DashboardProvider extends ContentProvider {

    /** The Uri matcher for accessing this provider. */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /** The database helper. */
    private DashboardDbHelper mDatabaseHelper;
    static {
        // A path of exactly "dashboard" maps to the whole-table id.
        sUriMatcher.addURI(Dashboard.AUTHORITY, Dashboard.TABLE_DASHBOARD, Match.DASHBOARD);
        sUriMatcher.addURI(Dashboard.AUTHORITY, Dashboard.TABLE_DASHBOARD + "/#/", Match.DASHBOARD_ITEM);
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DashboardDbHelper(getContext());
        // Always true, because a constructor never yields null; the database itself is opened on
        // the first getReadableDatabase or getWritableDatabase call.
        return mDatabaseHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Dashboard.TABLE_DASHBOARD);

        switch (sUriMatcher.match(uri)) {
            case Match.DASHBOARD:
                break;
            case Match.DASHBOARD_ITEM:
                // parseId reads the last path segment, which the matcher has already restricted to
                // digits, as a long.
                long itemId = ContentUris.parseId(uri);
                // For id 7 this adds "_id = 7"; the builder ANDs it with any caller selection.
                queryBuilder.appendWhere(Dashboard.Columns._ID + " = " + itemId);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // No GROUP BY or HAVING is passed, so a query returns plain rows.
        return queryBuilder.query(mDatabaseHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (sUriMatcher.match(uri)) {
            case Match.DASHBOARD:
                // Table URIs report a directory cursor type, and row URIs report an item type
                // under the same subtype.
                mimeType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.sonyericsson.album.dashboard/";
                break;
            case Match.DASHBOARD_ITEM:
                mimeType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.sonyericsson.album.dashboard/";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Row URIs are rejected here, because the row id comes from the database rather than the
        // caller.
        if (sUriMatcher.match(uri) != Match.DASHBOARD) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        long rowId = mDatabaseHelper.getWritableDatabase().insert(Dashboard.TABLE_DASHBOARD,
                null, values);
        Uri resultUri = null;
        // SQLiteDatabase.insert returns -1 on failure; in that case null is returned and nobody is
        // notified.
        if (rowId >= 0) {
            resultUri = ContentUris.withAppendedId(uri, rowId);
            // Observers of the table URI are notified, not the URI of the new row.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case Match.DASHBOARD:
                // A null or empty selection deletes every row in the table.
                result = db.delete(Dashboard.TABLE_DASHBOARD, selection, selectionArgs);
                if (result > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case Match.DASHBOARD_ITEM:
                long rowId = ContentUris.parseId(uri);
                String where = Dashboard.Columns._ID + " = " + rowId;
                // Wrapping the selection in parentheses keeps an OR inside it from escaping the id
                // restriction; id 7 with "type = ?" gives "_id = 7 AND (type = ?)".
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                // The id is inlined, so selectionArgs fill only the caller's placeholders.
                result = db.delete(Dashboard.TABLE_DASHBOARD, where, selectionArgs);
                if (result > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case Match.DASHBOARD:
                // The update counts only rows that matched, so zero matches sends no notification.
                result = db.update(Dashboard.TABLE_DASHBOARD, values, selection, selectionArgs);
                if (result > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case Match.DASHBOARD_ITEM:
                long rowId = ContentUris.parseId(uri);
                String where = Dashboard.Columns._ID + " = " + rowId;
                // Same id-plus-selection rule as delete, so updates through a row URI can never
                // touch other rows.
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                result = db.update(Dashboard.TABLE_DASHBOARD, values, where, selectionArgs);
                if (result > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return result;
    }

    /** The interface of the Uri match ids. */
    private interface Match {
        /** The uri matching the table. */
        public static final int DASHBOARD = 1;
        /** The uri matching one item in the table. */
        public static final int DASHBOARD_ITEM = 2;
    }

}
