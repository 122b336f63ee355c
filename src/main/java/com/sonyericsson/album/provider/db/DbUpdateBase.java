/*
 * Gives every DbUpdatable step a no-op, so subclasses override only the steps they handle.
 * DeleteDb, for example, leaves the index step here.
 */
package com.sonyericsson.album.provider.db;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTrigger;

import java.util.List;

/**
 * Default implementations for DbUpdatable
 */
public abstract class DbUpdateBase implements DbUpdatable {

    @Override
    public boolean onUpdateTables(SQLiteDatabase db, List<SqlTable> all) {
        // False marks the step as not handled. DbWriter.executeUpdates ignores the result.
        return false;
    }

    @Override
    public boolean onUpdateTriggers(SQLiteDatabase db, List<SqlTrigger> all) {
        return false;
    }

    @Override
    public boolean onUpdateIndices(SQLiteDatabase db, List<SqlIndex> all) {
        return false;
    }
}
