/*
 * Upgrade step that creates item_date_taken_index on items.item_date_taken by running the
 * SqlIndex's string form as SQL. The indices list it receives is not used.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.provider.db.DbUpdateBase;
import com.sonyericsson.album.provider.sql.SqlIndex;

import java.util.List;

/**
 * Fourth version update.
 */
public class DbUpdateV4 extends DbUpdateBase {

    @Override
    public boolean onUpdateIndices(SQLiteDatabase db, List<SqlIndex> indices) {

        SqlIndex new_index = new SqlIndex("item_date_taken_index", "items", false, "item_date_taken");
        // Relies on SqlIndex.toString producing the complete index-creation statement.
        db.execSQL(new_index.toString());

        return true;
    }
}
