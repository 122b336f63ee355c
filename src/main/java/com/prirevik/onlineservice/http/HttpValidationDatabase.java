package com.prirevik.onlineservice.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.prirevik.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Validation handler that keeps the validation info of downloaded URLs in an SQLite database, so
 * that it survives the process. Content whose response states no expiry is fresh for the default
 * expire time; no content is fresh for less than the minimum expire time (both in seconds).
 * <p>
 * One database may be shared by several online services: each holder adds a reference, and
 * {@link #close()} drops one. The database file is closed when the last reference is dropped,
 * after which the object is no longer in use.
 */
public class HttpValidationDatabase extends DefaultHttpValidationHandler {

    private static final String TAG = HttpValidationDatabase.class.getSimpleName();
    private static final String TABLE = "validation";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_ETAG = "etag";
    private static final String COLUMN_LAST_MODIFIED = "last_modified";
    private static final String COLUMN_EXPIRE_TIME = "expire_time";

    private final String mPath;
    private final int mDefaultExpireTime;
    private final int mMinExpireTime;
    private final long mMaxSize;
    private final Context mContext;
    private SQLiteDatabase mDatabase;
    private int mReferences = 1;

    /**
     * Creates a validation database holding one reference.
     *
     * @param path the path of the database file
     * @param defaultExpireTime seconds that content without a stated expiry stays fresh
     * @param minExpireTime the least number of seconds any content stays fresh
     * @param maxSize the largest size of the database file in bytes, 0 for no limit
     * @param context the context the database belongs to
     */
    public HttpValidationDatabase(String path, int defaultExpireTime, int minExpireTime,
            long maxSize, Context context) {
        mPath = path;
        mDefaultExpireTime = defaultExpireTime;
        mMinExpireTime = minExpireTime;
        mMaxSize = maxSize;
        mContext = context;
    }

    /**
     * Gets the default expire time.
     *
     * @return seconds that content without a stated expiry stays fresh
     */
    public int getDefaultExpireTime() {
        return mDefaultExpireTime;
    }

    /**
     * Gets the minimum expire time.
     *
     * @return the least number of seconds any content stays fresh
     */
    public int getMinExpireTime() {
        return mMinExpireTime;
    }

    /**
     * Gets the maximum size of the database.
     *
     * @return the size limit in bytes, 0 for no limit
     */
    public long getMaxSize() {
        return mMaxSize;
    }

    /**
     * Gets the context the database was created with.
     *
     * @return the context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Tells whether any holder still has a reference to this database.
     *
     * @return true while the database is in use
     */
    public synchronized boolean isInUse() {
        return mReferences > 0;
    }

    /**
     * Adds a reference for one more holder of this database.
     */
    public synchronized void addReference() {
        mReferences++;
    }

    /**
     * Drops one reference; the database file is closed when the last one is dropped.
     */
    @Override
    public synchronized void close() throws IOException {
        if (mReferences > 0) {
            mReferences--;
            if (mReferences == 0 && mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
        }
    }

    @Override
    long computeExpireTime(HttpURLConnection connection) {
        long now = System.currentTimeMillis();
        long expireTime = readExpireTime(connection);
        if (expireTime == 0) {
            expireTime = now + mDefaultExpireTime * 1000L;
        }
        return Math.max(expireTime, now + mMinExpireTime * 1000L);
    }

    @Override
    synchronized ValidationInfo getInfo(String url) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query(TABLE,
                new String[] {COLUMN_ETAG, COLUMN_LAST_MODIFIED, COLUMN_EXPIRE_TIME},
                COLUMN_URL + "=?", new String[] {url}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new ValidationInfo(cursor.getString(0), cursor.getLong(1),
                        cursor.getLong(2));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    synchronized void putInfo(String url, ValidationInfo info) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, url);
        values.put(COLUMN_ETAG, info.mETag);
        values.put(COLUMN_LAST_MODIFIED, info.mLastModified);
        values.put(COLUMN_EXPIRE_TIME, info.mExpireTime);
        try {
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            // A full database drops the entries that expired longest ago and tries once more.
            Logging.w(TAG, "Could not store validation info: ", e.getMessage());
            db.delete(TABLE, COLUMN_EXPIRE_TIME + "<?",
                    new String[] {Long.toString(System.currentTimeMillis())});
            try {
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (SQLiteException e2) {
                Logging.w(TAG, "Could not store validation info: ", e2.getMessage());
            }
        }
    }

    /**
     * Opens the database file on first use; returns null when the file cannot be opened or the
     * database has been closed by its last holder.
     */
    private SQLiteDatabase getDatabase() {
        if (mDatabase == null && mReferences > 0) {
            try {
                File file = new File(mPath);
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
                try {
                    if (mMaxSize > 0) {
                        db.setMaximumSize(mMaxSize);
                    }
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_URL
                            + " TEXT PRIMARY KEY, " + COLUMN_ETAG + " TEXT, "
                            + COLUMN_LAST_MODIFIED + " INTEGER, " + COLUMN_EXPIRE_TIME
                            + " INTEGER)");
                } catch (RuntimeException e) {
                    db.close();
                    throw e;
                }
                mDatabase = db;
            } catch (SQLiteException e) {
                Logging.e(TAG, "Could not open validation database ", mPath, ": ", e.getMessage());
            }
        }
        return mDatabase;
    }
}
