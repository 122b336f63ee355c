/*
 * Fills a cache query result from the SQLite index in two passes. The first pass reads image
 * records joined with their cached file data. The second pass reads thumbnails and attaches them
 * to the images found in the first pass. exec wraps both passes in one transaction and turns
 * database errors into PicnicException.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a query to a cache index.
 */
class DbCacheQueryResult extends CacheQueryResult {
    /**
     * Execute a query and fill the result
     *
     * @param db database from which to read
     * @param query query
     * @throws PicnicException
     */
    void exec(SQLiteDatabase db, CacheQuery query) throws PicnicException {
        try {
            // Both passes run in one transaction, so thumbnails are matched against the same image
            // rows; endTransaction in the finally block rolls back if doExec throws.
            db.beginTransaction();
            try {
                doExec(db, query);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(
                new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR, "Querying database.", e));
        } catch (SQLException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR, "Querying database.", e));
        }
    }

    /**
     * Execute a query and fill the result
     *
     * @param db database from which to read
     * @param query query
     */
    private void doExec(SQLiteDatabase db, CacheQuery query) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The left outer join keeps image records that have no cached data row; for those rows the
        // joined columns are null.
        builder.setTables(
                "ImageRecord"
                + " LEFT OUTER JOIN " + DbCachedImageDataRecord.TABLE_NAME
                + " ON key = "
                + DbCachedImageDataRecord.COL_IMAGERECORD);

        // This one-element array also serves as the filter argument for the thumbnail pass.
        String[] selectionArgs = new String[1];
        String cacheKeyFilter = query.getCacheKeyFilter();
        if (cacheKeyFilter != null) {
            builder.appendWhere("key = ?");
            selectionArgs[0] = query.getCacheKeyFilter();
        }

        Map<String, ImageDescription> orgPic = new HashMap<String, ImageDescription>();

        // Arguments are passed only when a placeholder was appended.
        Cursor c = builder.query(db, null, null, cacheKeyFilter != null ? selectionArgs : null, null, null, null);
        try {
            // Both holders are overwritten on every row; ImageDescription receives plain values
            // read from them.
            DbImageRecord imageRecord = new DbImageRecord();
            DbCachedImageDataRecord cachedImageDataRecord = new DbCachedImageDataRecord();
            while (c.moveToNext()) {
                DbImageRecord.readCursor(imageRecord, c);
                DbCachedImageDataRecord.readCursor(cachedImageDataRecord, c);

                String imagePath = null;
                // A null record key means the join found no cached row, so the image gets no path.
                if (cachedImageDataRecord.getImageRecordKey() != null) {
                    imagePath = cachedImageDataRecord.getFile();
                }

                ImageDescription img = new ImageDescription(
                        imageRecord.getUri(),
                        imageRecord.getKey(),
                        imagePath, imageRecord.getWidth(), imageRecord.getHeight());
                addImage(img);

                // An image cached in several domains yields one row per domain, so addImage runs
                // once per row and the map keeps the last description for that key.
                orgPic.put(imageRecord.getKey(), img);
            }
        } finally {
            c.close();
        }

        builder = new SQLiteQueryBuilder();
        builder.setTables(DbThumbnailRecord.TABLE_NAME);
        // Without a filter every thumbnail is read; with one, only those whose imageRecord matches
        // the key.
        if (cacheKeyFilter == null) {
            c = builder.query(db, DbThumbnailRecord.COLUMNS, null, null, null, null, null);
        } else {
            c =
                    builder.query(db, DbThumbnailRecord.COLUMNS, "imageRecord = ?", selectionArgs, null, null, null);
        }
        try {
            DbThumbnailRecord thumb = new DbThumbnailRecord();
            while (c.moveToNext()) {
                DbThumbnailRecord.readCursor(thumb, c);
                // Each thumbnail is attached to the description that was last stored for its image
                // key.
                ImageDescription img = orgPic.get(thumb.getImageRecordKey());
                img.addThumbnail(new Thumbnail(thumb.getWidth(), thumb.getHeight(), thumb
                        .getQuality(), thumb.getFile()));
            }
        } finally {
            c.close();
        }
    }

}
