package com.sonyericsson.album.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.album.debug.Logger;

/**
 * Helper class to make the database writing easier.
 */
public final class WriterHelper {

    /**
     * This index will never exist, since it is impossible to have a negative id
     */
    public static final int NO_IX = Integer.parseInt("-1");

    /**
     * Executed on every open through enableForeignKeyPragma.
     */
    private static final String PRAGMA_FOREIGN_KEYS = "PRAGMA foreign_keys = ON";

    private WriterHelper() {
    }

    /**
     * Updates the database and wraps it in a transaction.
     * <br>This is a shortcut for {@code update(db, table, values, whereClause, whereArgs, true)}.
     *
     * @see #update(android.database.sqlite.SQLiteDatabase, String, android.content.ContentValues, String, String[], boolean)
     */
    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        // Callers of this overload always get their own transaction.
        return update(db, table, values, whereClause, whereArgs, true);
    }

    /**
     * Updates the database, using a transaction unless it's been disabled.
     *
     * @param db The database to update
     * @param table The table to be updated
     * @param values The values to be updated
     * @param whereClause Clause
     * @param whereArgs The arguments of the query
     * @param useTransaction true to wrap it in a transaction
     * @return The number of rows affected
     * @see SQLiteDatabase#update(String, android.content.ContentValues, String, String[])
     */
    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
            String[] whereArgs, boolean useTransaction) {
        int numberUpdated = 0;
        // With useTransaction false the update joins whatever transaction the caller already has
        // open, or runs on its own.
        if (useTransaction) {
            db.beginTransaction();
        }
        try {
            // If update throws, setTransactionSuccessful is skipped, so ending the transaction
            // rolls the change back and the exception propagates.
            numberUpdated = db.update(table, values, whereClause, whereArgs);
            if (useTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (useTransaction && !endTransactionSafely(db)) {
                numberUpdated = 0;
            }
        }
        return numberUpdated;
    }

    /**
     * Public database insert.
     * This function will return a valid index if ok, otherwise an IllegalArgumentException will be thrown.
     *
     * @param db The database to use
     * @param table The table to insert values into
     * @param values The values to insert
     * @return The id if success
     * @throws IllegalArgumentException If the function fails an IllegalArgumentException is thrown
     */
    public static long insertOrThrow(SQLiteDatabase db, String table, ContentValues values)
            throws IllegalArgumentException {
        // SQLiteDatabase.insert reports failure as -1, which equals NO_IX, so failure is turned
        // into an exception here.
        long ix = insert(db, table, values, NO_IX);
        if (ix != NO_IX) {
            return ix;
        }
        throw new IllegalArgumentException("Could not insert values into table: " + table);
    }

    /**
     * More private insert. Wraps insert inside an transaction.
     *
     * @param database The database to use
     * @param table The table to insert values into
     * @param values The values to insert
     * @param dummyIx Not used by this implementation
     * @return The id if success, otherwise -1
     * @see android.database.sqlite.SQLiteDatabase#insert(java.lang.String, String, android.content.ContentValues)
     */
    public static long insert(SQLiteDatabase database, String table, ContentValues values, long dummyIx) {
        database.beginTransaction();
        long ix;
        try {
            // insert reports errors as -1 rather than throwing, so the transaction is still marked
            // successful; in that case no row was written.
            ix = database.insert(table, null, values);
            database.setTransactionSuccessful();
        } finally {
            if (!endTransactionSafely(database)) {
                ix = NO_IX;
            }
        }
        return ix;
    }

    /**
     * Makes many inserts at once. Wraps all inserts inside an transaction.
     *
     * @param database The database to insert the values to
     * @param table The table to insert the values to
     * @param values The values to insert into the table
     * @return The number of rows inserted
     */
    public static int bulkInsert(SQLiteDatabase database, String table, ContentValues[] values) {
        database.beginTransaction();
        boolean committed;
        try {
            for (ContentValues contentValues : values) {
                // insertOrThrow stops at the first failing row. The transaction is then never
                // marked successful, so none of the rows are kept.
                database.insertOrThrow(table, null, contentValues);
            }
            database.setTransactionSuccessful();
        } finally {
            committed = endTransactionSafely(database);
        }
        // Any failed row would have thrown, so the array length is the inserted count, or 0 when
        // the commit failed. An empty array gives 0, and a null array throws after the
        // transaction began; the finally block still ends it.
        return committed ? values.length : 0;
    }

    /**
     * Makes database delete. Wraps deletion inside an transaction.
     *
     * @param database The database to delete from
     * @param table The table to delete from
     * @param whereClause The where clause to use. Specify null to delete all rows
     * @param whereArgs Arguments to use for querying. Specify null if not used.
     * @return The number of rows deleted.
     * @see SQLiteDatabase#delete(String, String, String[])
     */
    public static int delete(SQLiteDatabase database, String table, String whereClause, String[] whereArgs) {
        database.beginTransaction();
        int rowsDeleted = 0;
        try {
            // A null whereClause deletes every row in the table.
            rowsDeleted = database.delete(table, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            if (!endTransactionSafely(database)) {
                rowsDeleted = 0;
            }
        }
        return rowsDeleted;
    }

    /**
     * Enables the foreign key constraints support for the database.
     * @param db database pointer
     */
    public static void enableForeignKeyPragma(SQLiteDatabase db) {
        db.execSQL(PRAGMA_FOREIGN_KEYS);
    }

    /**
     * A failure while ending the transaction is only logged. This keeps an exception already
     * thrown in the caller's try block from being replaced; the false result lets the caller
     * report nothing written instead of a change that was not committed. A null db is skipped.
     */
    private static boolean endTransactionSafely(SQLiteDatabase db) {
        if (db == null) {
            return true;
        }
        try {
            db.endTransaction();
            return true;
        } catch (SQLiteException e) {
            Logger.e("Failed to db endTransaction.", e);
            return false;
        }
    }
}
