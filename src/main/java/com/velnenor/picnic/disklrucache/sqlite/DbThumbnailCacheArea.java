/*
 * Keeps thumbnail cache metadata in SQLite, either for one named area or, when the area is null,
 * across every area. Thumbnail rows join to ImageRecord rows by image key, and custom key/value
 * pairs live in a ThumbnailMetadata table keyed by thumbnail id. Nearly every operation gets a
 * database handle, wraps its work in a transaction, and then releases both the handle and the
 * provider reference in finally blocks. SQLite errors are rethrown as PicnicException, and a
 * locked database gets its own error type. Between beginTransaction and the matching
 * endTransaction, all calls share the handle opened there, so their own transactions nest inside
 * the outer one.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import static com.velnenor.picnic.ErrorInfo.ErrorTypes.DATABASE_ERROR;
import static com.velnenor.picnic.ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;
import com.velnenor.picnic.disklrucache.sqlite.db.UpdateOrInsert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every query and write is scoped to mWriteArea when it is set; with a null area, reads and counts
 * span all areas and new thumbnails are written with a null area.
 */
class DbThumbnailCacheArea implements ThumbnailMetadataArea {

    /**
     * One-placeholder area filter, shared through mWhereArea by the list, search and oldest-image
     * queries; the area value must be bound wherever it is used.
     */
    private static final String WHERE_AREA = DbThumbnailRecord.COL_AREA + " == ? ";

    /**
     * The left outer join keeps thumbnail rows that have no matching ImageRecord row, and their
     * image columns then come back as SQL NULL.
     */
    private static final String JOIN_WITH_IMAGERECORD = DbThumbnailRecord.TABLE_NAME +
            " LEFT OUTER JOIN ImageRecord ON " + DbThumbnailRecord.COL_IMAGERECORD +
            " == key";

    /**
     * Non-null only from the outermost beginTransaction until the matching endTransaction; it is
     * written under mDbSync and is volatile so reads outside the lock see the latest handle.
     */
    private volatile SQLiteDatabase mDb;

    private final String mWriteArea;
    private final SQLiteQueryBuilder mThumbnailSearchQuery;
    private final String mGetSum;
    private final String mGetCount;
    private final String mUpdateLastAccess;
    private final String mFileExists;
    private final DbCacheSpaceProvider mProvider;
    /**
     * Bind arguments for mWhereArea; both are null when there is no area, so queries built from
     * them run unfiltered.
     */
    private final String mWhereArg[];
    private final String mWhereArea;
    /**
     * Upsert builders are assembled once in the constructor and reused by every put.
     */
    private volatile UpdateOrInsert mUpdateOrInsertDbImageRecord;
    private volatile UpdateOrInsert mUpdateOrInsertDbThumbnailRecord;
    private final Object mDbSync = new Object();
    /**
     * Guarded by this object's monitor through the synchronized open and close; the provider is
     * opened on 0→1 and closed on 1→0.
     */
    private int mOpenCount = 0;
    /**
     * Counts nested beginTransaction calls and is guarded by mDbSync; only the outermost call
     * opens mDb and only the last endTransaction releases it.
     */
    private int mTransactionDepth;

    /**
     * Construct an SQLite thumbnail table manager.
     * @param provider provides database access to the caching areas,
     * @param writeArea is the area that this object writes to and GETs from.
     */
    public DbThumbnailCacheArea(final DbCacheSpaceProvider provider, final String writeArea) {
        mWriteArea = writeArea;
        mProvider = provider;

        // The area filter and its single argument are set or cleared together, so the placeholder
        // count always matches the argument array.
        if (mWriteArea != null) {
            mWhereArea = WHERE_AREA;
            mWhereArg = new String[] {mWriteArea};
        } else {
            mWhereArea = null;
            mWhereArg = null;
        }

        mThumbnailSearchQuery = createThumbnailSearchQuery();
        // Totals thumbnail file sizes; with an area the statement has one placeholder, which
        // getTotalDiskSize binds to mWriteArea.
        String getSum = "SELECT SUM(" + DbThumbnailRecord.COL_THUMBFILESIZE + ") FROM " +
                DbThumbnailRecord.TABLE_NAME;
        if (mWriteArea != null) {
            getSum += " WHERE " + DbThumbnailRecord.COL_AREA + " = ?";
        }
        mGetSum = getSum;

        String getCount = "SELECT COUNT(*) FROM "
                + DbThumbnailRecord.TABLE_NAME;
        if (mWriteArea != null) {
            getCount += " WHERE " + DbThumbnailRecord.COL_AREA + " = ?";
        }
        mGetCount = getCount;

        // Matches rows by local path alone, with no area filter, so one update touches every row
        // sharing that path.
        mUpdateLastAccess = "UPDATE " + DbThumbnailRecord.TABLE_NAME + " SET " +
                DbThumbnailRecord.COL_LASTACCESS + " = ? WHERE " + DbThumbnailRecord.COL_LOCALPATH +
                " = ?";

        UpdateOrInsert imageInsert = StatementBuilder.updateOrInsert("ImageRecord");
        for (String column : DbImageRecord.COLUMNS) {
            imageInsert.col(column);
        }
        // ImageRecord rows are upserted by their key, so writing the same source image again
        // updates its row instead of duplicating it.
        imageInsert.unique("key");
        mUpdateOrInsertDbImageRecord = imageInsert;

        UpdateOrInsert thumbInsert = StatementBuilder.updateOrInsert(DbThumbnailRecord.TABLE_NAME);
        for (String column : DbThumbnailRecord.COLUMNS) {
            thumbInsert.col(column);
        }
        // The uniqueness tuple of image key, area, width, height and quality means one row per
        // variant; writing the same variant again updates the existing row.
        thumbInsert.unique(DbThumbnailRecord.COL_IMAGERECORD, DbThumbnailRecord.COL_AREA,
                DbThumbnailRecord.COL_THUMBWIDTH, DbThumbnailRecord.COL_THUMBHEIGHT,
                DbThumbnailRecord.COL_QUALITY);
        mUpdateOrInsertDbThumbnailRecord = thumbInsert;

        // The LIKE placeholder is bound by fileExists to "%/" plus the file name, so only the last
        // path segment is compared.
        String existsString = "SELECT COUNT(" + DbThumbnailRecord.COL_LOCALPATH +
                ") FROM " + DbThumbnailRecord.TABLE_NAME + " WHERE " + DbThumbnailRecord.COL_IMAGERECORD + " = ?" +
                " AND " + DbThumbnailRecord.COL_LOCALPATH + " LIKE ?";
        if (mWriteArea != null) {
            existsString += " AND " + DbThumbnailRecord.COL_AREA + " = ?";
        }
        mFileExists = existsString;
    }

    @Override
    public synchronized void open() throws PicnicException {
        // Only the first open reaches the provider; later calls just raise the count that close
        // lowers.
        if (mOpenCount == 0) {
            mProvider.open();
        }
        mOpenCount++;
    }

    @Override
    public void beginTransaction() throws PicnicException {
        try {
            synchronized (mDbSync) {
                // The handle is opened only for the outermost transaction; nested calls reuse it
                // and only bump the depth.
                if (mTransactionDepth == 0) {
                    mDb = mProvider.openInstance(false);
                }
                mTransactionDepth++;
            }
            // The SQLite transaction begins outside the lock, so each call still opens its own
            // (possibly nested) transaction on the shared handle.
            mDb.beginTransaction();
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Beginning transaction.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Beginning transaction.", e));
        }
    }

    @Override
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        // The SQLite transaction ends before the depth drops; at zero, the reference from
        // openInstance is released and mDb is cleared so later calls open their own handles.
        mDb.endTransaction();
        synchronized (mDbSync) {
            mTransactionDepth--;
            if (mTransactionDepth == 0) {
                mDb.releaseReference();
                mDb = null;
            }
        }
    }

    @Override
    public ThumbnailRecord put(final ThumbnailWriteValue sourceValues, final String fileName,
            final long size, final Map<String, String> metadata) throws PicnicException {
        // The image row is built from the source fields; the thumbnail row below links to it and
        // carries this cache area.
        DbImageRecord image = new DbImageRecord(sourceValues.getKey(),
                sourceValues.getUri(), sourceValues.getSourceWidth(),
                sourceValues.getSourceHeight(),
                sourceValues.getSourceMimeType());
        // The access time is set to the current wall-clock millisecond, so a new thumbnail counts
        // as the most recently used entry.
        long access = System.currentTimeMillis();
        Map<String, String> combinedMetadata = metadata;
        // Source metadata is added into the caller's map, which is the same map stored on the
        // record; on a key clash the source value replaces the caller's.
        if (sourceValues != null && metadata != null && sourceValues.getSourceMetadata() != null) {
            metadata.putAll(sourceValues.getSourceMetadata());
        }
        DbThumbnailRecord thumb = new DbThumbnailRecord(image, mWriteArea, fileName,
                size, sourceValues.getWidth(), sourceValues.getHeight(),
                sourceValues.getQuality(), 0L, access, combinedMetadata);
        // The private put upserts both rows and their metadata in one transaction and sets the
        // thumbnail id on the record it returns.
        put(thumb);
        return thumb;
    }

    @Override
    public ThumbnailRecord get(final ThumbnailWriteValue searchValues) throws PicnicException {
        try {
            // Exact lookup: only a row matching key, area (when set), width, height and quality is
            // returned, otherwise null.
            final SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransaction();
                try {
                    final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
                    query.setTables(JOIN_WITH_IMAGERECORD);

                    final String where = DbThumbnailRecord.COL_IMAGERECORD + " = ? AND " +
                            (mWriteArea != null ? DbThumbnailRecord.COL_AREA + " = ? AND " : "") +
                            DbThumbnailRecord.COL_THUMBWIDTH +
                            " = ? AND " + DbThumbnailRecord.COL_THUMBHEIGHT + " = ? AND " +
                            DbThumbnailRecord.COL_QUALITY + " = ?";

                    // Arguments follow the placeholder order of the where string; for example,
                    // with an area the order is {key, area, "200", "100", quality name} for a
                    // 200×100 request, and without one the area entry is dropped.
                    final String whereArg[] = (mWriteArea != null)
                            ? new String[] {searchValues.getKey(), mWriteArea,
                            Integer.toString(searchValues.getWidth()),
                            Integer.toString(searchValues.getHeight()),
                            searchValues.getQuality().name()}
                            : new String[] {searchValues.getKey(),
                            Integer.toString(searchValues.getWidth()),
                            Integer.toString(searchValues.getHeight()),
                            searchValues.getQuality().name()};

                    DbThumbnailRecord thumb = null;

                    final Cursor c = query.query(db, null, where, whereArg, null, null, null);
                    try {
                        // Only the first matching row is read; with no area, several areas can
                        // hold the same variant and whichever row comes first wins.
                        if (c.moveToFirst()) {
                            DbImageRecord image = DbImageRecord.readCursor(c);
                            thumb = DbThumbnailRecord.readCursor(c);
                            thumb.setImageRecord(image);
                            // Metadata comes from a second query on the same handle, inside this
                            // read transaction, so it stays consistent with the thumbnail row.
                            thumb.setMetadata(getMetadataForThumbnail(db, thumb.getId()));
                        }
                    } finally {
                        c.close();
                    }

                    db.setTransactionSuccessful();

                    return thumb;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Retrieving thumbnail.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Retrieving thumbnail.", e));
        }
    }

    @Override
    public void remove(final String imageKey) throws PicnicException {
        try {
            final SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransaction();
                try {
                    // Without an area, the key's rows are removed from every area.
                    final String whereClause = DbThumbnailRecord.COL_IMAGERECORD + " == ?" +
                            (mWriteArea != null ? " AND " + DbThumbnailRecord.COL_AREA + " == ?"
                                    : "");
                    // The argument count tracks the optional area clause: two arguments with an
                    // area, one without.
                    final String[] whereArgs = (mWriteArea != null)
                            ? new String[] {imageKey, mWriteArea} : new String[] {imageKey};
                    db.delete(DbThumbnailRecord.TABLE_NAME, whereClause, whereArgs);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Removing element.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Removing element.", e));
        }
    }

    @Override
    public void remove(final ThumbnailRecord thumb) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransaction();
                try {
                    String whereClause = DbThumbnailRecord.COL_ID + " == ?";
                    // Deletes by row id, so the record must be a DbThumbnailRecord; any other
                    // ThumbnailRecord implementation raises ClassCastException.
                    String[] whereArgs = {((DbThumbnailRecord) thumb).getId().toString()};
                    db.delete(DbThumbnailRecord.TABLE_NAME, whereClause, whereArgs);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Removing element.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Removing element.", e));
        }
    }

    @Override
    public List<ThumbnailRecord> list(final String imageKey) throws PicnicException {
        try {
            final SQLiteDatabase db = getReadableDb();
            try {
                // A non-exclusive transaction lets other connections keep reading while this query
                // runs.
                db.beginTransactionNonExclusive();
                try {
                    final SQLiteQueryBuilder query = createListQuery();
                    final String condition = DbThumbnailRecord.COL_IMAGERECORD + " == ?";
                    final String[] whereArg;
                    // SQLiteQueryBuilder places the appended area clause before the selection in
                    // the final WHERE, so the area argument must come first, ahead of the key.
                    if (mWriteArea != null) {
                        whereArg = new String[] {mWriteArea, imageKey};
                    } else {
                        whereArg = new String[] {imageKey};
                    }
                    List<ThumbnailRecord> list;
                    final Cursor cursor = query.query(db, null, condition, whereArg, null, null, null);
                    try {
                        // Each row's metadata is loaded while the cursor is still open, so
                        // readThumbnailRecordList issues one extra query per row.
                        list = readThumbnailRecordList(db, cursor);
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return list;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Listing elements with key.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Listing elements with key.", e));
        }
    }

    @Override
    public List<ThumbnailRecord> list() throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                final SQLiteQueryBuilder query = createListQuery();
                // Unlike the other reads, this query runs without its own transaction; getWhereArg
                // supplies the area argument only when createListQuery appended the area filter.
                final Cursor c = query.query(db, null, null, getWhereArg(), null, null, null);
                try {
                    return readThumbnailRecordList(db, c);
                } finally {
                    c.close();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Listing elements.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Listing elements.", e));
        }
    }

    @Override
    public ThumbnailRecord find(ThumbnailSearchValue searchValue) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    // The search query filters only by key and area; the size and quality matching
                    // is done in Java by findAcceptable.
                    String[] whereArg = getThumbnailSearchQueryParams(searchValue.getKey());
                    Cursor cursor = mThumbnailSearchQuery.query(db, null, null, whereArg, null, null, null);
                    DbThumbnailRecord result;
                    try {
                        // The first pass uses accuracy 1.0; only if it finds nothing is the same
                        // cursor scanned again at 0.95.
                        DbThumbnailRecord perfect = findAcceptable(searchValue, db, cursor, 1.0f);
                        if (perfect != null) {
                            result = perfect;
                        } else {
                            // Rewind so the second pass sees all rows again
                            cursor.moveToPosition(-1);
                            DbThumbnailRecord acceptable = findAcceptable(searchValue, db, cursor, 0.95f);
                            result = acceptable;
                        }
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Finding thumbnail.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Finding thumbnail.", e));
        }
    }

    private DbThumbnailRecord findAcceptable(ThumbnailSearchValue searchValue,
            SQLiteDatabase db, Cursor cursor, float accuracy) {
        DbThumbnailRecord acceptable = null;
        // One scratch record is refilled for each row; a new one is made only after the current
        // one is kept, so the kept candidate is never overwritten.
        DbThumbnailRecord temp = new DbThumbnailRecord();
        while (cursor.moveToNext()) {
            DbImageRecord image = DbImageRecord.readCursor(cursor);
            DbThumbnailRecord.readCursor(temp, cursor);
            temp.setImageRecord(image);
            // Metadata is loaded for every row before the accept check, so each scanned row costs
            // a query even if it is rejected.
            temp.setMetadata(getMetadataForThumbnail(db, temp.getId()));
            // A row replaces the current best only if it passes at this accuracy and searchValue
            // judges it better; the first passing row is kept unconditionally.
            if (searchValue.accepts(temp, accuracy)
                    && (acceptable == null || searchValue.isBetter(temp, acceptable))) {
                acceptable = temp;
                temp = new DbThumbnailRecord();
            }
        }
        return acceptable;
    }

    @Override
    public synchronized void close() {
        // This balances open; the provider is closed only when the count returns to zero, so every
        // open needs exactly one close.
        mOpenCount--;
        if (mOpenCount == 0) {
            mProvider.close();
        }
    }

    @Override
    public void flush() {}

    @Override
    public void purge() throws PicnicException {
        try {
            final SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransaction();
                try {
                    // All thumbnail rows are deleted regardless of area; ImageRecord and
                    // ThumbnailMetadata rows are not touched by this call.
                    db.delete(DbThumbnailRecord.TABLE_NAME, null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Purging thumbnails.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Purging thumbnails.", e));
        }
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        try {
            final SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    long result;
                    final SQLiteStatement statement = db.compileStatement(mGetSum);
                    try {
                        // Binding matches the statement built in the constructor, which has a
                        // placeholder only when an area is set.
                        if (mWriteArea != null) {
                            statement.bindString(1, mWriteArea);
                        }
                        result = statement.simpleQueryForLong();
                    } finally {
                        statement.close();
                    }
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Retrieving disk size.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Retrieving disk size.", e));
        }
    }

    @Override
    public long getNumThumbnails() throws PicnicException {
        try {
            final SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    long result;
                    final SQLiteStatement statement = db.compileStatement(mGetCount);
                    try {
                        if (mWriteArea != null) {
                            statement.bindString(1, mWriteArea);
                        }
                        result = statement.simpleQueryForLong();
                    } finally {
                        statement.close();
                    }
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Retrieving thumbnail count.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Retrieving thumbnail count.", e));
        }
    }

    @Override
    public List<CachedImage> getOldestImages(int max) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
                    query.setTables(JOIN_WITH_IMAGERECORD);

                    // The area filter and its argument come from the constructor and are both null
                    // when there is no area, so the query then spans every area.
                    final String whereClause = mWhereArea;
                    final String whereArg[] = mWhereArg;
                    List<CachedImage> images = new ArrayList<>();
                    // Rows are ordered by last access, oldest first, and capped at max rows, which
                    // gives eviction candidates in LRU order.
                    Cursor cursor = query.query(db, null, whereClause, whereArg, null, null,
                            DbThumbnailRecord.COL_LASTACCESS + " ASC", Integer.toString(max));
                    try {
                        DbThumbnailRecord thumb;
                        DbImageRecord cimage;
                        // Image records are cached by key so thumbnails of the same image share
                        // one instance; metadata is not loaded for these records.
                        Map<String, DbImageRecord> map = new HashMap<>();
                        while (cursor.moveToNext()) {
                            thumb = DbThumbnailRecord.readCursor(cursor);
                            cimage = map.get(thumb.getImageRecordKey());
                            if (cimage == null) {
                                cimage = DbImageRecord.readCursor(cursor);
                                map.put(cimage.getKey(), cimage);
                            }
                            thumb.setImageRecord(cimage);
                            images.add(thumb);
                        }
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return images;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Retrieving old images.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Retrieving old images.", e));
        }
    }

    @Override
    public void updateLastAccess(List<ThumbnailRecord> accessed) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    // One compiled statement is rebound for each record; every row gets its own
                    // current timestamp, and all runs commit together at the end.
                    SQLiteStatement statement = db.compileStatement(mUpdateLastAccess);
                    try {
                        for (ThumbnailRecord thumb : accessed) {
                            statement.bindLong(1, System.currentTimeMillis());
                            // Rows are matched by the file path of the record, so every area's row
                            // with that path is updated.
                            statement.bindString(2, thumb.getFile());
                            statement.executeUpdateDelete();
                        }
                    } finally {
                        statement.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Updating access time.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Updating access time.", e));
        }
    }

    @Override
    public void updateLastAccess(ThumbnailRecord accessed) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement statement = db.compileStatement(mUpdateLastAccess);
                    try {
                        statement.bindLong(1, System.currentTimeMillis());
                        statement.bindString(2, accessed.getFile());
                        statement.executeUpdateDelete();
                    } finally {
                        statement.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Updating access time.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Updating access time.", e));
        }
    }

    @Override
    public boolean fileExists(String key, String fileName) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    long count;
                    SQLiteStatement statement = db.compileStatement(mFileExists);
                    try {
                        statement.bindString(1, key);
                        // The name is appended after "%/", so "a.jpg" matches "/cache/x/a.jpg" but
                        // not "/cache/xa.jpg"; any LIKE wildcard characters in the name stay
                        // active.
                        statement.bindString(2, "%/" + fileName);
                        if (mWriteArea != null) {
                            statement.bindString(3, mWriteArea);
                        }
                        count = statement.simpleQueryForLong();
                    } finally {
                        statement.close();
                    }
                    db.setTransactionSuccessful();
                    // COUNT never returns NULL, so a result of zero reliably means no matching
                    // row.
                    return count > 0;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Checking if file exists.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Checking if file exists.", e));
        }
    }

    /**
     * Builds records from a join cursor: each image is read once per key and shared, and each
     * thumbnail gets its metadata through a separate query.
     */
    private List<ThumbnailRecord> readThumbnailRecordList(SQLiteDatabase db, Cursor cursor) {
        List<ThumbnailRecord> thumbs = new ArrayList<>();
        Map<String, DbImageRecord> map = new HashMap<>();
        DbThumbnailRecord thumb;
        DbImageRecord cimage;
        String key;
        while (cursor.moveToNext()) {
            thumb = DbThumbnailRecord.readCursor(cursor);
            key = thumb.getImageRecordKey();
            cimage = map.get(key);
            if (cimage == null) {
                cimage = DbImageRecord.readCursor(cursor);
                map.put(key, cimage);
            }
            thumb.setImageRecord(cimage);
            thumb.setMetadata(getMetadataForThumbnail(db, thumb.getId()));
            thumbs.add(thumb);
        }
        return thumbs;
    }

    /**
     * Reads only the key and value columns for one thumbnail id and turns them into a map through
     * DbThumbnailMetadata.
     */
    private Map<String, String> getMetadataForThumbnail(SQLiteDatabase db, final int thumbnailId) {
        final String[] args = new String[] {Integer.toString(thumbnailId)};
        String[] columns = new String[] {
                "customThumbKey",
                "customThumbValue"
        };
        final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("ThumbnailMetadata");
        final String where = "thumbId == ?";
        Cursor cursor = query.query(db, columns, where, args, null, null, null);
        try {
            return DbThumbnailMetadata.readMapFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * A new builder is made on each call, since appendWhere accumulates state and a reused builder
     * would repeat the area filter.
     */
    private SQLiteQueryBuilder createListQuery() {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();

        query.setTables(JOIN_WITH_IMAGERECORD);

        if (mWriteArea != null) {
            query.appendWhere(mWhereArea);
        }

        return query;
    }

    /**
     * The result is null when there is no area, because the list query then has no placeholder to
     * bind.
     */
    private String[] getWhereArg() {
        final String[] whereArg;
        if (mWriteArea != null) {
            whereArg = new String[] {mWriteArea};
        } else {
            whereArg = null;
        }
        return whereArg;
    }

    /**
     * Built once in the constructor and reused by find; its appended filter needs the key and then
     * the area, in that order, as given by getThumbnailSearchQueryParams.
     */
    private SQLiteQueryBuilder createThumbnailSearchQuery() {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(JOIN_WITH_IMAGERECORD);

        String areaSelect = (mWriteArea != null) ? "AND " + mWhereArea : "";

        final String where = DbThumbnailRecord.COL_IMAGERECORD + " == ? " + areaSelect;

        query.appendWhere(where);
        return query;
    }

    private String[] getThumbnailSearchQueryParams(String key) {
        return (mWriteArea != null) ? new String[] {key, mWriteArea} : new String[] {key};
    }

    /**
     * Adds a record to the database.
     * 
     * @param thumb a DbThumbnailRecord with a linked DbImageRecord.
     * @throws PicnicException if database is not accessible or an exception is thrown when inserting.
     */
    private void put(final DbThumbnailRecord thumb) throws PicnicException {
        try {
            final SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransaction();
                try {
                    DbImageRecord image = thumb.getImageRecord();

                    // The image row is upserted first so the thumbnail's image key refers to a
                    // stored row.
                    long res = mUpdateOrInsertDbImageRecord.exec(db, DbImageRecord.getContentValues(image));

                    // A result of -1 signals failure; the throw skips setTransactionSuccessful, so
                    // endTransaction rolls back everything written so far.
                    if (res == -1) {
                        throw new PicnicException(new ErrorInfo(DATABASE_ERROR));
                    }

                    res = mUpdateOrInsertDbThumbnailRecord.exec(db, DbThumbnailRecord.getContentValues(thumb));

                    if (res == -1) {
                        throw new PicnicException(new ErrorInfo(DATABASE_ERROR));
                    }

                    // The row id returned by the thumbnail upsert becomes the record id and the
                    // thumbId for the metadata rows below.
                    thumb.setId((int) res);
                    Map<String, String> metadata = thumb.getMetadata();

                    if (metadata != null) {
                        ContentValues values = new ContentValues();
                        for (Map.Entry<String,String> entry : metadata.entrySet()) {
                            // One ContentValues object is reused, so it is cleared for each entry
                            // to drop the previous entry's values.
                            values.clear();
                            values.put("thumbId", res);
                            values.put("customThumbKey", entry.getKey());
                            values.put("customThumbValue", entry.getValue());
                            // CONFLICT_REPLACE overwrites an existing row that conflicts with this
                            // one, so rewriting a key replaces its value instead of failing.
                            if (db.insertWithOnConflict("ThumbnailMetadata", null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new PicnicException(new ErrorInfo(DATABASE_ERROR));
                            }
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_LOCKED_ERROR, "Inserting into database.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(DATABASE_ERROR, "Inserting into database.", e));
        }
    }

    private SQLiteDatabase getWritableDb() throws PicnicException {
        // Every get takes a provider reference that close(db) gives back, even when the shared
        // handle is used.
        mProvider.open();
        synchronized (mDbSync) {
            // Inside an outer transaction, the shared handle is returned with an extra reference,
            // so this work joins that transaction.
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        // Outside a transaction, a separate instance is opened, passing false where getReadableDb
        // passes true.
        return mProvider.openInstance(false);
    }

    private SQLiteDatabase getReadableDb() throws PicnicException {
        mProvider.open();
        synchronized (mDbSync) {
            // During an outer transaction, reads also use the shared transaction handle, so they
            // see its uncommitted writes.
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        return mProvider.openInstance(true);
    }

    /**
     * Undoes one getWritableDb or getReadableDb call: it drops the handle reference and the
     * provider reference taken there.
     */
    private void close(SQLiteDatabase db) {
        db.releaseReference();
        mProvider.close();
    }
}
