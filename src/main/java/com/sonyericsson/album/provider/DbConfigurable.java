package com.sonyericsson.album.provider;

import android.database.sqlite.SQLiteDatabase;

/**
 * Represents a configuration for a database.
 */
public interface DbConfigurable {
    /**
     * Called when the database needs to be created.
     *
     * @param db the database to configure
     */
    void onCreateDb(SQLiteDatabase db);

    /**
     * Asking to reset the database. The inheriting class should call
     * {@linkplain #onClearDb(android.database.sqlite.SQLiteDatabase)} and then
     * {@linkplain #onCreateDb(android.database.sqlite.SQLiteDatabase)}.
     *
     * @param db the database to reset
     */
    void onResetDb(SQLiteDatabase db);

    /**
     * Asking the one to remove all data from the database.
     *
     * @param db the database to clear
     * @return number of rows affected.
     */
    int onClearDb(SQLiteDatabase db);

    /**
     * Update a database as if its version was oldVersion to newVersion.
     *
     * @param db the db to be updated
     * @param oldVersion the latest known version of the database
     * @param newVersion the new current version of the database
     * @return if operation processed or not.
     */
    boolean onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Downgrades a database as if its version was newVersion (lower)
     * to oldVersion (higher).
     *
     * @param db the db to be updated
     * @param oldVersion the latest known version of the database
     * @param newVersion the new current version of the database
     * @return if operation processed or not.
     */
    boolean onDowngradeDb(SQLiteDatabase db, int oldVersion, int newVersion);
}
