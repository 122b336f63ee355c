/*
 * Serves Preferences from the app's default shared preferences. query reads one key with the type
 * named in the URI and returns it as a one-column cursor, with booleans sent as 1 or 0. insert
 * applies a batch of writes and removals, then notifies a per-key URI for each. delete and update
 * do nothing and return 0, and getType returns null.
 */
package com.sonyericsson.album.util.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * The subclass's authority must match the one Preferences clients use, so query, insert and change
 * URIs line up.
 */
public abstract class PreferencesProvider extends ContentProvider {

    private final String mAuthority;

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

        final String key = uri.getPathSegments().get(0);
        final String type = uri.getPathSegments().get(1);
        // The single column is named after the key; with no row the cursor is empty, which clients
        // read as use the default.
        final MatrixCursor c = new MatrixCursor(
                new String[] {
                        key
                });

        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The type is checked only inside this branch, so an unknown type throws only when the key
        // exists.
        if (preferences.contains(key)) {
            Object value;
            final MatrixCursor.RowBuilder rowBuilder = c.newRow();
            if (Preferences.Type.BOOLEAN.name().equals(type)) {
                value = preferences.getBoolean(key, false) ? 1 : 0;
            } else if (Preferences.Type.INTEGER.name().equals(type)) {
                value = preferences.getInt(key, 0);
            } else if (Preferences.Type.STRING.name().equals(type)) {
                value = preferences.getString(key, null);
            } else if (Preferences.Type.CONTAINS.name().equals(type)) {
                // Always 1 here because the enclosing check already found the key; an absent key
                // gives an empty cursor, which the client reads as false.
                value = preferences.contains(key) ? 1 : 0;
            } else {
                throw new IllegalArgumentException("Unsupported type: " + type);
            }
            rowBuilder.add(value);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SharedPreferences.Editor edit
                = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        Object value;
        String key;
        ArrayList<Uri> uriArrayList = new ArrayList<>();
        // Values are routed by runtime type; entries of any other type, such as Long, are skipped
        // with no write and no notice.
        for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
            key = entry.getKey();
            value = entry.getValue();
            if (value == null) {
                edit.remove(entry.getKey());
                uriArrayList.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof Boolean) {
                edit.putBoolean(entry.getKey(), (Boolean) value);
                uriArrayList.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof Integer) {
                edit.putInt(entry.getKey(), (Integer) value);
                uriArrayList.add(Preferences.getContentUri(mAuthority, key));
            } else if (value instanceof String) {
                edit.putString(entry.getKey(), (String) value);
                uriArrayList.add(Preferences.getContentUri(mAuthority, key));
            }
        }
        // One apply commits all edits before any notice is sent, and apply updates the in-memory
        // preferences at once, so a listener that reads back sees the new values.
        edit.apply();

        for (Uri changeUri : uriArrayList) {
            getContext().getContentResolver().notifyChange(changeUri, null);
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
