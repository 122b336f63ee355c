/*
 * Upgrade step that adds an is_private INTEGER NOT NULL column to the items table, defaulting to
 * the int form of false from Utils.booleanToInt. It then checks the database itself for the column
 * and throws SQLiteException if the column is absent, which DbHelper.onUpgradeDb catches.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.album.provider.ReaderHelper;
import com.sonyericsson.album.provider.db.DbUpdateBase;
import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.util.Utils;

import java.util.List;

/**
 * Adds the is_private column to the items table.
 */
public class DbUpdateV3 extends DbUpdateBase {

    @Override
    public boolean onUpdateTables(SQLiteDatabase db, List<SqlTable> tables) {

        // Only the table named items is altered. If that table is absent from the list, no ALTER
        // runs and the check below throws.
        for (SqlTable table : tables) {
            if (table.getName().equals("items")) {
                db.execSQL(table.getAddColumnString(new SqlColumn("is_private", "INTEGER NOT NULL",
                        String.valueOf(Utils.booleanToInt(false)), DbVersions.V_3)));
            }
        }

        // Checks the actual schema rather than trusting execSQL, so a column that was never added
        // still fails the step.
        if (!ReaderHelper.hasColumn(db, "items", "is_private")) {
            throw new SQLiteException("Could not create column: is_private");
        }

        return true;
    }
}
