/*
 * Adds the content_url_hash column to an existing media table during the upgrade to version 21,
 * and leaves every other table unchanged.
 */
package com.sonyericsson.album.online.socialengine.provider;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.provider.db.DbUpdateBase;
import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlTable;

import java.util.List;

/**
 * Add column content_url_hash to media table.
 */
public class DbUpdateV21 extends DbUpdateBase {

    @Override
    public boolean onUpdateTables(SQLiteDatabase sqLiteDatabase, List<SqlTable> sqlTables) {
        for (SqlTable sqlTable : sqlTables) {
            if (sqlTable.getName().equals(Media.TABLE_NAME)) {
                // The '' default lets NOT NULL hold for rows that already exist. Fresh databases
                // get this column from Media.onCreateTable, which gives it no default.
                SqlColumn columnContentUrlKey = new SqlColumn(
                        Media.Columns.CONTENT_URL_HASH, "TEXT NOT NULL", "''", DbVersions.V_21);
                sqLiteDatabase.execSQL(sqlTable.getAddColumnString(columnContentUrlKey));
            }
        }
        return true;
    }

}
