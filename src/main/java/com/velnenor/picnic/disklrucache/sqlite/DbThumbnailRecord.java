/*
 * Maps one cached thumbnail between the ThumbnailRecord SQLite table and the ThumbnailRecord
 * interface. Each row points at its source image through the image key, and the unique constraint
 * in createTable allows one thumbnail per image, size and Bitmap.Config. getContentValues turns a
 * record into a row. readCursor rebuilds one from the current cursor row but fills only the image
 * key and id, not the image object or the metadata map, so callers attach those with
 * setImageRecord and setMetadata. Free-form metadata lives in the ThumbnailMetadata table, not in
 * this row.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.Map;

/** Represents a row in ThumbnailRecord table in SQLite. */
class DbThumbnailRecord implements ThumbnailRecord {

    /** Name of SQL-table. */
    public static String TABLE_NAME = "ThumbnailRecord";

    /** Column name for thumbnail id (internal, primary key). */
    public static String COL_ID = "id";

    /** Column name for foreign-key into ImageRecord table. */
    public static String COL_IMAGERECORD = "imageRecord";
    
    /** Column name for thumbnail width. */
    public static String COL_THUMBWIDTH = "thumbWidth";

    /** Column name for thumbnail height. */
    public static String COL_THUMBHEIGHT = "thumbHeight";

    /** Column name for thumbnail file quality. */
    public static String COL_QUALITY = "quality";

    /** Column name for last file access. */
    public static String COL_LASTACCESS = "lastAccess";

    /** Column name for thumbnail file size. */
    public static String COL_THUMBFILESIZE = "thumbFileSize";

    /** Column name for original file date. */
    public static String COL_ORIGFILEDATE = "originalFileDate";
    
    /** Column name for the filename where thumbnail is stored. */
    public static String COL_LOCALPATH = "localPath";
    
    /** Column name for custom category. */
    public static String COL_AREA = "area";
    
    /**
     * Projection of every column. readCursor looks columns up by name, so it does not rely on this
     * order.
     */
    public static final String[] COLUMNS = new String[] {
            COL_ID,
            COL_IMAGERECORD,
            COL_THUMBWIDTH,
            COL_THUMBHEIGHT,
            COL_QUALITY,
            COL_LOCALPATH,
            COL_THUMBFILESIZE,
            COL_LASTACCESS,
            COL_ORIGFILEDATE,
            COL_AREA,
    };

    /**
     * Set only by readCursor. mImageRecord, set by the constructor or setImageRecord, is what
     * getRecordKey and getContentValues use.
     */
    private String mImageRecordKey;
    private DbImageRecord mImageRecord;
    private int mWidth;
    private int mHeight;
    /**
     * Bitmap.Config stored by enum name, e.g. ARGB_8888 becomes "ARGB_8888".
     */
    private String mQuality;
    private long mFileSizeInBytes;
    private long mLastAccess;
    private long mOrigFileDate;
    private String mLocalPath;
    /**
     * Null until setId or readCursor supplies it; getContentValues writes it as is.
     */
    private Integer mId;
    private String mArea;
    private Map<String, String> mMetadataMap;

    public DbThumbnailRecord() {

    }

    /**
     * lastAccess and origFileDate are unboxed into long fields, so passing null throws
     * NullPointerException. quality must be non-null for name().
     */
    public DbThumbnailRecord(DbImageRecord imageRecord, String area, String localPath, long filesize, int width,
            int height, Bitmap.Config quality, Long origFileDate, Long lastAccess, Map<String, String> metadataMap) {
        mArea = area;
        mLastAccess = lastAccess;
        mImageRecord = imageRecord;
        mLocalPath = localPath;
        mWidth = width;
        mHeight = height;
        mQuality = quality.name();
        mFileSizeInBytes = filesize;
        mOrigFileDate = origFileDate;
        mMetadataMap = metadataMap;
    }

    public void setId(Integer id) {
        mId = id;
    }

    @Override
    public String getRecordKey() {
        // Dereferences mImageRecord, so after readCursor this needs setImageRecord first or it
        // throws NullPointerException.
        return getImageRecord().getKey();
    }

    @Override
    public DbImageRecord getImageRecord() {
        return mImageRecord;
    }

    public String getImageRecordKey() {
        return mImageRecordKey;
    }

    @Override
    public String getFile() {
        return mLocalPath;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Bitmap.Config getQuality() {
        // valueOf throws IllegalArgumentException if the stored name is not a Bitmap.Config
        // constant.
        return Bitmap.Config.valueOf(mQuality);
    }

    @Override
    public Long getSize() {
        return mFileSizeInBytes;
    }

    @Override
    public Long getLastAccessTime() {
        return mLastAccess;
    }

    @Override
    public Long getOriginalFileDate() {
        return mOrigFileDate;
    }

    public Integer getId() {
        return mId;
    }

    @Override
    public String getArea() {
        return mArea;
    }

    @Override
    public Map<String, String> getMetadata() {
        return mMetadataMap;
    }

    public void setImageRecord(DbImageRecord imageRecord) {
        mImageRecord = imageRecord;
    }

    public void setMetadata(Map<String, String> metadataMap) {
        mMetadataMap = metadataMap;
    }

    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        ct.col(COL_ID).integer().primaryKey().autoIncrement();
        ct.col(COL_IMAGERECORD).text().foreign(DbImageRecord.TABLE_NAME, 
                DbImageRecord.COL_KEY).notNull();
        ct.col(COL_THUMBWIDTH).integer().notNull();
        ct.col(COL_THUMBHEIGHT).integer().notNull();
        ct.col(COL_QUALITY).text().notNull();
        ct.col(COL_LOCALPATH).text().notNull();
        ct.col(COL_LASTACCESS).bigint().notNull();
        ct.col(COL_THUMBFILESIZE).bigint().notNull();
        ct.col(COL_AREA).text().notNull();
        ct.col(COL_ORIGFILEDATE).bigint().notNull();
        // Allows one thumbnail per image, size and config: a second 100x100 ARGB_8888 row for the
        // same image key breaks this constraint. The indexes serve lookups by image, by each
        // dimension and by file path.
        ct.unique(COL_IMAGERECORD, COL_THUMBWIDTH, COL_THUMBHEIGHT, COL_QUALITY);
        ct.index(COL_IMAGERECORD);
        ct.index(COL_THUMBWIDTH);
        ct.index(COL_THUMBHEIGHT);
        ct.index(COL_LOCALPATH);
        db.execSQL(ct.prepare());
    }

    /**
     * Casts to DbThumbnailRecord to reach the id, so any other ThumbnailRecord implementation
     * throws ClassCastException. The metadata map is not written here.
     */
    public static ContentValues getContentValues(ThumbnailRecord record) {
        ContentValues ret = new ContentValues();
        ret.put(COL_ID, ((DbThumbnailRecord) record).getId());
        // A row needs an attached image record to be storable, since createTable declares this
        // column notNull.
        ret.put(COL_IMAGERECORD, record.getImageRecord() != null ? record.getImageRecord().getKey() : null);
        ret.put(COL_THUMBWIDTH, record.getWidth());
        ret.put(COL_THUMBHEIGHT, record.getHeight());
        // Stored under the same enum name that getQuality parses back.
        ret.put(COL_QUALITY, record.getQuality().name());
        ret.put(COL_LOCALPATH, record.getFile());
        ret.put(COL_LASTACCESS, record.getLastAccessTime());
        ret.put(COL_THUMBFILESIZE, record.getSize());
        ret.put(COL_AREA, record.getArea());
        ret.put(COL_ORIGFILEDATE, record.getOriginalFileDate());
        return ret;
    }

    public static DbThumbnailRecord readCursor(Cursor cursor) {
        DbThumbnailRecord ret = new DbThumbnailRecord();
        return readCursor(ret, cursor);
    }

    /**
     * Reads the current row without moving the cursor. It overwrites and returns the given
     * instance, leaving mImageRecord and mMetadataMap as they were.
     */
    public static DbThumbnailRecord readCursor(DbThumbnailRecord ret, Cursor cursor) {
        ret.mId = cursor.getInt(cursor.getColumnIndex(COL_ID));
        ret.mImageRecordKey = cursor.getString(cursor.getColumnIndex(COL_IMAGERECORD));
        ret.mWidth = cursor.getInt(cursor.getColumnIndex(COL_THUMBWIDTH));
        ret.mHeight = cursor.getInt(cursor.getColumnIndex(COL_THUMBHEIGHT));
        ret.mQuality = cursor.getString(cursor.getColumnIndex(COL_QUALITY));
        ret.mLocalPath = cursor.getString(cursor.getColumnIndex(COL_LOCALPATH));
        ret.mLastAccess = cursor.getLong(cursor.getColumnIndex(COL_LASTACCESS));
        ret.mFileSizeInBytes = cursor.getLong(cursor.getColumnIndex(COL_THUMBFILESIZE));
        ret.mArea = cursor.getString(cursor.getColumnIndex(COL_AREA));
        ret.mOrigFileDate = cursor.getLong(cursor.getColumnIndex(COL_ORIGFILEDATE));
        return ret;
    }
    
}
