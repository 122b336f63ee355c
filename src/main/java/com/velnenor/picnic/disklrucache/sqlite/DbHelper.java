package com.velnenor.picnic.disklrucache.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;
import com.velnenor.picnic.disklrucache.sqlite.db.Trigger;

/**
 * Helper to handles creation and upgrades of the SQLite database.
 */
class DbHelper extends SQLiteOpenHelper {

    /**
     * @param context The Android context.
     * @param name The name of the database.
     * @param cursorFactory
     * @param version The version number of the database.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    /**
     * Configure the database after the file has been opened.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        configure(db);
    }

    /**
     * Create the database tables.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure here is logged and rethrown, so the database is not recorded as created.
        try {
            createTables(db);
        } catch (SQLException e) {
            Log.d("PICNIC", "Creating tables: ", e);
            throw e;
        }
    }

    /**
     * Upgrade the database. Upgrading is not supported, so this does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Configures the database. This could be tuning options such as foreign keys and other SQLite options.
     *
     * @param db The database.
     */
    static void configure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off by default on each connection, so the cascading rules
        // depend on this running at every open.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Create the tables and the triggers that remove dependent rows on delete.
     *
     * @param db The database.
     */
    static void createTables(SQLiteDatabase db) throws SQLException {
        // SQLite allows foreign keys to tables created later, so table order is free. The triggers
        // need all tables to exist first.
        DbThumbnailRecord.createTable(db);
        DbImageRecord.createTable(db);
        DbThumbnailMetadata.createTable(db);
        DbCachedImageDataRecord.createTable(db);
        DbCachedImageMetadata.createTable(db);

        // After a thumbnail or cached data row is deleted, its image record is removed once
        // nothing refers to it.
        db.execSQL(
                createImageRefTrigger("thumb_ref",
                        DbThumbnailRecord.TABLE_NAME,
                        DbThumbnailRecord.COL_IMAGERECORD).prepare());

        db.execSQL(
                createImageRefTrigger("cachedImageData_ref",
                        DbCachedImageDataRecord.TABLE_NAME,
                        DbCachedImageDataRecord.COL_IMAGERECORD).prepare());

        // Deleting a thumbnail also deletes its ThumbnailMetadata rows, matched by thumbnail id.
        Trigger trigger = StatementBuilder.createTrigger("thumbMetadata_ref");
        trigger.after().delete().on(DbThumbnailRecord.TABLE_NAME);
        trigger.begin().delete()
            .from("ThumbnailMetadata");
            trigger.where().col("thumbId")
            .eq().oldCol(DbThumbnailRecord.COL_ID);

        db.execSQL(trigger.prepare());

        // Deleting a cached data row also deletes its custom metadata, matched by the row id.
        trigger = StatementBuilder.createTrigger("imgMetadata_ref");
        trigger.after().delete().on(DbCachedImageDataRecord.TABLE_NAME);
        trigger.begin().delete()
            .from(DbCachedImageMetadata.TABLE_NAME);
        trigger.where().col(DbCachedImageMetadata.COL_CACHEDIMAGEID)
            .eq().oldCol(DbCachedImageDataRecord.COL_ID);

        db.execSQL(trigger.prepare());
    }

    /**
     * Creates a trigger after a delete from table has been performed.
     * <p />
     * A trigger is a stored database operation that is executed when a delete on the specified table is executed. The
     * trigger takes all keys from the specified column in the table and see if they exist in either a thumbnail row or
     * cache row, if not it deletes the key.
     * <p />
     * The trigger enables cleaning up unused ImageRecords when a CachedImageDataRecord or ThumbnailRecord entries are
     * removed.
     *
     * @param triggerName
     *            The identifier.
     * @param tableName
     *            The table but the deletes to be observed.
     * @param columnName
     *            The observed column to get the item key.
     * @return A complete statement.
     */
    private static Trigger createImageRefTrigger(String triggerName, String tableName, String columnName) {
        // For example, deleting the last data row for key k removes ImageRecord k only if no
        // thumbnail row and no other data row still holds k.
        Trigger trigger = StatementBuilder.createTrigger(triggerName);
        trigger.after().delete().on(tableName);
        trigger.begin().delete()
                .from("ImageRecord");
        trigger.where().col("key").eq().oldCol(columnName);
        // These NOT IN subqueries keep the image record while either table still references its
        // key.
        trigger.and();
        trigger.col("key");
        trigger.raw("NOT IN (");
        trigger.select().col(DbThumbnailRecord.COL_IMAGERECORD).from(DbThumbnailRecord.TABLE_NAME);
        trigger.where().col(DbThumbnailRecord.COL_IMAGERECORD).eq().col("key");
        trigger.raw(")");
        trigger.and();
        trigger.col("key");
        trigger.raw("NOT IN (");
        trigger.select().col(DbCachedImageDataRecord.COL_IMAGERECORD).from(DbCachedImageDataRecord.TABLE_NAME);
        trigger.where().col(DbCachedImageDataRecord.COL_IMAGERECORD).eq().col("key");
        trigger.raw(")");
        return trigger;
    }
}
