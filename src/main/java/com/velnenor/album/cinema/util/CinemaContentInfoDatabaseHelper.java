package com.velnenor.album.cinema.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to accesing the content info database.
 */
public class CinemaContentInfoDatabaseHelper implements AutoCloseable {

    /**
     * Contract class for ContentInfo descriptor.
     */
    public static class ContentInfo implements BaseColumns {
        /** DB table name. */
        public static final String TABLE = "files";
        /** File path column. */
        public static final String DATA = "_data";
        /** Is flagged column. */
        public static final String FLAGGED = "flagged";
    }

    /**
     * Opens DB_NAME inside the given directory, for example "<dir>/.content_info.db"; VERSION 1
     * means only onCreate does work.
     */
    private static class ContentInfoOpenHelper extends DatabaseOpenHelper {

        private static final int VERSION = 1;

        private ContentInfoOpenHelper(@NonNull String directoryPath) {
            super(new File(directoryPath, CinemaContentInfoDatabaseHelper.DB_NAME).getAbsolutePath(), VERSION);
        }

        @Override
        void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            String pragmaLockSql = " PRAGMA journal_mode=delete;";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(pragmaLockSql, null);
                cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            super.onCreate(db);
            createFilesTable(db);
        }

        private void createFilesTable(SQLiteDatabase db) {
            // Dropping first lets onCreate succeed even when a file with user_version 0 already
            // holds a files table.
            String dropTableSql = " DROP TABLE IF EXISTS " + CinemaContentInfoDatabaseHelper.ContentInfo.TABLE;
            db.execSQL(dropTableSql);
            // id, _data, flagged
            String createTableSql =
                    " CREATE TABLE " + CinemaContentInfoDatabaseHelper.ContentInfo.TABLE
                            + "("
                            + CinemaContentInfoDatabaseHelper.ContentInfo._ID + " INTEGER  PRIMARY KEY  NOT NULL "
                            + ","
                            + CinemaContentInfoDatabaseHelper.ContentInfo.DATA + " TEXT  UNIQUE  NOT NULL "
                            + ","
                            + CinemaContentInfoDatabaseHelper.ContentInfo.FLAGGED + " INTEGER "
                            + ")";
            db.execSQL(createTableSql);
        }
    }

    /**
     * DB file name.
     */
    public static final String DB_NAME = ".content_info.db";

    private final SQLiteDatabase mDatabase;

    /**
     * Associates the database helper to DB.
     *
     * @param path the directory of the content info database.
     */
    public static CinemaContentInfoDatabaseHelper open(String path) {
        // open in Readable & Writable mode.
        ContentInfoOpenHelper dbHelper = new ContentInfoOpenHelper(path);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getDatabase();
        } catch (SQLiteException e) {
            // ignored.
        }
        // Retry once if the first attempt failed.
        if (db == null) {
            try {
                db = dbHelper.getDatabase();
            } catch (SQLiteException e) {
                return null;
            }
        }
        return new CinemaContentInfoDatabaseHelper(db);
    }

    /**
     * The helper takes ownership of the database and closes it in close().
     */
    public CinemaContentInfoDatabaseHelper(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Query content info database.
     * See {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String, String)} for more details.
     */
    public Cursor query(String table, String[] columns, String whereClause,
            String[] selectionArgs, String orderBy)
            throws SQLiteException {
        ensureNotClosed();
        return mDatabase.query(table, columns, whereClause, selectionArgs, null, null, orderBy);
    }

    /**
     * Insert a row to content info database. A row is updated if there is the same primary key.
     * See {@link SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)} for more details.
     */
    public long insertOrUpdate(String table, ContentValues values)
            throws SQLiteException {
        ensureNotClosed();
        // With CONFLICT_REPLACE a clash on _ID or _data deletes the old rows first. Returns the
        // new row id, or -1 on failure.
        return mDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert rows to the content info database. A row is updated if there is the same primary key.
     *
     * @param table  the table name.
     * @param values the row data values.
     * @return the number of rows inserted in the database.
     */
    public int bulkInsertOrUpdate(String table, List<ContentValues> values)
            throws SQLiteException {
        return bulkInsert(table, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert rows to the content info database. A row is ignored if there is the same primary key.
     *
     * @param table  the table name.
     * @param values the row data values.
     * @return the number of rows inserted in the database.
     */
    public int bulkInsertOrIgnore(String table, List<ContentValues> values)
            throws SQLiteException {
        return bulkInsert(table, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * All inserts share one transaction, so an exception commits none of them. Inserts returning
     * -1, including ignored conflicts, are not counted.
     */
    private int bulkInsert(String table,
            List<ContentValues> values, int conflictAlgorithm)
            throws SQLiteException {
        ensureNotClosed();
        // insertions are atomic.
        mDatabase.beginTransaction();
        int insertions = 0;
        try {
            for (ContentValues value : values) {
                long id = mDatabase.insertWithOnConflict(table, null, value, conflictAlgorithm);
                if (id != -1) {
                    insertions++;
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return insertions;
    }

    /**
     * Allows to delete rows of a table that matches on n columns.
     *
     * @param table      the table name.
     * @param rowsToKill an array of rows to kill.
     *                   Each {@link ContentValues} will contain a set of restrictions related to the SQL WHERE,
     *                   having the properties:
     *                   <ol>
     *                   <li>Key, the name of a column</li>
     *                   <li>Value, the value that should match the column</li>
     *                   </ol>
     * @return the number of rows deleted or -1 in case of failure.
     */
    public int bulkDelete(String table, List<ContentValues> rowsToKill)
            throws SQLiteException {
        ensureNotClosed();
        // An empty list returns 0 without opening a transaction.
        if (rowsToKill.isEmpty()) {
            // In case the rowsToKill are not specified then none row could be deleted.
            return 0;
        }
        mDatabase.beginTransaction();
        try {
            int deletions = -1;
            // WHERE 0 copies the column names but no rows or constraints. A leftover table of this
            // name makes CREATE fail and throw.
            String workTableName = table + "_work";
            String dropTableSql = " CREATE TABLE " + workTableName
                    + " AS "
                    + " SELECT * FROM " + table + " WHERE 0";
            mDatabase.execSQL(dropTableSql);

            // Collect the columns to match on while filling the work table.
            Set<String> columns = new HashSet<>();
            for (ContentValues values : rowsToKill) {
                columns.addAll(values.keySet());
                // Columns absent from an entry become NULL in its work row. NULL never satisfies
                // "=", so entries with differing key sets match no rows.
                mDatabase.insertWithOnConflict(workTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            // Returning here skips setTransactionSuccessful, so the work table creation is rolled
            // back.
            if (columns.isEmpty()) {
                return 0;
            }
            String whereClause = "";
            for (String column : columns) {
                String columnWhereClause = table + "." + column
                        + "=" + workTableName + "." + column;
                whereClause = DatabaseUtils.concatenateWhere(whereClause, columnWhereClause);
            }
            String existWhereClause = " EXISTS ("
                    + " SELECT * FROM " + workTableName
                    + " WHERE " + whereClause
                    + ")";
            // Counting first gives the return value, since the DELETE issued through execSQL
            // reports no count.
            String query = " SELECT "
                    + " COUNT (1)"
                    + " FROM " + table
                    + " WHERE " + existWhereClause;
            try (Cursor cursor = mDatabase.rawQuery(query, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    deletions = cursor.getInt(0);
                }
            }
            // deletions stays -1 if the count query returned no row.
            if (deletions > 0) {
                String killRowSql = " DELETE FROM " + table
                        + " WHERE " + existWhereClause;
                mDatabase.execSQL(killRowSql);
            }
            // Dropped inside the same transaction, so the work table never outlives this call.
            String dropWorkTableSql = " DROP TABLE IF EXISTS " + workTableName;
            mDatabase.execSQL(dropWorkTableSql);
            mDatabase.setTransactionSuccessful();
            return deletions;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Set is flagged
     *
     * @param id        the media id of file.
     * @param path      the path of this file.
     * @param isFlagged true if the file is flagged.
     */
    public void setFlagged(long id, @NonNull String path, boolean isFlagged) {
        // Replaces any row sharing this id or this path. For example, id 5 at "/a" and then id 5
        // at "/b" leaves a single row; errors are swallowed.
        try {
            ContentValues values = new ContentValues();
            values.put(ContentInfo._ID, id);
            values.put(ContentInfo.DATA, path);
            values.put(ContentInfo.FLAGGED, isFlagged);
            insertOrUpdate(ContentInfo.TABLE, values);
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * Get is flagged or not.
     *
     * @param id   the id use to query database.
     * @param path the path use to query database.
     * @return true if database has this file and flagged = 1 otherwise return false.
     */
    public boolean isFlagged(long id, @NonNull String path) {
        try {
            Map<String, Boolean> flags = new HashMap<>();
            // Matches by id or by path, so up to two different rows can come back.
            String selection = ContentInfo._ID + "=? OR " + ContentInfo.DATA + "=?";
            String[] selectionArgs = {String.valueOf(id), path};
            try (Cursor cursor = query(ContentInfo.TABLE, null, selection, selectionArgs, null)) {
                if (cursor == null) {
                    return false;
                }
                int colIndexId = cursor.getColumnIndex(ContentInfo._ID);
                int colIndexData = cursor.getColumnIndex(ContentInfo.DATA);
                int colIndexFlagged = cursor.getColumnIndex(ContentInfo.FLAGGED);
                while (cursor.moveToNext()) {
                    // A NULL flagged value reads as 0, that is not flagged.
                    boolean flagged = cursor.getInt(colIndexFlagged) != 0;
                    flags.put(cursor.getString(colIndexId), flagged);
                    flags.put(cursor.getString(colIndexData), flagged);
                }
            }
            // Ids and paths share one map keyed by string; a path match wins over an id match.
            if (flags.containsKey(path)) {
                return flags.get(path);
            } else if (flags.containsKey(String.valueOf(id))) {
                return flags.get(String.valueOf(id));
            }
            return false;
        } catch (SQLiteException ignored) {
            // ignore query failed.
        }
        return false;
    }

    /**
     * Delete a file from database.
     *
     * @param id   file id.
     * @param path file path.
     */
    public void delete(long id, @NonNull String path) {
        try {
            ensureNotClosed();
            // The id is used only when no row has this path.
            int deleted = mDatabase.delete(ContentInfo.TABLE, ContentInfo.DATA + "=?", new String[]{path});
            if (deleted == 0) {
                mDatabase.delete(ContentInfo.TABLE, ContentInfo._ID + "=?", new String[]{String.valueOf(id)});
            }
        } catch (SQLiteException ignored) {
            // ignore delete failed.
        }
    }

    @Override
    public void close() {
        mDatabase.close();
    }

    /**
     * After close() every operation throws; setFlagged, isFlagged and delete swallow that
     * exception.
     */
    private void ensureNotClosed()
            throws SQLiteException {
        if (!mDatabase.isOpen()) {
            throw new SQLiteException("Connection already closed.");
        }
    }

    private static abstract class DatabaseOpenHelper {

        private final String mDatabasePath;
        private final int mVersion;

        private DatabaseOpenHelper(@NonNull String databasePath, @IntRange(from = 1) int version) {
            mDatabasePath = databasePath;
            mVersion = version;
        }

        /**
         * Called when the database connected and has fully opened.
         */
        void onOpen(SQLiteDatabase db) {
        }

        /**
         * Called when the database is created for the first time.
         */
        void onCreate(SQLiteDatabase db) {
        }

        /**
         * Called when the database needs to be upgraded.
         */
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Called when the database needs to be downgraded.
         */
        void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Called when the database connection is being configured.
         */
        void onConfigure(SQLiteDatabase db) {
        }

        /**
         * Returns SQLiteDatabase instance
         * Opens the database in writable mode, creating it if necessary.
         * The database first time access needs to be created and update it version.
         * If the database is read only, or opening it fails, the database is closed and an exception is thrown.
         *
         * @return a SQLiteDatabase instance.
         * @throws SQLiteException if the database cannot be opened
         */
        public SQLiteDatabase getDatabase()
                throws SQLiteException {
            File databaseFile = new File(mDatabasePath);
            // A directory at the database path fails here instead of inside SQLite.
            if (databaseFile.exists() && !databaseFile.isFile()) {
                throw new SQLiteException("Database path is incorrect.");
            }
            SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile,
                    new SQLiteDatabase.OpenParams.Builder()
                            .addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
                            .addOpenFlags(SQLiteDatabase.OPEN_READWRITE)
                            .build());
            try {
                if (database.isReadOnly()) {
                    // The database was opened in read only mode, not write.
                    throw new SQLiteException("read-only database.");
                }
                onConfigure(database);
                initializeDatabaseIfNeeded(database, mVersion);
                onOpen(database);
                return database;
            } catch (Throwable e) {
                database.close();
                throw e;
            }
        }

        /**
         * The version lives in user_version, where 0 means a fresh file. It is set in the same
         * transaction, so a failed onCreate leaves it at 0 and runs again on the next open.
         */
        private void initializeDatabaseIfNeeded(SQLiteDatabase database, int version) {
            int currentVersion = database.getVersion();
            if (currentVersion != version) {
                database.beginTransaction();
                try {
                    if (currentVersion == 0) {
                        onCreate(database);
                    } else if (currentVersion < version) {
                        onUpgrade(database, currentVersion, version);
                    } else {
                        onDowngrade(database, currentVersion, version);
                    }
                    database.setVersion(version);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }
    }
}
