/*
 * Creates and versions the SQLite file that holds the transactions and downloads tables, and hands
 * out one helper object per process. SQLiteOpenHelper calls onCreate when the file is first
 * opened, and that builds both tables. A downgrade rebuilds the tables from scratch, while an
 * upgrade leaves them unchanged.
 */
package com.sonyericsson.album.amazon.download.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AmazonDownloadDatabaseHelper extends SQLiteOpenHelper {

    private static AmazonDownloadDatabaseHelper sInstance;

    private static final String DATABASE_NAME = "amazon_downloads.db";

    private static final int DATABASE_VERSION = 1;

    private AmazonDownloadDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void createDownloadsTable(SQLiteDatabase db) {
        // Dropping the table first lets this also run on a database that already has it, as
        // onDowngrade does, at the cost of every stored row.
        db.execSQL("DROP TABLE IF EXISTS " + AmazonDownloadProvider.Tables.DOWNLOADS);

        // Column names and defaults mirror AmazonDownloadContract.DownloadsColumns; -1 matches
        // DOWNLOAD_STATUS_UNKNOWN and an unset file size.
        String sql = "CREATE TABLE " + AmazonDownloadProvider.Tables.DOWNLOADS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "transaction_id INTEGER NOT NULL,"
                + "node_id TEXT NOT NULL,"
                + "download_status INTEGER DEFAULT -1,"
                + "file_size INTEGER DEFAULT -1"
                + ");";

        db.execSQL(sql);
    }

    private void createTransactionsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + AmazonDownloadProvider.Tables.TRANSACTIONS);

        String sql = "CREATE TABLE " + AmazonDownloadProvider.Tables.TRANSACTIONS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "status INTEGER DEFAULT -1"
                + ");";

        db.execSQL(sql);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the context from the
     * first call is kept and later ones are ignored.
     */
    public static synchronized AmazonDownloadDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AmazonDownloadDatabaseHelper(context);
        }

        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTransactionsTable(db);
        createDownloadsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema changes so far.
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped and recreated, so every download and transaction row is lost.
        onCreate(db);
    }
}
