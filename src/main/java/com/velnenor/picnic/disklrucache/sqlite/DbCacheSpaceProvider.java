package com.velnenor.picnic.disklrucache.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;

import java.io.File;

/**
 * A SQLite database provider.
 */
class DbCacheSpaceProvider implements CacheMetadataProvider {

    private final String mName;
    private final Context mContext;
    private final File mDbFile;
    private final boolean mIsReadOnly;

    /**
     * A stored version above zero but below this one causes the database to be deleted and
     * recreated. A higher version is kept as is.
     */
    private final static int DATABASE_VERSION = 6;

    private SQLiteDatabase mDatabase;

    private DbHelper mHelper;
    /**
     * This counts open() calls. The database and helper are released only when close() brings it
     * back to zero.
     */
    private int mUseCount;

    /**
     * @param name The database name to use.
     * @param context The Android context.
     * @param readOnly Determines if access to database should be read only.
     */
    public DbCacheSpaceProvider(String name, Context context, boolean readOnly) {
        mName = name;
        mContext = context;
        mDbFile = null;
        mIsReadOnly = readOnly;
    }

    /**
     *
     * @param file Database file.
     * @param readOnly Determines if access to database should be read only.
     */
    public DbCacheSpaceProvider(File file, boolean readOnly) {
        mName = null;
        mContext = null;
        mDbFile = file;
        mIsReadOnly = readOnly;
    }

    /**
     * @InheritDoc
     */
    @Override
    public DbImageDomain createImageDomain(String ownerKey) {
        return new DbImageDomain(this, ownerKey);
    }

    /**
     * @InheritDoc
     */
    @Override
    public DbThumbnailCacheArea createThumbnailArea(String domain) {
        return new DbThumbnailCacheArea(this, domain);
    }

    /**
     * @InheritDoc
     */
    @Override
    public synchronized void open() throws PicnicException {
        // Only counts users. The connection itself is opened lazily by the first query or
        // openInstance call.
        ++mUseCount;
    }

    /**
     * @InheritDoc
     */
    @Override
    public synchronized void close() {
        if (--mUseCount == 0) {
            if (mDatabase != null) {
                // Drops the reference held since the connection was first opened. References taken
                // by callers must have been released already.
                mDatabase.releaseReference();
            }
            if (mHelper != null) {
                mHelper.close();
                mHelper = null;
            }
            mDatabase = null;
        }
    }

    /**
     * @InheritDoc
     */
    @Override
    public CacheQueryResult query(CacheQuery query) {
        DbCacheQueryResult result = new DbCacheQueryResult();
        SQLiteDatabase db;
        // Open or query failures are not reported. The caller gets whatever the result held when
        // the failure happened. The query runs outside this provider's monitor: its transaction
        // may wait for a writer that needs the monitor to close() before it ends its own.
        try {
            db = openWritableDatabase();
            try {
                result.exec(db, query);
            } finally {
                // Balances the acquireReference taken in openWritableDatabase.
                db.releaseReference();
            }
        } catch (PicnicException e) {
        }
        return result;
    }

    /**
     * Open the database in writable mode and increase the reference counter for the SQLite connection.
     *
     * @return The database.
     * @throws PicnicException
     */
    private synchronized SQLiteDatabase openWritableDatabase() throws PicnicException {
        if (mDatabase == null) {
            try {
                openDatabase();
                int version = mDatabase.getVersion();
                // Version 0 means the file was just created and has no schema yet.
                if (version == 0) {
                    createDatabase();
                } else if (version < DATABASE_VERSION) {
                    // Upgrading/downgrading is not supported at the moment
                    deleteDatabase();
                    // The old file was closed and deleted, so it is reopened empty before the
                    // schema is written.
                    openDatabase();
                    createDatabase();
                }
            } catch (SQLiteDatabaseLockedException e) {
                discardDatabase();
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR, "Opening database.", e));
            } catch (SQLException e) {
                discardDatabase();
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR, "Opening database.", e));
            }
        }
        // Make sure we have a reference
        if (mDatabase != null) {
            // Every caller gets its own reference and must release it. The initial reference is
            // kept until close().
            mDatabase.acquireReference();
        }
        return mDatabase;
    }

    /**
     * Close and forget a connection whose setup did not complete, so the next call opens it again.
     */
    private void discardDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Open the database and increase the reference counter for the SQLite connection.
     *
     * @param readOnly true to open the database in read only mode.
     * @return The database.
     * @throws PicnicException
     */
    synchronized SQLiteDatabase openInstance(boolean readOnly) throws PicnicException {
        // The connection is shared, so read-only access is decided by the provider flag, not per
        // call.
        return openWritableDatabase();
    }

    /**
     * Open the database with certain access mode.
     *
     * @param readOnly read more to open the database in.
     * @return The database.
     */
    private SQLiteDatabase openDatabase(boolean readOnly) {
        int flags = 0;

        // Opens read-only if either the call or the provider asks for it.
        if (readOnly || mIsReadOnly) {
            flags |= SQLiteDatabase.OPEN_READONLY;
        }

        String path = getDatabasePath();
        File dbFolder = new File(path).getParentFile();
        if (dbFolder != null) {
            // Missing parent folders are created so that opening a file in a new directory does
            // not fail.
            dbFolder.mkdirs();
        }

        // turn on write ahead logging where supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Write-ahead logging lets readers continue while a write is in progress.
            flags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
        }

        // create if not exist, unless opened read only
        if (!(readOnly || mIsReadOnly)) {
            flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
        }

        return SQLiteDatabase.openDatabase(path, null, flags);
    }

    /**
     * Open the database. Locally handle setup that only happen on open. Set the private variable mDatabase to the
     * opened database.
     */
    private void openDatabase() {
        mDatabase = openDatabase(false);
        // Foreign key enforcement is per connection, so it must be set on every open.
        DbHelper.configure(mDatabase);
    }

    /**
     * Create the database. Locally handle setup that only happen on creation.
     */
    private void createDatabase() {
        // Tables, triggers and version are written together. A failure leaves version 0, so
        // creation is retried on the next open.
        mDatabase.beginTransaction();
        try {
            DbHelper.createTables(mDatabase);
            mDatabase.setVersion(DATABASE_VERSION);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Delete the database. Locally handle cleanup when closing.
     */
    private void deleteDatabase() {
        mDatabase.close();
        if (mContext != null) {
            // Context databases are removed through the context. File databases only delete the
            // given file.
            mContext.deleteDatabase(mName);
        } else {
            mDbFile.delete();
        }
        mDatabase = null;
    }

    /**
     * @return The database path.
     */
    private String getDatabasePath() {
        return mContext != null ? mContext.getDatabasePath(mName).getPath() : mDbFile.getAbsolutePath();
    }

    /**
     * @InheritDoc
     */
    @Override
    public boolean isInMemory() {
        return false;
    }
}
