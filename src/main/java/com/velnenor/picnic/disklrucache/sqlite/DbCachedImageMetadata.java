package com.velnenor.picnic.disklrucache.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to handle metadata created in SQLite.
 */
class DbCachedImageMetadata {
    /** The table name */
    public static final String TABLE_NAME = "CachedImageMetadata";

    /** The cached image ID column */
    public static final String COL_CACHEDIMAGEID = "cachedImageId";

    /** The custom metadata key column */
    public static final String COL_CUSTOMKEY = "customKey";

    /** The custom metadata value column */
    public static final String COL_CUSTOMVALUE = "customValue";

    /**
     * Create the cached image metadata table in a SQLite database.
     *
     * @param db
     *            The database.
     */
    public static void createTable(SQLiteDatabase db) {
        CreateTable stmt = StatementBuilder.createTable(DbCachedImageMetadata.TABLE_NAME);

        // Links each entry to a cached image data row. The imgMetadata_ref trigger deletes the
        // entries when that row is deleted.
        stmt.col(COL_CACHEDIMAGEID).integer()
              .foreign(DbCachedImageDataRecord.TABLE_NAME, DbCachedImageDataRecord.COL_ID);

        stmt.col(COL_CUSTOMKEY).text().notNull();
        stmt.col(COL_CUSTOMVALUE).text();
        // Each cached image holds at most one value per custom key.
        stmt.unique(COL_CACHEDIMAGEID, COL_CUSTOMKEY);

        db.execSQL(stmt.prepare());
    }

    /**
     * Read a mapping of metadata key/value to a map.
     *
     * @param c A cursor containing selected metadata fields.
     * @return The map.
     */
    public static Map<String, String> readMapFromCursor(Cursor c) {
        Map<String, String> map = new HashMap<String, String>();
        // Reads every remaining row from the cursor's current position. An empty cursor gives an
        // empty map, and a repeated key keeps the last value read.
        while (c.moveToNext()) {
            map.put(
                    c.getString(c.getColumnIndex(COL_CUSTOMKEY)),
                    c.getString(c.getColumnIndex(COL_CUSTOMVALUE))
            );
        }
        return map;
    }
}
