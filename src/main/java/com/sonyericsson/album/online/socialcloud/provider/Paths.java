/*
 * Describes the paths table, which stores, for each service, the API paths it supports with their
 * HTTP method and required permissions, plus its content URI. Every row belongs to a row of
 * services through service_id.
 */
package com.sonyericsson.album.online.socialcloud.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * The database table for the paths.
 */
public class Paths implements SqlTableCreator {

    protected static final String NAME = "paths";

    public static final Uri CONTENT_URI = Uri.parse(SocialCloudProvider.CONTENT_URI.toString()
            + "/" + NAME);

    /**
     * The columns for the table.
     */
    public interface Columns {
        String _ID = "_id";

        String METHOD = "method";

        String PATH = "path";

        /**
         * Permissions are stored as one comma-separated string built by
         * PathHelper.convertToCommaSeparatedString; an array of permissions a and b is stored as
         * a,b and split back by convertToArray.
         */
        String PERMISSIONS = "permissions";

        String SERVICE_ID = "service_id";
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
                    2))
                .add(new SqlColumn(Columns.METHOD, "TEXT NOT NULL",
                        2))
                .add(new SqlColumn(Columns.PATH, "TEXT NOT NULL",
                        2))
                .add(new SqlColumn(Columns.PERMISSIONS, "TEXT",
                        2))
                .add(new SqlColumn(Columns.SERVICE_ID, "INTEGER NOT NULL",
                    2))
                .add(new SqlForeignKey(Columns.SERVICE_ID, "_id", "services"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[]{
                };
    }
}
