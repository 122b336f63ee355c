/*
 * Describes the albums table of the social cloud provider, with its content URIs, column names,
 * schema and a delete trigger. Each album row belongs to a row of services and is identified
 * across syncs by a unique external_id. Deleting an album also removes its rows from album_photos
 * through the trigger, so the link table keeps no entries for albums that are gone.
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
 * The database table for the albums.
 */
public class Albums implements SqlTableCreator {

    protected static final String NAME = "albums";

    /**
     * Path segment for querying the photos of one album; it has no table of its own, and Matcher
     * maps it to the photos table.
     */
    public static final String NAME_PHOTOS_IN_ALBUM = "photos_in_album";

    public static final Uri CONTENT_URI_PHOTOS_IN_ALBUM = Uri.parse(SocialCloudProvider.CONTENT_URI.toString()
            + "/" + NAME_PHOTOS_IN_ALBUM);

    public static final Uri CONTENT_URI = Uri.parse(SocialCloudProvider.CONTENT_URI.toString()
            + "/" + NAME);

    private static final String TRIGGER_NAME_DELETE_ALBUM_PHOTOS = "delete_album_photos_from_albums_trigger";

    /**
     * OLD is the album row being deleted, so deleting album 5 runs DELETE FROM album_photos WHERE
     * album_id = 5.
     */
    private static final String TRIGGER_STATEMENT_DELETE_ALBUM_PHOTOS =
            "DELETE FROM " + AlbumPhotos.NAME + " WHERE "
                    + AlbumPhotos.Columns.ALBUM_ID + " = OLD." + Columns._ID;

    /**
     * Colums for the album table.
     */
    public interface Columns {
        String _ID = "_id";
        String SERVICE_ID = "service_id";
        String TITLE = "album_title";
        String DATE_MODIFIED = "album_date_modified";
        String DATE_CREATED = "album_date_created";
        String EXTERNAL_ID = "external_id";
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
                        2))
                .add(new SqlColumn(Columns.SERVICE_ID, "LONG NOT NULL",
                        2))
                .add(new SqlColumn(Columns.TITLE, "TEXT", 2))
                .add(new SqlColumn(Columns.DATE_MODIFIED, "LONG NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.DATE_CREATED, "LONG NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.EXTERNAL_ID, "TEXT UNIQUE NOT NULL",
                        2))
                .add(new SqlForeignKey(Columns.SERVICE_ID, "_id", "services"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[] {
            new SqlTrigger(TRIGGER_NAME_DELETE_ALBUM_PHOTOS, NAME,
                    false, "DELETE", TRIGGER_STATEMENT_DELETE_ALBUM_PHOTOS)
        };
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[]{
                };
    }
}
