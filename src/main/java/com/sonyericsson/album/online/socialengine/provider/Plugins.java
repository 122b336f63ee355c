package com.sonyericsson.album.online.socialengine.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * Plugin data.
 */
public class Plugins implements SqlTableCreator {
    /**
     * The name of the table.
     */
    protected static final String TABLE_NAME = "plugins";

    /**
     * The {@link Uri} for this table.
     */
    public static final Uri URI = OnlineProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME)
            .build();

    /**
     * The {@link Uri} for this table with suppressed notifications.
     */
    public static final Uri URI_SUPPRESS_NOTIFY = URI.buildUpon()
            .appendQueryParameter(OnlineProvider.SUPPRESS_NOTIFY, OnlineProvider.TRUE)
            .build();

    /**
     * Columns of the plugins table.
     */
    public interface Columns extends BaseColumns {
        /**
         * The column defining the server unique ID for the plugin. Plugin column.
         * <p>
         * Type: TEXT
         */
        String ONLINE_ID = "online_id";

        /**
         * The column defining the name of the plugin. Plugin column.
         * <p>
         * Type: TEXT
         */
        String NAME = "name";

        /**
         * The column defining if the plugin supports comments. Plugin column.
         * <p>
         * Type: INTEGER (0&1)
         */
        String SUPPORTS_COMMENTS = "supports_comments";

        /**
         * The column defining if the plugin supports likes. Plugin column.
         * <p>
         * Type: INTEGER (0&1)
         */
        String SUPPORTS_LIKES = "supports_likes";

        /**
         * The column defining if the plugin supports deleting media. Plugin column.
         * <p>
         * Type: INTEGER (0&1)
         */
        String SUPPORTS_DELETE = "supports_delete";

        /**
         * The column defining if the plugin supports adding media to albums. Plugin column.
         * <p>
         * Type: INTEGER (0&1)
         */
        String SUPPORTS_ADD_TO_ALBUM = "supports_add_to_album";

        /**
         * The column storing the time when a sync last completed for this plugin.
         * Plugin column.
         * <p>
         * Type: INTEGER (long)
         */
        String SYNC_TIME = "sync_time";

        /**
         * The column storing the etag for albums.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String ALBUMS_ETAG = "albums_etag";

        /**
         * The column storing the etag for albums shared by contacts.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String CONTACTS_SHARED_ALBUMS_ETAG = "contacts_shared_albums_etag";

        /**
         * The column storing the etag for the user's own photos.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String ME_PHOTOS_ETAG = "me_photos_etag";

        /**
         * The column storing the etag for the user's own videos.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String ME_VIDEOS_ETAG = "me_videos_etag";

        /**
         * The column storing the etag for recent photos of contacts.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String CONTACTS_RECENT_PHOTOS_ETAG = "contacts_recent_photos_etag";

        /**
         * The column storing the etag for recent videos of contacts.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String CONTACTS_RECENT_VIDEOS_ETAG = "contacts_recent_videos_etag";

        /**
         * The column storing the etag for the library photo album.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String LIBRARY_PHOTOS_ETAG = "library_photos_etag";

        /**
         * The column storing the etag for the library video album.
         * Plugin column.
         * <p>
         * Type: TEXT
         */
        String LIBRARY_VIDEOS_ETAG = "library_videos_etag";

        /**
         * The column storing the user identifier for the plugin.
         * <p>
         * Type: TEXT
         */
        String USER_ID = "user_id";
    }

    /**
     * Qualifies a column name with the plugins table name.
     *
     * @param columnName Column name.
     * @return The table column Plugins.TABLE_NAME.columnName
     */
    public static String withTableName(String columnName) {
        // E.g. withTableName("name") returns "plugins.name". This is needed where plugins is
        // joined with albums and media, which also have columns such as _id and online_id.
        return TABLE_NAME + "." + columnName;
    }

    @Override
    public SqlTable onCreateTable() {
        // Every insert must supply online_id, name, the four supports flags and sync_time. A
        // missing one makes OnlineProvider.insert catch the constraint exception and return null.
        // The etag and user_id columns may be null. AUTOINCREMENT keeps ids of deleted rows from
        // being reused. me_videos_etag, contacts_recent_videos_etag and user_id are not in
        // OnlineProvider's default projections, so a caller must request them by name.
        return new SqlTable(TABLE_NAME)
                .add(new SqlColumn(
                        Columns._ID,
                        "INTEGER PRIMARY KEY AUTOINCREMENT",
                        19))
                .add(new SqlColumn(
                        Columns.ONLINE_ID,
                        "TEXT NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.NAME,
                        "TEXT NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.SUPPORTS_COMMENTS,
                        "INTEGER NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.SUPPORTS_LIKES,
                        "INTEGER NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.SUPPORTS_DELETE,
                        "INTEGER NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.SUPPORTS_ADD_TO_ALBUM,
                        "INTEGER NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.SYNC_TIME,
                        "INTEGER NOT NULL",
                        19))
                .add(new SqlColumn(
                        Columns.ALBUMS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.CONTACTS_SHARED_ALBUMS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.ME_PHOTOS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.ME_VIDEOS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.CONTACTS_RECENT_PHOTOS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.CONTACTS_RECENT_VIDEOS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.LIBRARY_PHOTOS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.LIBRARY_VIDEOS_ETAG,
                        "TEXT",
                        19))
                .add(new SqlColumn(
                        Columns.USER_ID,
                        "TEXT",
                        19));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // This table defines no triggers; an empty array is returned rather than null.
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        // No indexes beyond the primary key; an empty array is returned rather than null.
        return new SqlIndex[0];
    }
}
