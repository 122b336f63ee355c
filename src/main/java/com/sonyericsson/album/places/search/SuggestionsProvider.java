package com.sonyericsson.album.places.search;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provides the history of place searches that found an address, as suggestions for the search
 * fields of the map screens. A query takes the typed text as its first selection argument and
 * returns the earlier searches starting with it, newest first.
 */
public class SuggestionsProvider extends ContentProvider {

    /**
     * The authority of the provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.album.places.search.suggestions";

    /**
     * The URI of the search history.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + SuggestionsDbHelper.TABLE_NAME);

    private static final String COLUMN_TEXT = "text";

    private static final String COLUMN_INSERTED_DATE = "inserted_date";

    private static final String ROWID = "rowid";

    private SuggestionsDbHelper mDbHelper;

    /**
     * Creates the values that store one search in the history.
     *
     * @param query the searched text
     * @return the values to insert through {@link #CONTENT_URI}
     */
    public static ContentValues createValues(String query) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TEXT, query);
        values.put(COLUMN_INSERTED_DATE, System.currentTimeMillis());
        return values;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new SuggestionsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        // The callers select on the text column; its argument is the text typed so far.
        String typed = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        Cursor cursor = mDbHelper.search(typed, projection, null, null);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        ContentValues row = new ContentValues(values);
        // A search made before replaces its old row, so it moves to the top of the history
        // instead of showing twice.
        long existing = mDbHelper.getId(values.getAsString(COLUMN_TEXT), null);
        if (existing != SuggestionsDbHelper.INVALID_IX) {
            row.put(ROWID, existing);
        }
        long rowId = mDbHelper.insertSuggestion(row);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The search history is only added to: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The search history is only added to: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
    }

    private static void checkUri(Uri uri) {
        if (!CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }
}
