/*
 * Maps image metadata between the ImageRecord SQLite table and the ImageRecord interface.
 * createTable defines the table. The getContentValues overloads turn a record, or loose values,
 * into a row, and readCursor builds an instance from the cursor's current row. The shared
 * column-name constants keep the schema, the writes and the reads in step. Width and height stay
 * nullable Integers throughout, so an unknown size is stored as SQL NULL.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

/** Represents a row in ImageRecord table in SQLite. */
class DbImageRecord implements ImageRecord {

    /** Name of SQL-table. */
    public static final String TABLE_NAME = "ImageRecord";

    public static final String COL_KEY = "key";
    public static final String COL_URI = "uri";
    public static final String COL_IMGWIDTH = "imgWidth";
    public static final String COL_IMGHEIGHT = "imgHeight";
    public static final String COL_DOMAIN = "sourceDomain";
    public static final String COL_MIMETYPE = "mimeType";

    /**
     * Projection listing every column. Its order differs from the table definition, which does not
     * matter because readCursor looks each column up by name.
     */
    public static final String[] COLUMNS = new String[] {
            COL_KEY,
            COL_URI,
            COL_IMGWIDTH,
            COL_IMGHEIGHT,
            COL_MIMETYPE,
            COL_DOMAIN,
    };

    private String mKey;
    private String mUri;
    private Integer mWidth;
    private Integer mHeight;
    private String mDomain;
    private String mMimeType;

    public DbImageRecord() {
        // empty
    }

    public DbImageRecord(String key, String uri, Integer width, Integer height, String mimeType) {
        mKey = key;
        mUri = uri;
        mWidth = width;
        mHeight = height;
        mMimeType = mimeType;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public Integer getWidth() {
        return mWidth;
    }

    @Override
    public Integer getHeight() {
        return mHeight;
    }

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Key is the primary key and uri is declared notNull. Width and height stay nullable so that
     * rows from the four-argument getContentValues, which has no size, are accepted.
     */
    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        ct.col(COL_KEY).text().primaryKey();
        ct.col(COL_URI).text().notNull();
        ct.col(COL_IMGWIDTH).integer(); // allow nulls
        ct.col(COL_IMGHEIGHT).integer(); // allow nulls
        ct.col(COL_DOMAIN).text();
        ct.col(COL_MIMETYPE).text();
        db.execSQL(ct.prepare());
    }

    public static ContentValues getContentValues(ImageRecord record) {
        ContentValues ret = new ContentValues();
        ret.put(COL_KEY, record.getKey());
        ret.put(COL_URI, record.getUri());
        ret.put(COL_IMGWIDTH, record.getWidth());
        ret.put(COL_IMGHEIGHT, record.getHeight());
        ret.put(COL_DOMAIN, record.getDomain());
        ret.put(COL_MIMETYPE, record.getMimeType());
        return ret;
    }

    /**
     * Builds a row for an image whose size is not known yet. Note that mimeType comes before
     * sourceDomain in the parameters, unlike the column constants.
     */
    public static ContentValues getContentValues(String key, String uri, String mimeType, String sourceDomain) {
        ContentValues ret = new ContentValues();
        ret.put(COL_KEY, key);
        ret.put(COL_URI, uri);
        // The cast selects the Integer overload of put; a bare null would match several overloads
        // and not compile.
        ret.put(COL_IMGWIDTH, (Integer)null);
        ret.put(COL_IMGHEIGHT, (Integer)null);
        ret.put(COL_DOMAIN, sourceDomain);
        ret.put(COL_MIMETYPE, mimeType);
        return ret;
    }

    public static DbImageRecord readCursor(Cursor cursor) {
        DbImageRecord ret = new DbImageRecord();
        return readCursor(ret, cursor);
    }

    /**
     * Reads only the current row and does not move the cursor, so the caller positions it first.
     * The given instance is overwritten and returned, which lets callers reuse one object.
     */
    public static DbImageRecord readCursor(DbImageRecord ret, Cursor cursor) {
        ret.mKey = cursor.getString(cursor.getColumnIndex(COL_KEY));
        // isNull is checked first so that SQL NULL stays Java null instead of whatever number
        // getInt yields for NULL.
        ret.mWidth = cursor.isNull(cursor.getColumnIndex(COL_IMGWIDTH)) ? null : cursor.getInt(cursor.getColumnIndex(COL_IMGWIDTH));
        ret.mHeight = cursor.isNull(cursor.getColumnIndex(COL_IMGHEIGHT)) ? null : cursor.getInt(cursor.getColumnIndex(COL_IMGHEIGHT));
        ret.mUri = cursor.getString(cursor.getColumnIndex(COL_URI));
        ret.mDomain = cursor.getString(cursor.getColumnIndex(COL_DOMAIN));
        ret.mMimeType = cursor.getString(cursor.getColumnIndex(COL_MIMETYPE));
        return ret;
    }

}
