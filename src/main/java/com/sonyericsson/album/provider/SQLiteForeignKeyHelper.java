package com.sonyericsson.album.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.CallSuper;

import com.sonyericsson.album.debug.Logger;

/**
 * SQLiteOpenHelper that enables foreign key constraints by default.
 */
public abstract class SQLiteForeignKeyHelper extends SQLiteOpenHelper implements DbConfigurable {

    /**
     * Class that helps to maintain the databases.
     * @param context The context
     * @param name The database name
     * @param version The database version
     * @see android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper(android.content.Context, String,
     * android.database.sqlite.SQLiteDatabase.CursorFactory, int)
     */
    public SQLiteForeignKeyHelper(Context context, String name, int version) {
        // A null cursor factory makes queries return the platform's default cursor.
        super(context, name, null, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Always execute the method on creation
        onCreateDb(db);
    }

    @CallSuper
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs before onCreate, onUpgrade and onDowngrade, so foreign keys are already
        // enforced while the schema is built or migrated. Subclasses overriding this must call
        // super to keep that.
        db.setForeignKeyConstraintsEnabled(true);
        super.onConfigure(db);
    }

    @CallSuper
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Also enable foreign keys through the pragma each time the database is opened
        WriterHelper.enableForeignKeyPragma(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Always execute the method on upgrades
        if (!onUpgradeDb(db, oldVersion, newVersion)) {
            Logger.i("Upgrading " + getDatabaseName() + " database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // When onUpgradeDb does not handle the step, all data is discarded. With the default
            // onUpgradeDb every upgrade lands here.
            onResetDb(db);
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This final override replaces the platform's default downgrade handling. Unless
        // onDowngradeDb is overridden to return true, every downgrade resets the database.
        if (!onDowngradeDb(db, oldVersion, newVersion)) {
            Logger.i("Downgrading " + getDatabaseName() + " database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            onResetDb(db);
        }
    }

    @Override
    public boolean onDowngradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
        return false;
    }

    @Override
    public int onClearDb(SQLiteDatabase db) {
        // Subclasses that support clearing must override this; otherwise any call throws.
        throw new UnsupportedOperationException("Clearing the " +
                "contents of the database is not supported.");
    }

    @Override
    public boolean onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
        return false;
    }
}
