/*
 * Read-only provider that exposes chosen debug preferences to other processes. query treats the
 * URI's last path segment as a preference key and returns a cursor with one column named after
 * that key. Every write method and getType throw UnsupportedOperationException.
 */
package com.sonyericsson.album.debug;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Simple contentProvider to get the debug settings. For internal use only.
 * This contentProvider is for debug application only.
 *
 * @hide
 */
public class DebugSettingProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing to set up; preferences are fetched on each query.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String key = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[] {
            key
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An unset key yields a cursor with zero rows rather than an error, so callers can tell
        // unset apart from false.
        if (!prefs.contains(key)) {
            return cursor;
        }
        MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
        switch (key) {
            case AlbumDebugSettingContract.KEY_FASTVIEW_CHANGE_COLOR:
                // Booleans are returned as integers: a stored true gives one row holding 1, false
                // gives 0.
                rowBuilder.add(prefs.getBoolean(key, false) ? 1 : 0);
                break;
            default:
                // A key that is stored in preferences but has no case here throws, so each new
                // exposed key needs its own case.
                throw new IllegalArgumentException("Unsupported key:" + key);
        }
        return cursor;
    }
}
