package com.sonyericsson.album.provider.db;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTrigger;

import java.util.List;

/**
 * The interface for all the update classes
 */
public interface DbUpdatable {

    /**
     * Called when the tables should be updated
     *
     * @param db    The database
     * @param all   The tables
     * @return If the update was handled
     */
    boolean onUpdateTables(SQLiteDatabase db, List<SqlTable> all);

    /**
     * Called when the triggers should be updated
     *
     * @param db    The database
     * @param all   The triggers
     * @return If the update was handled
     */
    boolean onUpdateTriggers(SQLiteDatabase db, List<SqlTrigger> all);

    /**
     * Called when the indices should be updated
     *
     * @param db    The database
     * @param all   The indices
     * @return If the update was handled
     */
    boolean onUpdateIndices(SQLiteDatabase db, List<SqlIndex> all);
}
