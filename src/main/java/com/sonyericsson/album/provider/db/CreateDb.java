/*
 * Builds the CREATE statement for each table, trigger and index and runs them in list order.
 * DbWriter calls the table step first, then triggers, then indices, so those later statements find
 * their tables. Each step always reports true.
 */
package com.sonyericsson.album.provider.db;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTrigger;

import java.util.List;

/**
 * Create database implementation
 */
public class CreateDb extends DbUpdateBase {

    @Override
    public boolean onUpdateTables(SQLiteDatabase db, List<SqlTable> all) {
        for (SqlTable table : all) {
            // This throws IllegalStateException for a table with no columns. The statement has no
            // IF NOT EXISTS, so execSQL throws for a table that already exists.
            db.execSQL(table.getCreateTableString());
        }
        Logger.i("Created db tables");
        return true;
    }

    @Override
    public boolean onUpdateTriggers(SQLiteDatabase db, List<SqlTrigger> all) {
        for (SqlTrigger sqlTrigger : all) {
            // String.valueOf yields the trigger's stored create statement.
            db.execSQL(String.valueOf(sqlTrigger));
        }

        Logger.i("Created db triggers");
        return true;
    }

    @Override
    public boolean onUpdateIndices(SQLiteDatabase db, List<SqlIndex> all) {
        for (SqlIndex sqlIndex : all) {
            db.execSQL(String.valueOf(sqlIndex));
        }

        Logger.i("Created db index");
        return true;
    }
}
