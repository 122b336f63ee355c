/*
 * Opens and wraps a per-project SQLite file, .content_info.db, that records a flagged state for
 * media keyed by both media ID and file path. open builds a ContentInfoOpenHelper whose
 * getDatabase checks the path, opens the file read-write, sets the journal mode, and creates or
 * migrates the schema inside one transaction. open retries once and returns null if the second
 * attempt also fails. The wrapper adds single and bulk inserts, bulk deletion by template rows,
 * and the flag helpers, and each data method first checks that the connection is still open.
 */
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
 * A small wrapper class for SQLiteDatabase.
 */
public class CinemaProjectDatabaseHelper implements AutoCloseable {

    public static final String DB_NAME = ".content_info.db";

    /**
     * Owned by this wrapper and closed by close(). After that, query and the insert and delete
     * methods throw SQLiteException, while the flag helpers do nothing or return false.
     */
    private final SQLiteDatabase mDatabase;

    /**
     * For Cinema Project content info.
     */
    public static class ContentInfo implements BaseColumns {
        public static final String TABLE = "files";
        public static final String DATA = "_data";
        public static final String FLAGGED = "flagged";
    }

    /**
     * Path-based open helper. Subclasses override the empty hooks, and getDatabase calls
     * onConfigure, then at most one of onCreate, onUpgrade or onDowngrade, then onOpen.
     */
    private abstract static class DatabaseOpenHelper {

        private final String mDatabasePath;
        private final int mVersion;

        private DatabaseOpenHelper(@NonNull String databasePath,
                @IntRange(from = 1) int version) {
            mDatabasePath = databasePath;
            mVersion = version;
        }

        public SQLiteDatabase getDatabase(boolean createIfNecessary)
                throws SQLiteException {

            File databaseFile = new File(mDatabasePath);
            // The parent directory is never created here, so it must already exist. An existing
            // path must be a regular file; for example, a directory named .content_info.db fails
            // this check.
            if (!databaseFile.getParentFile().exists() ||
                    databaseFile.exists() && !databaseFile.isFile()) {
                throw new SQLiteException("Database path is incorrect.");
            }

            SQLiteDatabase.OpenParams.Builder builder = new SQLiteDatabase.OpenParams.Builder();
            if (createIfNecessary) {
                builder.addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            // OPEN_READWRITE is always set, but CREATE_IF_NECESSARY only on request, so opening a
            // missing file with false fails instead of creating it.
            builder.addOpenFlags(SQLiteDatabase.OPEN_READWRITE);
            SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile, builder.build());
            // Any failure after opening, including the read-only check, closes the connection
            // before rethrowing, so the handle is not left open.
            try {
                if (database.isReadOnly()) {
                    throw new SQLiteException("read-only database.");
                }

                onConfigure(database);
                initializeDatabaseIfNeeded(database, mVersion);
                onOpen(database);

                return database;
            } catch (Throwable throwable) {
                database.close();
                throw throwable;
            }
        }

        /**
         * Version 0 means a fresh file and runs onCreate; a lower version runs onUpgrade and a
         * higher one onDowngrade. The hook and setVersion share one transaction, so if the hook
         * throws, the old version stays and the next open tries again. Matching versions skip all
         * of this.
         */
        private void initializeDatabaseIfNeeded(SQLiteDatabase database, int newVersion){
            int currentVersion = database.getVersion();
            if (currentVersion != newVersion) {
                database.beginTransaction();
                try {
                    if (currentVersion == 0) {
                        onCreate(database);
                    } else if (currentVersion < newVersion) {
                        onUpgrade(database, currentVersion, newVersion);
                    } else {
                        onDowngrade(database, currentVersion, newVersion);
                    }
                    database.setVersion(newVersion);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }

        void onConfigure(SQLiteDatabase db) { }

        void onCreate(SQLiteDatabase db) { }

        void onOpen(SQLiteDatabase db) { }

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

        void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }

    private static class ContentInfoOpenHelper extends DatabaseOpenHelper {

        private static final int VERSION = 1;

        private ContentInfoOpenHelper(@NonNull String cinemaDir) {
            super(new File(cinemaDir, DB_NAME).getAbsolutePath(), VERSION);
        }

        @Override
        void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);

            // Use rollback journal instead of WAL.
            Cursor cursor = db.rawQuery(" PRAGMA journal_mode=delete;", null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                } finally {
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

            // Dropping first lets onCreate succeed on a file that already has a files table but
            // still reports version 0.
            db.execSQL(
                    " DROP TABLE IF EXISTS" + " " +
                            ContentInfo.TABLE);

            // _id is the primary key and _data is UNIQUE, so a REPLACE insert that collides on
            // either column deletes the old row before writing the new one.
            db.execSQL(
                    " CREATE TABLE" + " " +
                            ContentInfo.TABLE +
                            "(" +
                            ContentInfo._ID + " " + "INTEGER" + " " + " PRIMARY KEY " + " " +
                                    "NOT NULL " + "," +
                            ContentInfo.DATA + " " + "TEXT" + " " + " UNIQUE " + " " +
                                    "NOT NULL " + "," +
                            ContentInfo.FLAGGED + " " + "INTEGER " +
                            ")");
        }
    }

    /**
     * Returns null only when both attempts throw SQLiteException; other exceptions pass through to
     * the caller. The caller owns the returned helper and closes it.
     */
    public static CinemaProjectDatabaseHelper open(String cinemaDir, boolean createIfNecessary) {
        ContentInfoOpenHelper openHelper = new ContentInfoOpenHelper(cinemaDir);

        SQLiteDatabase database;
        try {
            database = openHelper.getDatabase(createIfNecessary);
        } catch (SQLiteException e) {
            database = null;
        }

        try {
            // Retry once if the first attempt failed.
            if (database == null) {
                database = openHelper.getDatabase(createIfNecessary);
            }
        } catch (SQLiteException e) {
            return null;
        }
        return new CinemaProjectDatabaseHelper(database);
    }

    public CinemaProjectDatabaseHelper(SQLiteDatabase database) {
        mDatabase = database;
    }

    public Cursor query(String table, String[] columnNames, String selection,
            String[] selectionArgs, String orderBy) throws  SQLiteException {
        ensureNotClosed();
        return mDatabase.query(
                table, columnNames, selection, selectionArgs,
                null, null, orderBy);
    }

    /**
     * Insert the value. If the value already exists, it will be updated.
     */
    public long insertOrUpdate(String table, ContentValues values) throws SQLiteException {
        ensureNotClosed();
        return mDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int bulkInsertOrUpdate(String table, List<ContentValues> valuesList)
            throws SQLiteException {
        return bulkInsert(table, valuesList, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int bulkInsertOrIgnore(String table, List<ContentValues> valuesList)
            throws SQLiteException {
        return bulkInsert(table, valuesList, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Inserts all rows in one transaction, so an exception rolls back the whole batch. Rows whose
     * insert returns -1 are not counted, and under CONFLICT_IGNORE that includes duplicates: three
     * rows where one repeats an existing _data return 2.
     */
    private int bulkInsert(String table, List<ContentValues> valuesList, int conflictAlgorithm)
            throws SQLiteException {
        ensureNotClosed();
        int rowsInserted = 0;
        mDatabase.beginTransaction();
        try {
            for (ContentValues values : valuesList) {
                long result =
                        mDatabase.insertWithOnConflict(table, null, values, conflictAlgorithm);
                if (result != -1) {
                    rowsInserted++;
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return rowsInserted;
    }

    /**
     * Deletes every row of table that equals some template in valuesList on all the columns the
     * templates use. Returns how many rows matched, or -1 if the count query yields no row. An
     * empty list returns 0 without starting a transaction.
     */
    public int bulkDelete(String table, List<ContentValues> valuesList) throws SQLiteException {
        ensureNotClosed();
        if (valuesList.isEmpty()) {
            return 0;
        }

        mDatabase.beginTransaction();
        try {
            String tempTemplateTable = table + "_work";
            // WHERE 0 copies the columns but no rows, giving an empty work table. If a table with
            // that name already exists, the CREATE throws and the transaction rolls back.
            mDatabase.execSQL(
                    " CREATE TABLE" + " " + tempTemplateTable +" AS " +
                            " SELECT * FROM " + table + " WHERE 0");

            // Insert requested template.
            Set<String> keySet = new HashSet<>();
            // keySet collects the union of all template columns. A template that lacks one of
            // those columns holds NULL in it, which never compares equal, so that template matches
            // no row.
            for (ContentValues values : valuesList) {
                keySet.addAll(values.keySet());
                mDatabase.insertWithOnConflict(
                        tempTemplateTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            String whereClause = "";
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back the work
            // table as well.
            if (keySet.isEmpty()) {
                return 0;
            }
            // For example, templates {_data=/a} and {_data=/b} give files._data=files_work._data,
            // so rows /a and /b are counted, deleted, and 2 is returned.
            for (String column : keySet) {
                whereClause =
                        DatabaseUtils.concatenateWhere(whereClause,
                                table + "." + column + "=" + tempTemplateTable + "." + column);
            }
            String exist =
                    " EXISTS " + "(" +
                            " SELECT * FROM " + tempTemplateTable +
                            " WHERE" + " " + whereClause + ")";

            int rowsDeleted = -1;
            Cursor cursor = mDatabase.rawQuery(
                    " SELECT " +
                            " COUNT(1)" +
                            " FROM " + table +
                            " WHERE" + " " + exist, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        rowsDeleted = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            // The count is taken first because it supplies the return value, which execSQL does
            // not report. The DELETE runs only when something matched.
            if (rowsDeleted > 0) {
                mDatabase.execSQL(" DELETE FROM " + table + " WHERE " + exist);
            }
            mDatabase.execSQL(" DROP TABLE IF EXISTS " + tempTemplateTable);

            mDatabase.setTransactionSuccessful();
            return rowsDeleted;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Because the write uses REPLACE, an existing row with the same id or the same path is
     * replaced. If the id and the path sit in two different rows, both rows go and one new row
     * remains. SQLite errors are swallowed and leave the old state in place.
     */
    public void setFlagged(long id, @NonNull String path, boolean flag) {
        try {
            ContentValues values = new ContentValues();
            values.put(ContentInfo._ID, id);
            values.put(ContentInfo.DATA, path);
            values.put(ContentInfo.FLAGGED, flag);
            insertOrUpdate(ContentInfo.TABLE, values);
        } catch (SQLiteException e) {
            // Just ignore.
        }
    }

    /**
     * Reads every row matching id or path into one map keyed by both the id text and the path,
     * then prefers the path entry over the id entry. For example, rows (5, /a, 1) and (7, /b, 0)
     * with isFlagged(7, "/a") both match, and the /a entry wins, giving true. No match or any
     * SQLite error gives false.
     */
    public boolean isFlagged(long id, @NonNull String path) {
        Map<String, Boolean> flaggedMap = new HashMap<>();
        try {
            try (Cursor cursor = query(
                    ContentInfo.TABLE, null, ContentInfo._ID + "=? OR " + ContentInfo.DATA + "=?",
                    new String[] { String.valueOf(id), path }, null)) {

                if (cursor == null) {
                    return false;
                }

                int columnIndexId = cursor.getColumnIndex(ContentInfo._ID);
                int columnIndexData = cursor.getColumnIndex(ContentInfo.DATA);
                int columnIndexFlagged = cursor.getColumnIndex(ContentInfo.FLAGGED);
                while (cursor.moveToNext()) {
                    boolean flagged = cursor.getInt(columnIndexFlagged) != 0;
                    flaggedMap.put(cursor.getString(columnIndexId), flagged);
                    flaggedMap.put(cursor.getString(columnIndexData), flagged);
                }
            }
        } catch (SQLiteException e) {
            // Just ignore.
            return false;
        }

        // Reference by path if exists.
        if (flaggedMap.containsKey(path)) {
            return flaggedMap.get(path);
        }

        // Reference by media ID here.
        if (flaggedMap.containsKey(String.valueOf(id))) {
            return flaggedMap.get(String.valueOf(id));
        }

        return false;
    }

    public void delete(long id, @NonNull String path) {
        try {
            ensureNotClosed();

            // Matching is by path first; the id is used only when no row has that path.
            int deleteCount =
                    mDatabase.delete(ContentInfo.TABLE, ContentInfo.DATA + "=?", new String[] { path });
            if (deleteCount == 0) {
                mDatabase.delete(
                        ContentInfo.TABLE, ContentInfo._ID + "=?",
                        new String[] { String.valueOf(id) });
            }
        } catch (SQLiteException e) {
            // Just ignore.
        }
    }

    @Override
    public void close() {
        mDatabase.close();
    }

    /**
     * Called at the start of every data method. The flag helpers catch the SQLiteException this
     * raises.
     */
    private void ensureNotClosed() throws SQLiteException {
        if (!mDatabase.isOpen()) {
            throw new SQLiteException("Connection already closed.");
        }
    }
}
