package com.sonyericsson.album.dashboard.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for the dashboard DB.
 */
public class DashboardDbHelper extends SQLiteOpenHelper {
    /** The database name. */
    private static final String DATABASE_NAME = "dashboard.db";
    /** The database version. */
    private static final int DATABASE_VERSION = 6;

    /**
     * Creates the helper for the dashboard database.
     *
     * @param context Context to use to open or create the database.
     */
    public DashboardDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schemas older than 5 are dropped and rebuilt, so all their rows are lost; the version 6
        // step below then finds an empty table.
        if (oldVersion < 5) {
            dropDatabase(db);
            createDatabase(db);
        }

        // Version 5 rows keep their data; only the plugin authority prefix inside the two URI
        // columns is rewritten.
        if (oldVersion < 6) {
            // Move plugin uris to the new social engine authority.
            db.execSQL("UPDATE " + Dashboard.TABLE_DASHBOARD + " SET "
                    + Dashboard.Columns.ICON_URI
                    + " = replace("
                    + Dashboard.Columns.ICON_URI
                    + ", 'content://com.sonyericsson.socialengine/plugins', 'content://com.sonyericsson.socialengine.album/plugins')");
            db.execSQL("UPDATE " + Dashboard.TABLE_DASHBOARD + " SET "
                    + Dashboard.Columns.FILE_URI
                    + " = replace("
                    + Dashboard.Columns.FILE_URI
                    + ", 'content://com.sonyericsson.socialengine/plugins', 'content://com.sonyericsson.socialengine.album/plugins')");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade wipes every card and rebuilds the current schema.
        dropDatabase(db);
        createDatabase(db);
    }

    /**
     * Creates the database.
     *
     * @param db The database.
     */
    private void createDatabase(SQLiteDatabase db) {
        db.execSQL(Dashboard.SQL_CREATE_TABLE);
    }

    /**
     * Drops the database.
     *
     * @param db The database.
     */
    private void dropDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Dashboard.TABLE_DASHBOARD);
    }

}
