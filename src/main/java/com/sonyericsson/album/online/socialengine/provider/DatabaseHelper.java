/*
 * Opens the online albums database at schema version 21, built from the plugins, albums and media
 * table definitions, and routes reset and upgrade to the inherited mDbWriter. onUpgradeDb accepts
 * only databases at version 20 or later. It collects the version steps the old database still
 * lacks and runs them in a single executeUpdates call. For older versions it returns false.
 */
package com.sonyericsson.album.online.socialengine.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.SQLiteDbHelper;
import com.sonyericsson.album.provider.db.DbUpdatable;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for online albums database.
 */
/*package*/class DatabaseHelper extends SQLiteDbHelper {

    private static final String DATABASE_NAME = "online_albums.db";
    /**
     * Matches DbVersions.V_21, the newest step handled in onUpgradeDb.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Constructor.
     * @param context the context.
     */
    protected DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION,
                new Plugins(), new Albums(), new Media());
    }

    @Override
    public void onResetDb(SQLiteDatabase sqLiteDatabase) {
        mDbWriter.resetDatabase(sqLiteDatabase, true);
    }

     @Override
     public boolean onUpgradeDb(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
         if (isUpgradeable(oldVersion)) {
             Logger.i("Upgrading " + getDatabaseName() + " database from version " + oldVersion
                     + " to " + newVersion + ".");

             List<DbUpdatable> updates = new ArrayList<>();
             // From 20 to 21 the list holds DbUpdateV21; from 21 it stays empty.
             if (oldVersion < DbVersions.V_21) {
                 updates.add(new DbUpdateV21());
             }

             mDbWriter.executeUpdates(sqLiteDatabase, updates.toArray(new DbUpdatable[]{}));
             return true;
         }
         return false;
     }

     private boolean isUpgradeable(int oldVersion) {
         // The initial version 19 is below this bound, so it is rejected.
         return oldVersion >= DbVersions.V_20;
     }
}
