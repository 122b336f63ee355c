/*
 * Stores the reserved download metadata table in an SQLite file. Creation, upgrade and downgrade
 * all run the same drop-and-create step, so any change of version throws away the stored rows
 * instead of migrating them. Table and column names come from the contract and column interface.
 */
package com.sonyericsson.album.common.download.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.VisibleForTesting;

import com.sonyericsson.album.common.download.provider.DownloadContract.ReservedDownloadContentInfo;

/**
 * Database helper for downloads.
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, and both of those
     * recreate the table empty.
     */
    private static final int DB_VERSION = 2;
    @VisibleForTesting
    private static final String DB_NAME = "album_downloads.db";

    /**
     * Constructor.
     *
     * @param context The calling context.
     */
    public DownloadDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createDownloadsTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }

    /**
     * The table is dropped first because upgrade and downgrade reuse this method on a database
     * that already has the table. Only enqueue_id and enqueue_identifier must be set; every other
     * column defaults to null.
     */
    private void createDownloadsTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + ReservedDownloadContentInfo.TABLE);
        database.execSQL("CREATE TABLE " + ReservedDownloadContentInfo.TABLE
                + " (" + ReservedDownloadContentInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ReservedDownloadContentInfo.ENQUEUE_ID + " INTEGER NOT NULL, "
                + ReservedDownloadContentInfo.ENQUEUE_IDENTIFIER + " TEXT NOT NULL, "
                + ReservedDownloadContentInfo.FILE_NAME + " TEXT DEFAULT NULL, "
                + ReservedDownloadContentInfo.DATE_TAKEN + " INTEGER DEFAULT NULL,"
                + ReservedDownloadContentInfo.DATE_MODIFIED + " INTEGER DEFAULT NULL,"
                + ReservedDownloadContentInfo.ROTATION + " INTEGER DEFAULT NULL, "
                + ReservedDownloadContentInfo.RATING + " INTEGER DEFAULT NULL"
                + ");");
    }
}
