package com.sonyericsson.album.util.preferences;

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

    /**
     * Constant names become the second path segment of the query URI, and the provider compares
     * against the same names.
     */
    public enum Type {

        BOOLEAN,

        INTEGER,

        STRING,

        CONTAINS
    }

    public interface OnChangeListener {
        void onChanged(Preferences preferences, String key);
    }

    /**
     * The bare authority URI is used for inserts and as the root the observer watches, descendants
     * included.
     */
    public static Uri getContentUri(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .build();
    }

    public static Uri getContentUri(String authority, String key, Type type) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(key)
                .appendPath(type.name())
                .build();
    }

    /**
     * The provider notifies on this per-key URI, and the observer reads the key back as segment 0.
     */
    public static Uri getContentUri(String authority, String key) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(key)
                .build();
    }

    private class MyContentObserver extends ContentObserver {
        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 0) {
                notifyToOnChangeListener(pathSegments.get(0));
            }
        }
    }

    private final Context mContext;

    private final String mAuthority;

    private final ContentResolver mContentResolver;

    private final MyContentObserver mContentObserver;

    /**
     * True while mContentObserver is registered with the resolver, so it is never registered twice
     * or unregistered when absent.
     */
    private boolean mContentResolverRegistered = false;

    /**
     * Guarded by this object's lock; notification iterates a copy, so a listener may register or
     * unregister inside its callback.
     */
    private ArrayList<OnChangeListener> mOnChangeListenerList
            = new ArrayList<OnChangeListener>();

    public Preferences(Context context, String authority) {
        mContext = context;
        mAuthority = authority;
        mContentResolver = context.getContentResolver();
        // The Handler makes observer callbacks, and so listener calls, run on the main looper.
        mContentObserver = new MyContentObserver(new Handler(context.getMainLooper()));
    }

    private synchronized void notifyToOnChangeListener(String key) {
        for (OnChangeListener l : new ArrayList<OnChangeListener>(mOnChangeListenerList)) {
            l.onChanged(this, key);
        }
    }

    public synchronized void registerOnChangeListener(OnChangeListener l) {
        // A duplicate registration is ignored, so each listener is called once per change.
        if (!mOnChangeListenerList.contains(l)) {
            mOnChangeListenerList.add(l);
        }

        if (!mOnChangeListenerList.isEmpty() && !mContentResolverRegistered) {
            mContentResolverRegistered = true;
            // notifyForDescendants is true so the per-key URIs below the authority reach the
            // observer.
            mContentResolver.registerContentObserver(getContentUri(mAuthority),
                    true, mContentObserver);
        }
    }

    public synchronized void unregisterOnChangeListener(OnChangeListener l) {
        if (mOnChangeListenerList.contains(l)) {
            mOnChangeListenerList.remove(l);
        }

        // The observer is dropped when the last listener leaves; removing an unknown listener
        // leaves the list unchanged.
        if (mOnChangeListenerList.isEmpty() && mContentResolverRegistered) {
            mContentResolverRegistered = false;
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
    }

    /**
     * Returns false when the provider gives no cursor or an empty one, as it does for an absent
     * key; otherwise any nonzero int in column 0 means true.
     */
    public boolean contains(String key) {
        boolean value = false;
        Cursor c = mContentResolver.query(
                Preferences.getContentUri(mAuthority, key, Type.CONTAINS),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getInt(0) == 0 ? false : true;
            }
            c.close();
        }

        return value;
    }

    /**
     * The provider sends booleans as 1 or 0, so a stored true reads as 1 and becomes true;
     * defValue is used only when no row comes back.
     */
    public boolean getBoolean(String key, boolean defValue) {
        boolean value = defValue;
        Cursor c = mContentResolver.query(
                Preferences.getContentUri(mAuthority, key, Type.BOOLEAN),
                null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getInt(0) == 0 ? false : true;
            }
            c.close();
        }
        return value;
    }

    /**
     * An absent key yields an empty cursor, and so defValue.
     */
    public int getInt(String key, int defValue) {
        int value = defValue;
        Cursor c = mContentResolver.query(
                Preferences.getContentUri(mAuthority, key, Type.INTEGER),
                null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getInt(0);
            }
            c.close();
        }
        return value;
    }

    /**
     * defValue is returned only when no row comes back; otherwise column 0 is returned as read.
     */
    public String getString(String key, String defValue) {
        String value = defValue;
        Cursor c = mContentResolver.query(
                Preferences.getContentUri(mAuthority, key, Type.STRING),
                null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
            c.close();
        }
        return value;
    }

    /**
     * Each call gives a new Editor with no pending values, so edits from separate editors are not
     * merged.
     */
    public Editor edit() {
        return new Editor(mContext, mAuthority);
    }

    /**
     * Collects puts and removals in ContentValues, and nothing is written until apply. Only
     * boolean and string setters exist here, though the provider also accepts Integer values.
     */
    public static class Editor {

        private final Context mContext;

        private final String mAuthority;
        private final ContentValues mContentValues;

        private Editor(Context context, String authority) {
            mContext = context;
            mAuthority = authority;
            mContentValues = new ContentValues();
        }

        public Editor putBoolean(String key, boolean value) {
            // A later put or remove for the same key replaces the earlier one, since ContentValues
            // keeps one value per key.
            mContentValues.put(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            mContentValues.put(key, value);
            return this;
        }

        public Editor remove(String key) {
            // The provider treats a null value as a removal.
            mContentValues.putNull(key);
            return this;
        }

        /**
         * Sends every pending change in one insert, then clears the values so the editor can be
         * reused; the provider notifies once per written key.
         */
        public void apply() {
            mContext.getContentResolver().insert(
                    Preferences.getContentUri(mAuthority), mContentValues);
            mContentValues.clear();
        }
    }

}
