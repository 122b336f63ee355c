/*
 * Creates and versions the SQLite file behind the download provider, which holds a transactions
 * table and a downloads table. getInstance hands out one shared instance. SQLiteOpenHelper calls
 * onCreate on a fresh file, onUpgrade when the stored version is lower than DATABASE_VERSION, and
 * onDowngrade when it is higher.
 */
package com.sonyericsson.album.online.downloader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the database and upgrades it when necessary.
 */
public class AlbumDownloadDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs; version 2 added the retry_count column. A
     * schema change therefore needs both a higher number and a matching step in onUpgrade.
     */
    static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "downloads.db";
    private static AlbumDownloadDatabaseHelper sInstance = null;

    /**
     * Get a reference to the singleton instance of this class.
     *
     * @param context Any context; used to open the database.
     * @return The singleton instance of this class
     */
    public synchronized static AlbumDownloadDatabaseHelper getInstance(Context context) {

        // Synchronized so that two concurrent first calls cannot create two helpers on the same
        // file; the helper is built with the context of the first call.
        if (sInstance == null) {
            sInstance = new AlbumDownloadDatabaseHelper(context);
        }
        return sInstance;
    }

    private AlbumDownloadDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each create step drops its table first, which lets onDowngrade reuse this path to
        // rebuild from scratch.
        createTransactionsTable(db);
        createDownloadsTable(db);
    }

    private void createTransactionsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + AlbumDownloadProvider.Tables.TRANSACTIONS);
        db.execSQL("CREATE TABLE " + AlbumDownloadProvider.Tables.TRANSACTIONS
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "status INTEGER DEFAULT -1,"
                + "destination_path TEXT NOT NULL"
                + ");");
    }

    private void createDownloadsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + AlbumDownloadProvider.Tables.DOWNLOADS);
        // The DEFAULT -1 columns match the -1 sentinels in DownloadRecord, so fields that a record
        // leaves out of its values read back as unset. retry_count here must stay in step with
        // addRetryCountColumn, so that fresh and upgraded databases have the same schema.
        String sql = "CREATE TABLE " + AlbumDownloadProvider.Tables.DOWNLOADS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "transaction_id INTEGER NOT NULL,"
                + "download_id INTEGER DEFAULT -1,"
                + "download_uri TEXT NOT NULL,"
                + " title TEXT,"
                + "mime_type TEXT NOT NULL,"
                + "file_name TEXT NOT NULL,"
                + "description TEXT,"
                + "orientation INTEGER DEFAULT -1,"
                + "rating INTEGER DEFAULT -1,"
                + "date_taken INTEGER DEFAULT -1,"
                + "file_hash TEXT,"
                + "file_size INTEGER DEFAULT -1,"
                + "download_status INTEGER DEFAULT -1,"
                + "transfer_status INTEGER DEFAULT -1,"
                + "retry_count INTEGER NOT NULL DEFAULT 0"
                + ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is guarded by the old version, so an install can pass several versions in one
        // call. For example, going from oldVersion 1 to newVersion 2 adds retry_count; an install
        // already at 2 never gets here.
        if (oldVersion < 2) {
            addRetryCountColumn(db);
        }
    }

    private void addRetryCountColumn(SQLiteDatabase db) {
        // SQLite accepts NOT NULL in ADD COLUMN only when a non-null default is given; existing
        // rows take 0.
        String sql = "ALTER TABLE " + AlbumDownloadProvider.Tables.DOWNLOADS
                + " ADD retry_count INTEGER NOT NULL DEFAULT 0";
        db.execSQL(sql);
    }

    /**
     * A downgrade discards every stored transaction and download, because onCreate drops both
     * tables before recreating them.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreate the tables from scratch.
        onCreate(db);
    }

}
