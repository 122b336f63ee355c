package com.sonyericsson.album.online.socialcloud.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * Implements the database table that contains information on what
 * photos belong to which albums.
 * This is needed to avoid storing a particular photo many times if it
 * belongs to many albums.
 */
public class AlbumPhotos implements SqlTableCreator {

    /**
     * This is a join table: one row per album and photo link, so a photo in three albums is stored
     * once with three rows here.
     */
    protected static final String NAME = "album_photos";

    public static final Uri CONTENT_URI = Uri.parse(SocialCloudProvider.CONTENT_URI.toString()
            + "/" + NAME);

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
                        2))
                .add(new SqlColumn(Columns.ALBUM_ID, "LONG NOT NULL",
                        2))
                .add(new SqlColumn(Columns.PHOTO_ID, "LONG NOT NULL",
                        2))
                .add(new SqlForeignKey(Columns.ALBUM_ID, Albums.Columns._ID, Albums.NAME))
                .add(new SqlForeignKey(Columns.PHOTO_ID, "_id", "photos"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // Rows are removed when their album is deleted by the trigger in Albums, not by anything
        // defined here.
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        // No index is created, so lookups by album_id or photo_id scan the table.
        return new SqlIndex[0];
    }

    /**
     * Colums for the table.
     */
    public interface Columns {
        String _ID = "_id";
        String ALBUM_ID = "album_id";
        String PHOTO_ID = "photo_id";
    }
}
