package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.Map;

/**
 * Metadata about an image file.
 */
class DbCachedImageDataRecord implements ImageDataRecord {
    /** The table name */
    public static String TABLE_NAME = "CachedImageDataRecord";
    /** The id column */
    public static String COL_ID = "id";
    /** The image record column */
    public static String COL_IMAGERECORD = "imageRecord";
    /** The local path column */
    public static String COL_LOCALPATH = "localPath";
    /** The domain column */
    public static String COL_DOMAIN = "domain";
    /** The expires at column */
    public static String COL_EXPIRESAT = "expiresAt";
    /** The file size column */
    public static String COL_FILESIZE = "fileSize";
    /** The last access column */
    public static String COL_LASTACCESS = "lastAccess";

    /**
     * Columns are read by name, so this order only matters for queries that select from this table
     * alone.
     */
    public static final String[] COLUMNS = {
        COL_ID,
        COL_IMAGERECORD,
        COL_LOCALPATH,
        COL_DOMAIN,
        COL_EXPIRESAT,
        COL_FILESIZE,
        COL_LASTACCESS
    };

    private Integer mId;
    private String mImageRecordKey;
    private String mLocalPath;
    private String mDomain;
    private Long mExpiresAt;
    private Long mFileSize;
    private Long mLastAccess;

    /**
     * readCursor does not fill these fields. They are set separately through setImageRecord and
     * setMetadata.
     */
    private DbImageRecord mImageRecord;
    private Map<String, String> mMetadataMap;

    public DbCachedImageDataRecord() {
    }

    /**
     * @return The record id.
     */
    public Integer getId() {
        return mId;
    }

    /**
     * @return The key of the image record the file corresponds to.
     */
    public String getImageRecordKey() {
        return mImageRecordKey;
    }

    /**
     * @return The corresponding image record.
     */
    @Override
    public DbImageRecord getImageRecord() {
        return mImageRecord;
    }

    /**
     * @return The file name.
     */
    @Override
    public String getFile() {
        return mLocalPath;
    }

    /**
     * @return The expiration timestamp.
     */
    @Override
    public Long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * @InheritDoc
     */
    @Override
    public Map<String, String> getMetadata() {
        return mMetadataMap;
    }

    /**
     * @InheritDoc
     */
    @Override
    public String getDomain() {
        return mDomain;
    }

    /**
     * @InheritDoc
     */
    @Override
    public Long getSize() {
        return mFileSize;
    }

    /**
     * @InheritDoc
     */
    @Override
    public Long getLastAccessTime() {
        return mLastAccess;
    }


    /**
     * @param imageRecord The corresponding image record.
     */
    public void setImageRecord(DbImageRecord imageRecord) {
        mImageRecord = imageRecord;
    }

    /**
     * @param metadataMap The corresponding optional metadata.
     */
    public void setMetadata(Map<String, String> metadataMap) {
        mMetadataMap = metadataMap;
    }

    /**
     * Create the cached image data table in a SQLite database.
     *
     * @param db
     *            The database.
     */
    public static void createTable(SQLiteDatabase db) {
        CreateTable stmt = StatementBuilder.createTable(TABLE_NAME);
        // CachedImageMetadata rows refer to this id. Deleting a row fires the trigger that removes
        // its metadata.
        stmt.col(COL_ID).integer().primaryKey().autoIncrement();
        // Each row must name an existing image record while foreign keys are on. Deleting the last
        // row for a key lets the ref trigger remove that image record.
        stmt.col(COL_IMAGERECORD).text().foreign("ImageRecord", "key").notNull();
        stmt.col(COL_LOCALPATH).text().notNull();
        stmt.col(COL_DOMAIN).text().notNull();
        stmt.col(COL_FILESIZE).bigint().notNull();
        // Expiry and last access are optional and may be stored as null.
        stmt.col(COL_EXPIRESAT).integer();
        stmt.col(COL_LASTACCESS).integer();
        // There is at most one data row per image key and domain.
        stmt.unique(COL_IMAGERECORD, COL_DOMAIN);

        db.execSQL(stmt.prepare());
    }

    /**
     * @param writeValue The item to use to insert the data.
     * @param localPath The local image path.
     * @param fileSize The file size.
     * @param owner The owner.
     * @return A content value containing the item.
     */
    public static ContentValues getContentValues(ImageWriteValue writeValue,
                    String localPath,
                    long fileSize,
                    String owner) {
        final ContentValues v = new ContentValues();
        // A null id lets SQLite assign the next autoincrement value.
        v.put(COL_ID, (Integer) null);
        v.put(COL_IMAGERECORD, writeValue.getKey());
        v.put(COL_LOCALPATH, localPath);
        v.put(COL_DOMAIN, owner);
        v.put(COL_FILESIZE, fileSize);
        // Last access is not set here, so a newly inserted row starts without one.
        v.put(COL_EXPIRESAT, writeValue.getExpiresAt());
        return v;
    }

    /**
     * Create a cached image data record from a cursor.
     *
     * @param c A current database cursor.
     * @return A cached image data record instance.
     */
    public static DbCachedImageDataRecord readCursor(Cursor c) {
        // Allocates a new record for each call. The two-argument form lets a loop reuse one record
        // across rows.
        return readCursor(new DbCachedImageDataRecord(), c);
    }

    /**
     * Create a cached image data record from a cursor.
     *
     * @param rec The record that should be updated.
     * @param c A current database cursor.
     * @return A cached image data record instance.
     */
    public static DbCachedImageDataRecord readCursor(DbCachedImageDataRecord rec, Cursor c) {
        // Columns are looked up by name, so the cursor may come from a join or use any column
        // order, as long as these names appear in it.
        rec.mId = c.getInt(c.getColumnIndex(COL_ID));
        rec.mImageRecordKey = c.getString(c.getColumnIndex(COL_IMAGERECORD));
        rec.mLocalPath = c.getString(c.getColumnIndex(COL_LOCALPATH));
        rec.mDomain = c.getString(c.getColumnIndex(COL_DOMAIN));
        rec.mExpiresAt = c.isNull(c.getColumnIndex(COL_EXPIRESAT))
                ? null : c.getLong(c.getColumnIndex(COL_EXPIRESAT));
        rec.mFileSize = c.getLong(c.getColumnIndex(COL_FILESIZE));
        rec.mLastAccess = c.isNull(c.getColumnIndex(COL_LASTACCESS))
                ? null : c.getLong(c.getColumnIndex(COL_LASTACCESS));

        return rec;
    }
}
