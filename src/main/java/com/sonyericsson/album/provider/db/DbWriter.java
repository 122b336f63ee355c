package com.sonyericsson.album.provider.db;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.provider.WriterHelper;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Create and update database tables
 */
public class DbWriter {

    /**
     * All the tables in the order they should be created
     */
    public final List<SqlTable> mTables;

    /**
     * All the triggers in the order they should be created
     */
    private final List<SqlTrigger> mTriggers;

    /**
     * All the indices in the order they should be created
     */
    private final List<SqlIndex> mIndices;

    /**
     * Constructor for the class. Add all the tables in the order they should be created
     *
     * @param tables    The tables in the order they should be created
     */
    public DbWriter(SqlTableCreator... tables) {
        // Each creator contributes its table, its triggers and its indices in argument order. A
        // creator returning a null trigger or index array throws a NullPointerException.
        mTables = new ArrayList<>();
        mTriggers = new ArrayList<>();
        mIndices = new ArrayList<>();
        for (SqlTableCreator table : tables) {
            mTables.add(table.onCreateTable());
            for (SqlTrigger trigger : table.onCreateTriggers()) {
                mTriggers.add(trigger);
            }
            for (SqlIndex index : table.onCreateIndex()) {
                mIndices.add(index);
            }
        }
    }

    /**
     * These getters return the internal lists themselves, so changes made by a caller affect later
     * create, drop and clear calls.
     */
    public List<SqlTable> getTables() {
        return mTables;
    }

    public List<SqlTrigger> getTriggers() {
        return mTriggers;
    }

    public List<SqlIndex> getIndices() {
        return mIndices;
    }

    /**
     * Clear the database
     *
     * @param db    The database
     * @return The number of deleted rows
     */
    public int clearDatabase(SQLiteDatabase db) {
        int deleted = 0;

        // Delete all rows of all tables
        for (SqlTable table : mTables) {
            // Each table is cleared in its own transaction, so a failure partway leaves the
            // earlier tables already emptied. With foreign keys enforced, deleting rows that a
            // child table still references can fail.
            deleted += WriterHelper.delete(
                    db,
                    table.getName(),
                    null,
                    null);
        }

        return deleted;
    }

    /**
     * Create all the database
     *
     * @param db    The database
     */
    public void createDatabase(SQLiteDatabase db) {
        executeUpdates(db, new CreateDb());
    }

    /**
     * Drop all the database
     *
     * @param db    The database
     */
    public void dropDatabase(SQLiteDatabase db) {
        executeUpdates(db, new DeleteDb());
    }

    /**
     * Drop all the database
     *
     * @param db            The database
     * @param reverseOrder  Should the tables be dropped in reversed order
     */
    public void dropDatabase(SQLiteDatabase db, boolean reverseOrder) {
        executeUpdates(db, new DeleteDb(reverseOrder));
    }

    /**
     * Drop the database and create the tables
     *
     * @param db    The database
     */
    public void resetDatabase(SQLiteDatabase db) {
        // The drop runs completely before creation starts, so the tables are recreated empty.
        executeUpdates(db, new DeleteDb(), new CreateDb());
    }

    /**
     * Drop the database and create the tables
     *
     * @param db            The database
     * @param reverseOrder  Should the tables be dropped in reversed order
     */
    public void resetDatabase(SQLiteDatabase db, boolean reverseOrder) {
        // Reversed order drops later-listed tables before the tables listed ahead of them.
        executeUpdates(db, new DeleteDb(reverseOrder), new CreateDb());
    }

    /**
     * Execute all the DbUpdatable classes
     *
     * @param db            The database
     * @param db_updates    The DbUpdatable classes
     */
    public void executeUpdates(SQLiteDatabase db, DbUpdatable... db_updates) {
        // For each updatable, tables come before triggers and indices, because both need their
        // tables to exist. Return values are ignored, and an exception stops all later steps.
        for (DbUpdatable db_update : db_updates) {
            db_update.onUpdateTables(db, mTables);
            db_update.onUpdateTriggers(db, mTriggers);
            db_update.onUpdateIndices(db, mIndices);
        }
    }
}
