/*
 * Drops each table, then each trigger, from the lists DbWriter passes in. Tables can be taken from
 * last to first. Indices fall to the base no-op. A SQLiteException is logged with the failing name
 * and rethrown, which stops the remaining drops.
 */
package com.sonyericsson.album.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTrigger;

import java.util.List;

/**
 * Delete database implementation
 */
public class DeleteDb extends DbUpdateBase {

    /**
     * When true, tables are dropped last-created first. For tables [A, B, C], the order is C, B,
     * A. This lets a table that references an earlier one go before the table it references.
     */
    private final boolean mReverseOrder;

    /**
     * Delete the tables in normal order
     */
    public DeleteDb() {
        this(false);
    }

    /**
     * Should the tables be dropped in reversed order
     *
     * @param reverseOrder  Is the order reversed
     */
    public DeleteDb(boolean reverseOrder) {
        mReverseOrder = reverseOrder;
    }

    @Override
    public boolean onUpdateTables(SQLiteDatabase db, List<SqlTable> all) {
        if (mReverseOrder) {
            // Counts down from size - 1 to 0. An empty list skips the loop.
            for (int i = all.size() - 1; i >= 0; i--) {
                try {
                    db.execSQL(all.get(i).getDropTableString());
                } catch (SQLiteException e) {
                    Logger.e("got SQL exception while dropping table: " + all.get(i).getName(), e);
                    throw e;
                }
            }
        } else {
            for (SqlTable table : all) {
                try {
                    db.execSQL(table.getDropTableString());
                } catch (SQLiteException e) {
                    Logger.e("got SQL exception while dropping table: " + table.getName(), e);
                    throw e;
                }
            }
        }

        Logger.i("Deleted db tables");
        return true;
    }

    @Override
    public boolean onUpdateTriggers(SQLiteDatabase db, List<SqlTrigger> all) {
        // Triggers are dropped after their tables. SQLite removes a table's triggers along with
        // it, and IF EXISTS in each drop statement keeps those drops from failing.
        for (SqlTrigger trigger : all) {
            try {
                db.execSQL(trigger.getDropTriggerString());
            } catch (SQLiteException e) {
                Logger.e("got SQL exception while dropping trigger: " + trigger.getName(), e);
                throw e;
            }
        }

        Logger.i("Deleted db triggers");
        return true;
    }
}
