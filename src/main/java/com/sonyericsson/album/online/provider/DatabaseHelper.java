/*
 * Creates and versions the SQLite database behind the online album provider, with plugins, albums,
 * media and subscribers tables. Each table's column list is built once, when the class loads, by
 * filling MessageFormat patterns with column names and SQL type strings. onCreate builds all
 * tables and then the delete triggers in one transaction. onUpgrade and onDowngrade both drop
 * everything and rebuild it, so any version change discards every stored row.
 */
package com.sonyericsson.album.online.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.MessageFormat;

final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "online_albums.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and lowering it calls
     * onDowngrade; both wipe all data here.
     */
    private static final int DATABASE_VERSION = 11;

    private static final String DELETE_ALBUM_TRIGGER_NAME = "delete_album_trigger";

    /**
     * Removes every album whose ref_plugin equals the deleted plugin's _id. Those album deletes
     * fire the media and subscriber triggers in turn, so deleting plugin 5 clears its albums and
     * their media and subscribers.
     */
    private static final String DELETE_ALBUM_TRIGGER = "CREATE TRIGGER delete_album_trigger"
            + " AFTER DELETE ON plugins" + " FOR EACH ROW" + " BEGIN"
            + " DELETE FROM albums WHERE ref_plugin= old._id;" + " END;";

    private static final String DELETE_MEDIA_TRIGGER_NAME = "delete_media_trigger";

    private static final String DELETE_MEDIA_TRIGGER = "CREATE TRIGGER delete_media_trigger"
            + " AFTER DELETE ON albums"
            + " BEGIN"
            + " DELETE FROM media WHERE ref_album= old._id;" + " END;";

    private static final String DELETE_SUBSCRIBERS_TRIGGER_NAME = "delete_subscribers_trigger";

    private static final String DELETE_SUBSCRIBERS_TRIGGER = "CREATE TRIGGER"
            + " delete_subscribers_trigger" + " AFTER DELETE ON albums" + " BEGIN"
            + " DELETE FROM subscribers WHERE ref_album= old._id;" + " END;";

    /**
     * Type fragments placed after each column name; with the NOT NULL variants, an insert that
     * leaves the column out fails.
     */
    private static final String TYPE_TEXT = "TEXT";

    private static final String TYPE_TEXT_NOT_NULL = "TEXT NOT NULL";

    private static final String TYPE_INTEGER = "INTEGER";

    private static final String TYPE_INTEGER_NOT_NULL = "INTEGER NOT NULL";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the _id values of deleted rows, which the ref_
     * columns of other tables point at.
     */
    private static final String TYPE_PRIMARY_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";

    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";

    /**
     * Each pair of arguments becomes "name TYPE": for example, {0} {1} with _ID and
     * TYPE_PRIMARY_KEY gives "_id INTEGER PRIMARY KEY AUTOINCREMENT". All arguments are Strings,
     * so they are inserted verbatim. The 48 placeholders must match the 24 pairs: a placeholder
     * with no argument stays as literal {n} text in the SQL, and MessageFormat reads a single
     * quote in the pattern as quoting.
     */
    private static final String SQL_PLUGINS = MessageFormat.format("{0} {1}, {2} {3}, {4} {5},"
            + " {6} {7}, {8} {9}, {10} {11}, {12} {13}, {14} {15}, {16} {17}, {18} {19}, {20} {21},"
            + " {22} {23}, {24} {25}, {26} {27}, {28} {29}, {30} {31}, {32} {33}, {34} {35}, {36} {37}, "
            + "{38} {39}, {40} {41}, {42} {43}, {44} {45}, {46} {47}",
                Plugins.Columns._ID, TYPE_PRIMARY_KEY, Plugins.Columns.ONLINE_ID, TYPE_TEXT_NOT_NULL,
                Plugins.Columns.NAME, TYPE_TEXT_NOT_NULL,
                Plugins.Columns.SUPPORTS_COMMENTS, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.SUPPORTS_LIKES, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.SUPPORTS_DELETE, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.SUPPORTS_ADD_TO_ALBUM, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.SUPPORTS_SUBSCRIBERS, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.SYNC_TIME, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.ALBUMS_ETAG, TYPE_TEXT,
                Plugins.Columns.CONTACTS_SHARED_ALBUMS_ETAG, TYPE_TEXT,
                Plugins.Columns.ME_PHOTOS_ETAG, TYPE_TEXT,
                Plugins.Columns.ME_VIDEOS_ETAG, TYPE_TEXT,
                Plugins.Columns.CONTACTS_RECENT_PHOTOS_ETAG, TYPE_TEXT,
                Plugins.Columns.CONTACTS_RECENT_VIDEOS_ETAG, TYPE_TEXT,
                Plugins.Columns.LIBRARY_PHOTOS_ETAG, TYPE_TEXT,
                Plugins.Columns.LIBRARY_VIDEOS_ETAG, TYPE_TEXT,
                Plugins.Columns.SUPPORTS_ACCOUNT_DETAILS, TYPE_INTEGER_NOT_NULL,
                Plugins.Columns.USER_FIRST_NAME, TYPE_TEXT,
                Plugins.Columns.USER_LAST_NAME, TYPE_TEXT,
                Plugins.Columns.USER_THUMB, TYPE_TEXT,
                Plugins.Columns.USER_ID, TYPE_TEXT,
                Plugins.Columns.USER_USED_SPACE, TYPE_INTEGER,
                Plugins.Columns.USER_MAX_SPACE, TYPE_INTEGER);

    /**
     * Album columns are written as literal names here. ref_plugin holds the owning plugin's _id
     * and is the column DELETE_ALBUM_TRIGGER matches on.
     */
    private static final String SQL_ALBUMS = MessageFormat.format("{0} {1}, {2} {3}, {4} {5},"
            + " {6} {7}," + " {8} {9}, {10} {11}, {12} {13}, {14} {15}, {16} {17}, {18} {19}",
                "_id", TYPE_PRIMARY_KEY,
                "ref_plugin", TYPE_INTEGER_NOT_NULL,
                "online_id", TYPE_TEXT_NOT_NULL,
                "title", TYPE_TEXT_NOT_NULL,
                "date_updated", TYPE_INTEGER_NOT_NULL,
                "type", TYPE_INTEGER_NOT_NULL,
                "photos_etag", TYPE_TEXT,
                "videos_etag", TYPE_TEXT,
                "sync_time", TYPE_INTEGER_NOT_NULL,
                "owner_name", TYPE_TEXT);

    /**
     * Media rows point at their album through ref_album, and every column except _id is NOT NULL,
     * so inserts must supply all of them.
     */
    private static final String SQL_MEDIA = MessageFormat.format("{0} {1}, {2} {3}, {4} {5},"
            + " {6} {7}, {8} {9}," + " {10} {11}, {12} {13}, {14} {15}, {16} {17}, {18} {19},"
            + " {20} {21}, {22} {23}, {24} {25}, {26} {27}, {28} {29}, {30} {31}",
                Media.Columns._ID, TYPE_PRIMARY_KEY,
                Media.Columns.REF_ALBUM, TYPE_INTEGER_NOT_NULL,
                Media.Columns.ONLINE_ID, TYPE_TEXT_NOT_NULL,
                Media.Columns.TITLE, TYPE_TEXT_NOT_NULL,
                Media.Columns.IMAGE_URL, TYPE_TEXT_NOT_NULL,
                Media.Columns.THUMB_URL, TYPE_TEXT_NOT_NULL,
                Media.Columns.VIDEOS_CONTENT_URL, TYPE_TEXT_NOT_NULL,
                Media.Columns.WIDTH, TYPE_INTEGER_NOT_NULL,
                Media.Columns.HEIGHT, TYPE_INTEGER_NOT_NULL,
                Media.Columns.MIME_TYPE, TYPE_TEXT_NOT_NULL,
                Media.Columns.DATE_CREATED, TYPE_INTEGER_NOT_NULL,
                Media.Columns.DATE_UPDATED, TYPE_INTEGER_NOT_NULL,
                Media.Columns.ROTATION, TYPE_INTEGER_NOT_NULL,
                Media.Columns.OWNER_NAME, TYPE_TEXT_NOT_NULL,
                Media.Columns.OWNER_THUMB, TYPE_TEXT_NOT_NULL,
                Media.Columns.SYNC_TIME, TYPE_INTEGER_NOT_NULL);

    /**
     * Subscriber rows also point at their album through ref_album; name and thumb may be null.
     */
    private static final String SQL_SUBSCRIBERS = MessageFormat.format("{0} {1}, {2} {3},"
            + " {4} {5}, {6} {7}, {8} {9}, {10} {11}",
                Subscribers.Columns._ID, TYPE_PRIMARY_KEY,
                Subscribers.Columns.REF_ALBUM, TYPE_INTEGER_NOT_NULL,
                Subscribers.Columns.ONLINE_ID, TYPE_TEXT_NOT_NULL,
                Subscribers.Columns.NAME, TYPE_TEXT,
                Subscribers.Columns.THUMB, TYPE_TEXT,
                Subscribers.Columns.SYNC_TIME, TYPE_INTEGER_NOT_NULL);

    public DatabaseHelper(Context context) {
        // No CursorFactory is given, so default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back, so a half-built schema is not kept.
        database.beginTransaction();
        try {
            createAllTables(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.beginTransaction();
        try {
            // Dropping must come before creating, because createAllTables creates triggers without
            // IF NOT EXISTS. oldVersion and newVersion are ignored, so every upgrade loses all
            // rows.
            dropAllTables(database);
            createAllTables(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same wipe and rebuild as onUpgrade; this override replaces SQLiteOpenHelper's default
        // behaviour, which throws on a version decrease.
        db.beginTransaction();
        try {
            dropAllTables(db);
            createAllTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates all of the database tables.
     *
     * @param database The database to create on.
     */
    private void createAllTables(SQLiteDatabase database) {
        String createPluginsTable = "CREATE TABLE IF NOT EXISTS " + Plugins.TABLE_NAME + " ("
                + SQL_PLUGINS + ")";
        String createAlbumsTable = "CREATE TABLE IF NOT EXISTS " + "albums" + " ("
                + SQL_ALBUMS + ")";
        String createMediaTable = "CREATE TABLE IF NOT EXISTS " + Media.TABLE_NAME + " ("
                + SQL_MEDIA + ")";
        String createSubscribersTable = "CREATE TABLE IF NOT EXISTS " + Subscribers.TABLE_NAME
                + " (" + SQL_SUBSCRIBERS + ")";

        // Tables must come first, because SQLite requires the table in a trigger's ON clause to
        // exist when the trigger is created.
        database.execSQL(createPluginsTable);
        database.execSQL(createAlbumsTable);
        database.execSQL(createMediaTable);
        database.execSQL(createSubscribersTable);
        // These statements lack IF NOT EXISTS, so they only succeed on a database without these
        // triggers, as on first creation or after dropAllTables.
        database.execSQL(DELETE_ALBUM_TRIGGER);
        database.execSQL(DELETE_MEDIA_TRIGGER);
        database.execSQL(DELETE_SUBSCRIBERS_TRIGGER);
    }

    /**
     * Drops all of the tables and triggers in the database.
     *
     * @param database The database to drop from.
     */
    private void dropAllTables(SQLiteDatabase database) {
        // Dropping plugins and albums also drops the triggers defined on them, so the DROP TRIGGER
        // statements below find nothing to remove; IF EXISTS keeps them from failing.
        database.execSQL(SQL_DROP_TABLE + Plugins.TABLE_NAME);
        database.execSQL(SQL_DROP_TABLE + "albums");
        database.execSQL(SQL_DROP_TABLE + Media.TABLE_NAME);
        database.execSQL(SQL_DROP_TABLE + Subscribers.TABLE_NAME);
        database.execSQL("DROP TRIGGER IF EXISTS " + DELETE_ALBUM_TRIGGER_NAME);
        database.execSQL("DROP TRIGGER IF EXISTS " + DELETE_MEDIA_TRIGGER_NAME);
        database.execSQL(
                "DROP TRIGGER IF EXISTS " + DELETE_SUBSCRIBERS_TRIGGER_NAME);
    }
}
