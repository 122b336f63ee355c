/*
 * Defines the deleted_items table. Each row records a removed item's hash code, its online id, a
 * user action code and the owning user's id, which references users. The UNIQUE constraint on the
 * online id means the same item can be recorded only once. No triggers or indices are declared.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

public class DeletedItems implements SqlTableCreator {

    protected static final String NAME = "deleted_items";
    /**
     * Appends "/deleted_items" to the provider's base URI.
     */
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.HASH_CODE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.ONLINE_ID, "TEXT UNIQUE NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ACTION, "INTEGER NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlForeignKey(Columns.USER_ID, "_id", "users"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[0];
    }

    public interface Columns {

        String _ID = "_id";
        String HASH_CODE = "hash_code";
        String ONLINE_ID = "deleted_items_online_id";
        String USER_ACTION = "user_action";
        String USER_ID = "user_id";

    }
}
