/*
 * Declares the schema and content URI of a table that keeps, for each URL, a method string and an
 * etag. QueryFacade.getRequest looks rows up by url and method and copies the etag and method into
 * a Request. The table is built through the SqlTableCreator callbacks, which here define four
 * columns and no triggers or indexes.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * The Requests provides the etag for request.
 */
public class Requests implements SqlTableCreator {
    /**
     * Indicates the table name.
     */
    protected static final String NAME = "requests";

    /**
     * Content URI to the Requests table.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);

    /**
     * Columns.
     */
    public interface Columns {
        /**
         * Requests _ID column.
         */
        String _ID = "_id";

        /**
         * Requests url column.
         */
        String URL = "url";

        /**
         * Requests etag column.
         */
        String ETAG = "etag";

        /**
         * Requests method column.
         */
        String METHOD = "method";
    }

    @Override
    public SqlTable onCreateTable() {
        // Because url is UNIQUE, the table holds at most one row per URL whatever its method. A
        // lookup by url and method therefore finds that one row or nothing. Only etag may be null.
        return new SqlTable(NAME)
                .add(new SqlColumn(
                        Columns._ID,
                        "INTEGER PRIMARY KEY AUTOINCREMENT",
                        DbVersions.V_1))

                .add(new SqlColumn(Columns.METHOD,
                        "TEXT NOT NULL",
                        DbVersions.V_1))

                .add(new SqlColumn(Columns.URL,
                        "TEXT UNIQUE NOT NULL",
                        DbVersions.V_1))

                .add(new SqlColumn(Columns.ETAG,
                        "TEXT",
                        DbVersions.V_1));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // The empty array means no triggers are created for this table.
        return new SqlTrigger[] {};
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[] {};
    }
}
