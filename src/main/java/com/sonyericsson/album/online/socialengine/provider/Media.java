package com.sonyericsson.album.online.socialengine.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * Media database schema.
 */
public final class Media implements SqlTableCreator {

    /**
     * Columns of the media table.
     */
    public interface Columns extends BaseColumns {
        /**
         * _id from album table.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String REF_ALBUM = "ref_album";

        /**
         * Online id of the media element.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String ONLINE_ID = "online_id";

        /**
         * Title of media element.
         * <p>
         * Type: TEXT
         * </p>
         */
        public static final String TITLE = "title";

        /**
         * URL for image.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String IMAGE_URL = "image_url";

        /**
         * URL for thumbnail, always present.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String THUMB_URL = "thumb_url";

        /**
         * Content URL, always present.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String CONTENT_URL = "content_url";

        /**
         * Hash of {@code CONTENT_URL}.
         * <p>
         * Type: TEXT
         * </P>
         */
        @Deprecated
        public static final String CONTENT_URL_HASH = "content_url_hash";

        /**
         * Image width, always present.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String WIDTH = "width";

        /**
         * Image height, always present.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String HEIGHT = "height";

        /**
         * MIME type, always present.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String MIME_TYPE = "mime_type";

        /**
         * Creation date, always present.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String DATE_CREATED = "date_created";

        /**
         * Last update date for the media element. Default value 0.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String DATE_UPDATED = "date_updated";

        /**
         * Rotation in degrees. Default value 0.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String ROTATION = "rotation";

        /**
         * The name of the owner of the media element.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String OWNER_NAME = "owner_name";

        /**
         * The thumbnail of the owner of the media element.
         * <p>
         * Type: TEXT
         * </P>
         */
        public static final String OWNER_THUMB = "owner_thumb";

        /**
         * The last sync time for this media.
         * <p>
         * Type: INTEGER
         * </P>
         */
        public static final String SYNC_TIME = "sync_time";
    }

    /**
     * Name of the table in database.
     */
    protected final static String TABLE_NAME = "media";

    /**
     * Name for triggers.
     */
    private static final String DELETE_MEDIA_TRIGGER_NAME = "delete_media_trigger";

    /**
     * Media table.
     */
    public final static Uri URI = OnlineProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME)
            .build();

    /**
     * Media table. No notifications when records are inserted, removed or updated.
     */
    public final static Uri URI_SUPPRESS_NOTIFY =
            URI.buildUpon().appendQueryParameter("suppress_notify", "true")
                    .build();

    /**
     * Utility method to append table name to a database field.
     * @param column the column.
     * @return column string with table name prepended.
     */
    public static String withTableName(String column) {
        // Prefixes the table name, e.g. withTableName(Columns.TITLE) gives "media.title". Both
        // tables have title, online_id, date_updated and sync_time, so joined queries need the
        // prefix.
        return TABLE_NAME + "." + column;
    }

    @Override
    public SqlTable onCreateTable() {
        // Columns tagged V_19 exist from the start. CONTENT_URL_HASH is tagged V_21 because
        // DbUpdateV21 adds it to older databases. In a freshly created table it has no default, so
        // inserts must supply it. DATE_UPDATED and ROTATION default to 0 and may be left out of
        // inserts. REF_ALBUM must hold an _id of the albums table.
        return new SqlTable(TABLE_NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_19))
                .add(new SqlColumn(Columns.REF_ALBUM, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlForeignKey(Columns.REF_ALBUM, Albums.Columns._ID, Albums.TABLE_NAME))
                .add(new SqlColumn(Columns.TITLE, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.ONLINE_ID, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.IMAGE_URL, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.THUMB_URL, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.CONTENT_URL, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.WIDTH, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.HEIGHT, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.MIME_TYPE, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.DATE_CREATED, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.DATE_UPDATED, "INTEGER NOT NULL", "0", DbVersions.V_19))
                .add(new SqlColumn(Columns.ROTATION, "INTEGER NOT NULL", "0", DbVersions.V_19))
                .add(new SqlColumn(Columns.OWNER_NAME, "TEXT NOT NULL", "''", DbVersions.V_19))
                .add(new SqlColumn(Columns.OWNER_THUMB, "TEXT NOT NULL", "''", DbVersions.V_19))
                .add(new SqlColumn(Columns.SYNC_TIME, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.CONTENT_URL_HASH, "TEXT NOT NULL", DbVersions.V_21));
    }

    /**
     * Deleting an album deletes its media. Together with the Albums trigger, deleting a plugin
     * removes its albums and then their media.
     */
    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[] {
                new SqlTrigger(DELETE_MEDIA_TRIGGER_NAME, DELETE_MEDIA_TRIGGER),
        };
    }

    /**
     * This table has no indexes. An empty array is returned rather than null.
     */
    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[0];
    }

    /**
     * SQLite triggers are always row-level, so leaving out FOR EACH ROW behaves the same as in the
     * Albums trigger. Runs once per deleted albums row and removes media whose ref_album equals
     * the old _id.
     */
    private static final String DELETE_MEDIA_TRIGGER = "CREATE TRIGGER IF NOT EXISTS "
            + DELETE_MEDIA_TRIGGER_NAME
            + " AFTER DELETE ON " + Albums.TABLE_NAME
            + " BEGIN DELETE FROM " + TABLE_NAME
            + " WHERE " + Columns.REF_ALBUM + "= old." + Albums.Columns._ID + ";"
            + " END;";
}
