/*
 * Describes the http_requests table, which records synced requests by method, URL, etag and
 * authority, along with its content URI. Each URL may appear only once, and the etag is the only
 * column other than the key that may be null.
 */
package com.sonyericsson.album.online.socialcloud.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * The database table for the HTTP requests.
 * This table contains synced HTTP requests along with
 * method, URL, etag and authority.
 */
public class HttpRequests implements SqlTableCreator {

    protected static final String NAME = "http_requests";

    public static final Uri CONTENT_URI = Uri.parse(SocialCloudProvider.CONTENT_URI.toString() + "/" + NAME);

    /**
     * The colums in the http_requests table.
     */
    public interface Columns {
        String _ID = "_id";
        String METHOD = "method";
        String URL = "url";
        String ETAG = "etag";
        String AUTHORITY = "authority";
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
                        2))
                .add(new SqlColumn(Columns.METHOD, "TEXT NOT NULL",
                        2))
                .add(new SqlColumn(Columns.URL, "TEXT UNIQUE NOT NULL",
                        2))
                .add(new SqlColumn(Columns.ETAG, "TEXT",
                        2))
                .add(new SqlColumn(Columns.AUTHORITY, "TEXT NOT NULL",
                        2));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // The table defines no triggers and no indexes.
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[]{
                };
    }
}
