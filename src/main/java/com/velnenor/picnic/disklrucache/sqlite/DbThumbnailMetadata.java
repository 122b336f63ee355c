/*
 * Stores free-form key/value metadata for thumbnails, one row per pair, linked to ThumbnailRecord
 * by its id. createTable defines the table, and readMapFromCursor folds query results into a map.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.HashMap;
import java.util.Map;

/** Represents a row in ThumbnailMetadata table in SQLite. */
class DbThumbnailMetadata {

    /** Name of SQL-table. */
    public static final String TABLE_NAME = "ThumbnailMetadata";

    /** Column name for foreign-key into ThumbnailRecord table. */
    public static final String COL_THUMBID = "thumbId";
    /** Column name for custom key. */
    public static final String COL_CUSTOMTHUMBKEY = "customThumbKey";
    /** Column name for custom value. */
    public static final String COL_CUSTOMTHUMBVALUE = "customThumbValue";

    DbThumbnailMetadata() {
        // empty
    }

    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        ct.col(COL_THUMBID).integer().foreign(DbThumbnailRecord.TABLE_NAME, 
                DbThumbnailRecord.COL_ID);
        ct.col(COL_CUSTOMTHUMBKEY).text().notNull();
        ct.col(COL_CUSTOMTHUMBVALUE).notNull();
        // A thumbnail can hold each key once. The index on thumbId serves lookups of all pairs for
        // one thumbnail.
        ct.unique(COL_THUMBID, COL_CUSTOMTHUMBKEY);
        ct.index(COL_THUMBID);
        db.execSQL(ct.prepare());
    }

    /**
     * Starts from the cursor's current position, so a fresh cursor yields all rows and an empty
     * one yields an empty map. It does not close the cursor, and if rows share a key, the last one
     * read wins.
     */
    public static Map<String, String> readMapFromCursor(Cursor cursor) {
        Map<String, String> ret = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            ret.put(cursor.getString(cursor.getColumnIndex(COL_CUSTOMTHUMBKEY)),
                    cursor.getString(cursor.getColumnIndex(COL_CUSTOMTHUMBVALUE)));
        }
        return ret;
    }

}
