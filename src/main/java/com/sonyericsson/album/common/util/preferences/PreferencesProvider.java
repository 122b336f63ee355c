package com.sonyericsson.album.common.util.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Map;

public abstract class PreferencesProvider extends ContentProvider {

    private final String mAuthority;

    /**
     * Constructor.
     * @param authority The authority of this provider.
     */
    public PreferencesProvider(String authority) {
        mAuthority = authority;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor resultCursor = null;
        // The URI must carry at least two segments, the key and then the type name, as
        // Preferences.getContentUri(authority, key, type) builds them. Fewer segments throw
        // IndexOutOfBoundsException.
        String key = uri.getPathSegments().get(0);
        String preferenceTypeString = uri.getPathSegments().get(1);

        // The key is used as the single column that holds the result.
        String column = key;

        MatrixCursor cursor = new MatrixCursor(new String[] {
                column,
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // For an absent key the cursor stays empty and the client falls back to its default. The
        // type name is only checked inside this branch, so an unknown type throws only when the
        // key exists.
        if (preferences.contains(key)) {

            Object value = null;

            if (Preferences.Type.BOOLEAN.name().equals(preferenceTypeString)) {
                // Booleans are encoded as 1 or 0 because the client reads them with getInt(0) !=
                // 0.
                value = preferences.getBoolean(key, false) ? 1 : 0;
            } else if (Preferences.Type.INTEGER.name().equals(preferenceTypeString)) {
                value = preferences.getInt(key, 0);
            } else if (Preferences.Type.STRING.name().equals(preferenceTypeString)) {
                value = preferences.getString(key, null);
            } else if (Preferences.Type.CONTAINS.name().equals(preferenceTypeString)) {
                // Inside this branch the key is already known to exist, so the value is 1. Absence
                // is signalled by the empty cursor instead.
                value = preferences.contains(key) ? 1 : 0;
            } else {
                throw new IllegalArgumentException("Unsupported type: " + preferenceTypeString);
            }
            MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
            rowBuilder.add(value);
        }
        resultCursor = cursor;
        return resultCursor;
    }

    @Override
    public String getType(Uri uri) {
        // Not supported. We always know the result by the URI so just return null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        // Entries whose value is not null, Boolean, Integer or String are skipped, with no write
        // and no notification.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value == null) {
                editor.remove(entry.getKey());
                uriList.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean)value);
                uriList.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer)value);
                uriList.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String)value);
                uriList.add(Preferences.getContentUri(mAuthority, key));
            }
        }
        // SharedPreferences.apply updates the in-memory map at once and writes to disk later, so
        // queries made after this call see the new values.
        editor.apply();

        // Notifying after apply means an observer that queries in response already reads the
        // updated value.
        for (Uri notifyUri : uriList) {
            getContext().getContentResolver().notifyChange(notifyUri, null);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Not supported. Return 0 to indicate no rows deleted.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Not supported.
        return 0;
    }
}
