/*
 * Opens play_memories.db at version 300, the value of DbVersions.V_4, with twelve table creators,
 * and plans upgrades as an ordered list of steps. A database at V_2 or later gets DbUpdateV3 if it
 * is older than V_3 and DbUpdateV4 if it is older than V_4, in that order. All queued steps are
 * handed to mDbWriter in one call. onUpgradeDb returns false for databases older than V_2 and for
 * any upgrade that throws SQLiteException.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.SQLiteDbHelper;
import com.sonyericsson.album.provider.db.DbUpdatable;

import java.util.ArrayList;
import java.util.List;

class DbHelper extends SQLiteDbHelper {

    /**
     * Must equal the newest DbVersions constant. Raising it without adding a matching update step
     * in onUpgradeDb leaves the new schema unapplied on upgraded databases.
     */
    private static final int DATABASE_VERSION = 300;
    private static final String DATABASE_NAME = "play_memories.db";

    protected DbHelper(Context context) {
        // Each table class of this package is passed in here; a new table is only known to the
        // helper once it is added to this list.
        super(context, DATABASE_NAME, DATABASE_VERSION,
                new CollectionItems(),
                new Recipients(),
                new CollectionsPendingTransactions(),
                new ItemsPendingTransactions(),
                new CollectionItemsPendingTransactions(),
                new AccountUserPendingTransactions(),
                new AccountUsers(),
                new Collections(),
                new Items(),
                new DeletedItems(),
                new Users(),
                new Requests());
    }

    /**
     * Opens the writable database and returns whatever count onClearDb reports.
     */
    public int clearDb() {
        return onClearDb(getWritableDatabase());
    }

    @Override
    public boolean onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (isUpgradeable(oldVersion)) {
            Logger.i("Upgrading " + getDatabaseName() + " database from version " + oldVersion + " to " + newVersion + ".");

            List<DbUpdatable> updates = new ArrayList<>();

            // For example, oldVersion 103 (V_2) queues both steps, 200 (V_3) queues only
            // DbUpdateV4, and 300 queues none, so an empty array is passed on.
            if (oldVersion < DbVersions.V_3) {
                updates.add(new DbUpdateV3());
            }
            if (oldVersion < DbVersions.V_4) {
                updates.add(new DbUpdateV4());
            }
            try {
                // The array keeps insertion order, so V3 runs before V4.
                mDbWriter.executeUpdates(db, updates.toArray(new DbUpdatable[updates.size()]));
                return true;
            } catch (SQLiteException e) {
                Logger.e("Got SQLiteException upgrading the database", e);
            }
        }
        return false;
    }

    /**
     * For example, a database at V_1 (14) is not upgradeable, so onUpgradeDb returns false without
     * running any step.
     */
    private boolean isUpgradeable(int oldVersion) {
        // Databases older than V_2 are not upgraded
        return oldVersion >= DbVersions.V_2;
    }
}
