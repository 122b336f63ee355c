/*
 * Stores and reads image cache metadata in SQLite, scoped to one domain name or, when that name is
 * null, to the rows of every domain. Each public operation borrows a database through
 * getWritableDb or getReadableDb, runs inside its own transaction and gives the database back
 * through close(SQLiteDatabase). While a caller holds an outer transaction from beginTransaction,
 * that shared handle is lent out instead, so the operation's transaction nests inside the outer
 * one. Cached data rows are joined with their ImageRecord row, and the key/value metadata in
 * CachedImageMetadata is linked through the cached row's id. The open and close calls are counted
 * so that only the first open and the last close reach the provider.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;
import com.velnenor.picnic.disklrucache.sqlite.db.UpdateOrInsert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides an interface to the database.
 *
 */
class DbImageDomain implements ImageMetadataDomain {
    /**
     * A LEFT OUTER JOIN keeps a cached data row in the result even when no ImageRecord row has a
     * matching "key", in which case the ImageRecord columns come back null.
     */
    private static final String JOIN_WITH_IMAGERECORD =
            DbCachedImageDataRecord.TABLE_NAME +
            " LEFT OUTER JOIN ImageRecord ON " +
                    DbCachedImageDataRecord.COL_IMAGERECORD + " = key";

    /**
     * Source of database instances; every mProvider.open made by getWritableDb or getReadableDb is
     * matched by the mProvider.close in close(SQLiteDatabase).
     */
    private final DbCacheSpaceProvider mProvider;
    /**
     * When null, the queries below carry no domain condition and the put, remove, purge and read
     * methods act on rows of all domains.
     */
    private final String mDomainName;

    /**
     * Both upsert builders are filled once in the constructor and then only executed.
     */
    private volatile UpdateOrInsert mUpdateOrInsertDbImageRecord;
    private volatile UpdateOrInsert mUpdateOrInsertDbCachedImageDataRecord;

    /**
     * Shared handle for an outer transaction; it is non-null only between the first
     * beginTransaction and the matching last endTransaction, and the reference is read and written
     * under mDbSync.
     */
    private volatile SQLiteDatabase mDb;
    private final Object mDbSync = new Object();
    /**
     * Nesting depth of beginTransaction calls, changed only under mDbSync; mDb is opened when it
     * leaves zero and released when it returns to zero.
     */
    private int mTransactionDepth;
    /**
     * Guarded by the instance monitor through the synchronized open and close, not by mDbSync.
     */
    private int mOpenCount = 0;

    /**
     * Both query strings are fixed at construction, so their placeholder count depends on whether
     * mDomainName was null at that moment.
     */
    private final String mGetSum;
    private final String mFileExists;

    /**
     * Instantiates a new Domain.
     */
    public DbImageDomain(DbCacheSpaceProvider imageDatabase, String domain) {
        mProvider = imageDatabase;
        mDomainName = domain;

        // ImageRecord rows are upserted with "key" as the unique column, so each image key maps to
        // a single ImageRecord row shared by all domains.
        UpdateOrInsert builder = StatementBuilder.updateOrInsert("ImageRecord");
        for (String column : DbImageRecord.COLUMNS) {
            builder.col(column);
        }
        builder.unique("key");
        mUpdateOrInsertDbImageRecord = builder;

        // Cached data rows are unique on the image record together with the domain, so one image
        // can have one cached row per domain.
        builder = StatementBuilder.updateOrInsert(DbCachedImageDataRecord.TABLE_NAME);
        for (String column : DbCachedImageDataRecord.COLUMNS) {
            builder.col(column);
        }
        builder.unique(DbCachedImageDataRecord.COL_IMAGERECORD,
                DbCachedImageDataRecord.COL_DOMAIN);
        mUpdateOrInsertDbCachedImageDataRecord = builder;

        // With a domain the query has one placeholder, which getTotalDiskSize binds at index 1;
        // without one it has none and sums the whole table.
        mGetSum = "SELECT "
                + "SUM(" + DbCachedImageDataRecord.COL_FILESIZE + ")"
                + " FROM "
                + DbCachedImageDataRecord.TABLE_NAME
                + (mDomainName != null ? " WHERE "
                + DbCachedImageDataRecord.COL_DOMAIN + " = ?" : "");

        // Placeholder order is key at index 1, the LIKE pattern at index 2 and, only when a domain
        // is set, the domain at index 3; fileExists binds in that same order.
        String q = "SELECT "
                + "COUNT(" + DbCachedImageDataRecord.COL_LOCALPATH + ")"
                + " FROM "
                + DbCachedImageDataRecord.TABLE_NAME
                + " WHERE "
                + DbCachedImageDataRecord.COL_IMAGERECORD + " = ?"
                + " AND "
                + DbCachedImageDataRecord.COL_LOCALPATH
                + " LIKE ?";
        if (mDomainName != null) {
            q = q + " AND " + DbCachedImageDataRecord.COL_DOMAIN
                    + " = ?";
        }
        mFileExists = q;
    }

    /**
     * Only the first of nested open calls opens the provider; each open must be paired with one
     * close.
     */
    @Override
    public synchronized void open() throws PicnicException {
        if (mOpenCount == 0) {
            mProvider.open();
        }
        mOpenCount += 1;
    }

    /**
     * The first outer call opens a writable instance and keeps it in mDb, and nested calls only
     * raise the depth; the SQLite transaction itself is started on mDb outside the lock. Locking
     * and other SQL failures are wrapped in PicnicException with distinct error types.
     */
    @Override
    public void beginTransaction() throws PicnicException {
        try {
            synchronized (mDbSync) {
                if (mTransactionDepth == 0) {
                    mDb = mProvider.openInstance(false);
                }
                mTransactionDepth += 1;
            }
            // Android SQLiteDatabase transactions nest, so each beginTransaction here needs its
            // own endTransaction, and the outer transaction commits only if every level was marked
            // successful.
            mDb.beginTransaction();
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Beginning transaction.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Beginning transaction.", e));
        }
    }

    /**
     * Valid only while a transaction from beginTransaction is open, because mDb is null otherwise.
     */
    @Override
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Ends the innermost transaction first, then drops the depth; at zero the reference taken by
     * openInstance is released and mDb is cleared, so later operations open their own instances
     * again.
     */
    @Override
    public void endTransaction() {
        mDb.endTransaction();
        synchronized (mDbSync) {
            mTransactionDepth -= 1;
            if (mTransactionDepth == 0) {
                mDb.releaseReference();
                mDb = null;
            }
        }
    }

    /**
     * Writes the ImageRecord row, the cached data row with the current access time, and one
     * metadata row per map entry, all in one transaction, so a failure at any step rolls back
     * every write. A failed metadata insert throws PicnicException directly; it is not an
     * SQLException, so it passes the catch clauses below unchanged after the transaction is ended
     * and the database is closed.
     */
    @Override
    public void put(ImageWriteValue value, String localPath, long fileSize, Map<String, String>
            metadataMap)
            throws PicnicException {
        try {
            SQLiteDatabase database = getWritableDb();
            try {
                // When an outer transaction is open, this database is the shared mDb and the
                // transaction nests in it, committing only with the outer one.
                database.beginTransaction();
                try {
                    ContentValues cv = DbImageRecord.getContentValues(value.getKey(),
                            value.getUri(),
                            value.getMimeType(),
                            mDomainName);
                    mUpdateOrInsertDbImageRecord.exec(database, cv);

                    // The domain passed here, together with the image key, decides which cached
                    // row the unique upsert updates.
                    cv = DbCachedImageDataRecord.getContentValues(value, localPath, fileSize,
                            mDomainName);
                    long currentTime = System.currentTimeMillis();
                    // Stamping the current time makes a freshly written image the newest in the
                    // COL_LASTACCESS order used by getOldestImages.
                    cv.put(DbThumbnailRecord.COL_LASTACCESS,
                            Long.valueOf(currentTime));
                    // The returned row id links the metadata rows below to this cached row.
                    long id = mUpdateOrInsertDbCachedImageDataRecord.exec(database, cv);

                    // A null map writes no metadata; metadata rows already stored for this id are
                    // not deleted by this method.
                    if (metadataMap != null) {
                        ContentValues values = new ContentValues();
                        Set<Map.Entry<String, String>> entrySet = metadataMap.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            // One ContentValues is reused for every entry, so it is cleared before
                            // each row is filled.
                            values.clear();
                            values.put("cachedImageId", Long.valueOf(id));
                            values.put("customKey", entry.getKey());
                            values.put("customValue", entry.getValue());
                            // CONFLICT_REPLACE replaces any row that conflicts with the new one
                            // under the table's constraints; a return of -1 means the insert
                            // failed.
                            if (database.insertWithOnConflict("CachedImageMetadata",
                                    null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new PicnicException(
                                        new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR));
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Inserting into database.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Inserting into database.", e));
        }
    }

    /**
     * Deletes only this domain's cached data row for the key, or every domain's row when this
     * instance has no domain. The ImageRecord row is left in place.
     */
    @Override
    public void remove(String key) throws PicnicException {
        try {
            SQLiteDatabase database = getWritableDb();
            try {
                database.beginTransaction();
                try {
                    // The argument array follows the placeholders: key first, then the domain only
                    // when the condition includes it. Rows in CachedImageMetadata are not touched
                    // by this statement.
                    database.delete(DbCachedImageDataRecord.TABLE_NAME,
                            DbCachedImageDataRecord.COL_IMAGERECORD + " == ?"
                                    + (mDomainName != null ? " AND "
                                    + DbCachedImageDataRecord.COL_DOMAIN + " == ?" : ""),
                            mDomainName != null ? new String[] {
                                    key,
                                    mDomainName
                            } : new String[] {key}
                    );
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Removing element.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Removing element.", e));
        }
    }

    /**
     * Returns null when no row matches; otherwise the cached row with its ImageRecord and its
     * metadata map, all read inside one non-exclusive transaction. With no domain set, several
     * domains' rows can match and only the first row returned by the query is used, with no ORDER
     * BY fixing which.
     */
    @Override
    public DbCachedImageDataRecord get(String key) throws
            PicnicException {
        try {
            SQLiteDatabase database = getReadableDb();
            try {
                database.beginTransactionNonExclusive();
                try {
                    DbCachedImageDataRecord entry = null;
                    SQLiteQueryBuilder b = new SQLiteQueryBuilder();
                    b.setTables(JOIN_WITH_IMAGERECORD);
                    b.appendWhere(DbThumbnailRecord.COL_IMAGERECORD + " == ?");
                    String[] selectionArgs = new String[] {
                        key,
                    };
                    // appendWhere concatenates raw text, so the " AND " prefix is needed to join
                    // the second condition to the first.
                    if (mDomainName != null) {
                        b.appendWhere(" AND " + DbCachedImageDataRecord.COL_DOMAIN + " == ?");
                        selectionArgs = new String[] {
                            key,
                            mDomainName,
                        };
                    }
                    Cursor cursor = b.query(database,
                            null,
                            null,
                            selectionArgs,
                            null,
                            null,
                            null);
                    try {
                        if (cursor.moveToFirst()) {
                            // Both records are read from the same joined row, so the ImageRecord
                            // columns come from the row whose "key" matched.
                            DbImageRecord imageRecord = DbImageRecord.readCursor(cursor);
                            entry = DbCachedImageDataRecord.readCursor(cursor);
                            entry.setImageRecord(imageRecord);
                            // Metadata is read with the same database and inside the same
                            // transaction as the row itself.
                            entry.setMetadata(getMetadataForCachedImage(database, entry.getId()));
                        }
                    } finally {
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                    return entry;
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Retrieving cached image.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving cached image.", e));
        }
    }

    /**
     * Returns the summed COL_FILESIZE of this domain's cached data rows, or of every domain's rows
     * when this instance has no domain.
     */
    @Override
    public long getTotalDiskSize() throws PicnicException {
        try {
            SQLiteDatabase database = getReadableDb();
            try {
                database.beginTransactionNonExclusive();
                try {
                    SQLiteStatement statement = database.compileStatement(mGetSum);
                    long size;
                    try {
                        // Binding only when a domain is set matches mGetSum, which has a
                        // placeholder only in that case.
                        if (mDomainName != null) {
                            statement.bindString(1, mDomainName);
                        }
                        size = statement.simpleQueryForLong();
                    } finally {
                        statement.close();
                    }
                    database.setTransactionSuccessful();
                    return size;
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Retrieving disk size.", e));
        } catch (SQLException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                            "Retrieving disk size.", e));
        }
    }

    /**
     * Returns at most n of this domain's records, or of every domain's records when this instance
     * has no domain, least recently accessed first. For example, n = 3 with five cached rows
     * returns the three with the smallest COL_LASTACCESS.
     */
    @Override
    public List<CachedImage> getOldestImages(int n) throws PicnicException {
        try {
            SQLiteDatabase database = getReadableDb();
            try {
                database.beginTransaction();
                try {
                    SQLiteQueryBuilder b = new SQLiteQueryBuilder();
                    b.setTables(JOIN_WITH_IMAGERECORD);
                    String selection = mDomainName != null
                            ? DbCachedImageDataRecord.COL_DOMAIN + " == ?" : null;
                    String[] selectionArgs = mDomainName != null ? new String[] {
                            mDomainName
                    } : null;

                    List<CachedImage> imageList = new ArrayList<CachedImage>();
                    // The limit is passed as text, and the ascending COL_LASTACCESS order puts the
                    // least recently accessed rows first.
                    Cursor cursor = b.query(database,
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            DbCachedImageDataRecord.COL_LASTACCESS + " ASC",
                            Integer.toString(n));
                    try {
                        // Rows sharing an image record key reuse one DbImageRecord object; for
                        // example, with no domain set, the same key cached under two domains
                        // yields two data records pointing at a single image record.
                        Map<String, DbImageRecord> images
                                = new HashMap<String, DbImageRecord>();
                        while (cursor.moveToNext()) {
                            DbCachedImageDataRecord dataRecord
                                    = DbCachedImageDataRecord.readCursor(cursor);
                            DbImageRecord imageRecord = images.get(dataRecord.getImageRecordKey());
                            if (imageRecord == null) {
                                imageRecord = DbImageRecord.readCursor(cursor);
                                images.put(imageRecord.getKey(), imageRecord);
                            }
                            dataRecord.setImageRecord(imageRecord);
                            imageList.add(dataRecord);
                        }
                    } finally {
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                    return imageList;
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Retrieving oldest images.", e));
        } catch (SQLException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                            "Retrieving oldest images.", e));
        }
    }

    /**
     * The record must be a DbCachedImageDataRecord from this class, since it is cast to read its
     * id; only the row with that id gets the current time.
     */
    @Override
    public void updateLastAccess(ImageDataRecord record) throws PicnicException {
        try {
            SQLiteDatabase database = getWritableDb();
            try {
                ContentValues values = new ContentValues();
                values.put(DbCachedImageDataRecord.COL_LASTACCESS,
                        Long.valueOf(System.currentTimeMillis()));
                int id = ((DbCachedImageDataRecord) record).getId();
                database.beginTransaction();
                try {
                    // The id is an int, so it is placed into the WHERE clause as a number and no
                    // selection arguments are needed.
                    database.update(DbCachedImageDataRecord.TABLE_NAME,
                            values,
                            DbCachedImageDataRecord.COL_ID + " = " + id,
                            null);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Update access time.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Update access time.", e));
        }
    }

    /**
     * Runs two queries in one transaction: first the joined cached rows for the domain, then every
     * metadata row belonging to those cached rows, which are grouped by id and attached to the
     * matching records. Records that have no metadata rows are returned without setMetadata being
     * called on them.
     */
    @Override
    public List<ImageDataRecord> list() throws PicnicException {
        try {
            SQLiteDatabase database = getReadableDb();
            try {
                database.beginTransaction();
                try {
                    SQLiteQueryBuilder b = new SQLiteQueryBuilder();
                    b.setTables(JOIN_WITH_IMAGERECORD);
                    String selection = null;
                    String[] selectionArgs = null;
                    if (mDomainName != null) {
                        selection = DbCachedImageDataRecord.COL_DOMAIN + " == ?";
                        selectionArgs = new String[] {
                                mDomainName
                        };
                    }

                    // Indexes the returned records by row id so the metadata pass can find each
                    // record in constant time.
                    SparseArray<DbCachedImageDataRecord> cachedImages = new SparseArray<>();
                    List<ImageDataRecord> imageList = new ArrayList<ImageDataRecord>();
                    Cursor cursor = b.query(database,
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null);
                    try {
                        Map<String, DbImageRecord> images
                                = new HashMap<String, DbImageRecord>();
                        while (cursor.moveToNext()) {
                            DbCachedImageDataRecord dataRecord
                                    = DbCachedImageDataRecord.readCursor(cursor);
                            DbImageRecord imageRecord = images.get(dataRecord.getImageRecordKey());
                            if (imageRecord == null) {
                                imageRecord = DbImageRecord.readCursor(cursor);
                                images.put(imageRecord.getKey(), imageRecord);
                            }
                            dataRecord.setImageRecord(imageRecord);
                            imageList.add(dataRecord);
                            cachedImages.put(dataRecord.getId(), dataRecord);
                        }
                    } finally {
                        cursor.close();
                    }

                    b = new SQLiteQueryBuilder();
                    b.setTables("CachedImageMetadata");
                    // The subquery reuses the same selection and arguments, so the metadata
                    // fetched covers exactly the cached rows of this domain, or of all domains
                    // when none is set.
                    cursor = b.query(database,
                            new String[] {
                                    "cachedImageId",
                                    "customKey",
                                    "customValue"
                            },
                            "cachedImageId IN ("
                                    + "SELECT " + DbCachedImageDataRecord.COL_ID
                                    + " FROM " + DbCachedImageDataRecord.TABLE_NAME
                                    + (selection != null ? " WHERE " + selection : "") + ")",
                            selectionArgs,
                            null,
                            null,
                            null);

                    try {
                        SparseArray<Map<String, String>> metadata = new SparseArray<>();
                        while (cursor.moveToNext()) {
                            // The id is unboxed again for SparseArray.get(int), which looks up the
                            // per-id map built so far.
                            Integer id = Integer.valueOf(cursor.getInt(0));
                            Map<String, String> map = metadata.get(id);
                            if (map == null) {
                                map = new HashMap<String, String>();
                                metadata.put(id, map);
                            }
                            map.put(cursor.getString(1), cursor.getString(2));
                        }
                        // Each metadata id comes from the same domain filter as the first query,
                        // run inside the same transaction, so it is looked up among the records
                        // already collected.
                        for (int i = 0; i < metadata.size(); i++) {
                            DbCachedImageDataRecord entry = cachedImages.get(metadata.keyAt(i));
                            entry.setMetadata(metadata.valueAt(i));
                        }
                    } finally {
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                    return imageList;
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Retrieving image listing.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving image listing.", e));
        }
    }

    /**
     * Only the close that brings the count back to zero closes the provider, balancing the first
     * open.
     */
    @Override
    public synchronized void close() {
        mOpenCount -= 1;
        if (mOpenCount == 0) {
            mProvider.close();
        }
    }

    /**
     * Deletes this domain's cached data rows, or every cached data row when no domain is set,
     * because a null selection deletes all rows; ImageRecord and CachedImageMetadata rows are not
     * deleted here.
     */
    @Override
    public void purge() throws PicnicException {
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (mDomainName != null) {
                selectionArgs = new String[] {mDomainName};
                selection = DbCachedImageDataRecord.COL_DOMAIN + " == ?";
            }
            SQLiteDatabase database = getWritableDb();
            try {
                database.beginTransaction();
                try {
                    database.delete(DbCachedImageDataRecord.TABLE_NAME,
                            selection,
                            selectionArgs);

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Purging database.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Purging database.", e));
        }
    }

    /**
     * Counts this key's cached rows whose local path ends in "/" followed by fileName; for example
     * "a.jpg" becomes the pattern "%/a.jpg", which matches "/c/x/a.jpg" but not "/c/xa.jpg".
     * SQLite LIKE compares ASCII letters without regard to case.
     */
    @Override
    public boolean fileExists(String key, String fileName) throws PicnicException {
        try {
            SQLiteDatabase database = getReadableDb();
            try {
                database.beginTransactionNonExclusive();
                try {
                    SQLiteStatement statement = database.compileStatement(mFileExists);
                    long answer;
                    try {
                        statement.bindString(1, key);
                        statement.bindString(2, "%/" + fileName);
                        if (mDomainName != null) {
                            statement.bindString(3, mDomainName);
                        }
                        answer = statement.simpleQueryForLong();
                    } finally {
                        statement.close();
                    }
                    database.setTransactionSuccessful();
                    return answer > 0;
                } finally {
                    database.endTransaction();
                }
            } finally {
                close(database);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                            "Checking if file exists.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Checking if file exists.", e));
        }
    }

    /**
     * Nothing is buffered here: each write is committed by its own transaction or by the enclosing
     * outer one.
     */
    @Override
    public void flush() {
    }

    /**
     * Runs on the caller's database, so it is part of the caller's transaction; the cursor is
     * closed after readMapFromCursor has built the map.
     */
    private Map<String, String> getMetadataForCachedImage(SQLiteDatabase db, int cachedImageId) {
        String[] selectionArgs = {
                Integer.toString(cachedImageId)
        };

        String[] projection = new String[] {
                "customKey",
                "customValue"
        };

        SQLiteQueryBuilder b = new SQLiteQueryBuilder();
        b.setTables("CachedImageMetadata");

        Cursor cursor = b.query(db, projection, "cachedImageId"
                        + " == ?", selectionArgs, null, null,
                null);
        try {
            return DbCachedImageMetadata.readMapFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Each call opens the provider once, balanced by close(SQLiteDatabase). Inside an outer
     * transaction it returns the shared mDb with an extra reference, so the releaseReference in
     * close(SQLiteDatabase) does not drop the reference the transaction holds; otherwise it asks
     * the provider for a writable instance.
     */
    private SQLiteDatabase getWritableDb() throws PicnicException {
        mProvider.open();
        synchronized (mDbSync) {
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        return mProvider.openInstance(false);
    }

    /**
     * Same borrowing rule as getWritableDb, except that outside an outer transaction it requests a
     * read-only instance; inside one it returns the writable shared mDb.
     */
    private SQLiteDatabase getReadableDb() throws PicnicException {
        mProvider.open();
        synchronized (mDbSync) {
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        return mProvider.openInstance(true);
    }

    /**
     * Undoes exactly one getWritableDb or getReadableDb call: one database reference and one
     * provider open.
     */
    private void close(SQLiteDatabase db) {
        db.releaseReference();
        mProvider.close();
    }
}
