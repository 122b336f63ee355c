/*
 * Client side of a key-value store that is reached through a content provider. Reads, writes and
 * change notifications all travel as content URIs built from an authority, a key and, for reads, a
 * type name. Each getter queries authority/key/TYPE and reads column 0 of the first row, falling
 * back to the caller's default when nothing comes back. Editor collects puts and removals in one
 * ContentValues and sends them in a single insert on apply. Listeners are fed from one shared
 * ContentObserver, which is registered on the base URI only while at least one listener exists.
 */
package com.sonyericsson.album.common.util.preferences;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Preferences {

    private final Context mContext;
    private final String mAuthority;
    private final ContentResolver mContentResolver;
    /**
     * One observer serves every listener. The provider's notifications are turned into onChanged
     * calls through this object.
     */
    private final MyContentObserver mContentObserver;
    /**
     * Guards against registering or unregistering the observer twice as listeners come and go.
     */
    private boolean mContentResolverRegistered = false;
    /**
     * Holds no duplicates, because registerOnChangeListener checks contains before adding.
     */
    private ArrayList<OnChangeListener> mOnChangeListenerList = new ArrayList<OnChangeListener>();

    /**
     * Returns a URI for the PreferencesProvider at location authority.
     * @param authority The authority for the providers URI.
     * @return The URI for the provider
     */
    public static Uri getContentUri(String authority) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(authority);
        return builder.build();
    }

    /**
     * Returns the URI for getting the value of key.
     * @param authority The authority for the providers URI.
     * @param key The preference key to get the value for.
     * @param type The type of the value for key.
     * @return The complete URI for getting the value for key.
     */
    public static Uri getContentUri(String authority, String key, Type type) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(authority);
        builder.appendPath(key);
        builder.appendPath(type.name());
        return builder.build();
    }

    /**
     * Returns the URI of key.
     * @param authority The authority for the providers URI.
     * @param key The preference key to get the value for.
     * @return The complete URI for getting the value for key.
     */
    public static Uri getContentUri(String authority, String key) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(authority);
        builder.appendPath(key);
        return builder.build();
    }

    /**
     * The constants travel as text in the URI and are matched by name() in the provider, so
     * renaming one changes what both sides expect.
     */
    public enum Type {
        BOOLEAN, INTEGER, STRING, CONTAINS
    }

    public Preferences(Context context, String authority) {
        mContext = context;
        mAuthority = authority;
        mContentResolver = context.getContentResolver();
        // The Handler is bound to the main looper, so onChange, and therefore every listener
        // callback, runs on the main thread.
        mContentObserver = new MyContentObserver(new Handler(context.getMainLooper()));
    }

    private synchronized void notifyToOnChangeListener(String key) {
        // Iterating over a copy lets a listener register or unregister from inside onChanged
        // without a ConcurrentModificationException. The monitor is reentrant for the same thread,
        // so those nested calls do not block.
        for (OnChangeListener listener : new ArrayList<OnChangeListener>(mOnChangeListenerList)) {
            listener.onChanged(this, key);
        }
    }

    public synchronized void registerOnChangeListener(OnChangeListener listener) {
        if (!mOnChangeListenerList.contains(listener)) {
            mOnChangeListenerList.add(listener);
        }

        if (!mOnChangeListenerList.isEmpty() && !mContentResolverRegistered) {
            mContentResolverRegistered = true;
            mContentResolver.registerContentObserver(Preferences.getContentUri(mAuthority), true,
                                                     mContentObserver);
        }
    }

    public synchronized void unregisterOnChangeListener(OnChangeListener listener) {
        if (mOnChangeListenerList.contains(listener)) {
            mOnChangeListenerList.remove(listener);
        }

        // Removing the last listener unregisters the observer, so no callbacks arrive while nobody
        // listens.
        if (mOnChangeListenerList.isEmpty() && mContentResolverRegistered) {
            mContentResolverRegistered = false;
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
    }

    /**
     * Returns true if the key exists.
     * @param key The preference key to check for.
     * @return true if the preference exists.
     */
    public boolean contains(String key) {
        Uri uri = getContentUri(mAuthority, key, Type.CONTAINS);
        boolean result = false;
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The provider returns a row only when the key is stored. An absent key gives an
                // empty cursor, moveToFirst fails, and the result stays false.
                result = cursor.getInt(0) != 0;
            }
            cursor.close();
        }
        return result;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Uri uri = getContentUri(mAuthority, key, Type.BOOLEAN);
        // defValue survives when the query returns null or an empty cursor. Booleans arrive as 1
        // or 0, hence the != 0 test.
        boolean result = defValue;
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) != 0;
            }
            cursor.close();
        }
        return result;
    }

    public int getInt(String key, int defValue) {
        Uri uri = getContentUri(mAuthority, key, Type.INTEGER);
        int result = defValue;
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public String getString(String key, String defValue) {
        Uri uri = getContentUri(mAuthority, key, Type.STRING);
        String result = defValue;
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    public Editor edit() {
        // Every call returns a fresh Editor with its own empty batch. Nothing is shared between
        // editors.
        return new Editor(mContext, mAuthority);
    }

    public interface OnChangeListener {
        void onChanged(Preferences preferences, String key);
    }

    private class MyContentObserver extends ContentObserver {
        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 0) {
                // A notification on the bare authority URI has no path segments and produces no
                // callback.
                notifyToOnChangeListener(pathSegments.get(0));
            }
        }
    }

    public static class Editor {
        private final Context mContext;
        private final ContentValues mContentValues;
        private final String mAuthority;

        private Editor(Context context, String authority) {
            mContext = context;
            mAuthority = authority;
            mContentValues = new ContentValues();
        }

        public Editor putBoolean(String key, boolean value) {
            // ContentValues keeps one value per key, so the last put or remove for a key before
            // apply wins.
            mContentValues.put(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            mContentValues.put(key, value);
            return this;
        }

        public Editor remove(String key) {
            // A null value is the removal marker: the provider's insert calls editor.remove for
            // it.
            mContentValues.putNull(key);
            return this;
        }

        public void apply() {
            Uri uri = Preferences.getContentUri(mAuthority);
            ContentValues insertContentValues = mContentValues;
            // The whole batch goes in one insert. The provider then notifies a separate URI for
            // each key it handled.
            mContext.getContentResolver().insert(uri, insertContentValues);
            // Clearing after the insert lets the same Editor collect a new batch without resending
            // old entries.
            mContentValues.clear();
        }
    }
}
