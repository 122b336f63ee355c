package com.sonyericsson.album.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Utilities classes that helps ease the use of the {@linkplain SQLiteDatabase} when reading.
 */
public final class ReaderHelper {

    private static final String LIMIT_1 = "1";

    // No instance
    private ReaderHelper() {
    }

    /**
     * Returns true if there is a column existing for the database, table and column.
     *
     * @param db the database to read from
     * @param table the table inside the database
     * @param column the column to test if exist
     * @return true if found, false if table or column not found.
     */
    public static boolean hasColumn(final SQLiteDatabase db, final String table,
            final String column) {
        // At most one row is fetched, only to read the column names. The columns come from the
        // table schema, so an empty table still answers correctly.
        final Cursor cursor = query(db, table, null, null, null, null, LIMIT_1);
        if (cursor != null) {
            try {
                return cursor.getColumnIndex(column) != -1;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Get the number of rows from a table.
     *
     * @param db the database to read from
     * @param tableName the table
     * @return number of rows in the table
     */
    public static int getCount(final SQLiteDatabase db, final String tableName) {
        // count(*) yields one row. 0 is returned only if the cursor is null or cannot move to it.
        String[] projection = {
            "count(*)"
        };
        final Cursor cursor = db.query(tableName, projection, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Query a table
     *
     * @param db the database to read from
     * @param table the table
     * @param columns the columns of interest
     * @param selection selection
     * @param selectionArgs arguments to fill in the selection
     * @param orderBy how the results should be ordered
     * @param limit the limit how many rows you want returned
     * @return the cursor of the results of the query
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns,
            String selection, String[] selectionArgs, String orderBy, String limit) {
        // GROUP BY and HAVING are always null here.
        return db.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }
}
