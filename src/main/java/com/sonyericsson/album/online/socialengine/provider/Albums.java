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
 * Albums database schema.
 */
public class Albums implements SqlTableCreator {

    /**
     * Column names of the albums table. Rows refer to plugins through REF_PLUGIN and are removed
     * with their plugin by the delete trigger below.
     */
    public interface Columns extends BaseColumns {
        /**
         * _id from {@code Plugins}.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String REF_PLUGIN = "ref_plugin"; // foreign key into plugins

        /**
         * Online id of the album.
         * <P>
         * Type: TEXT
         * </P>
         */
        String ONLINE_ID = "online_id";

        /**
         * Title of the album.
         * <P>
         * Type: TEXT
         * </P>
         */
        String TITLE = "title";

        /**
         * Update time of the album.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String DATE_UPDATED = "date_updated";

        /**
         * Type of the album.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String TYPE = "type";

        /**
         * ETag for the photos of this album.
         * <p>
         * Type: TEXT
         * </P>
         */
        String PHOTOS_ETAG = "photos_etag";

        /**
         * ETag for the videos of this album.
         * <p>
         * Type: TEXT
         * </P>
         */
        String VIDEOS_ETAG = "videos_etag";

        /**
         * The last sync time for media in the album.
         * <p>
         * Type: INTEGER
         * </p>
         */
        String SYNC_TIME = "sync_time";

        /**
         * The name of the owner of the album.
         * <p>
         * Type: TEXT
         * </p>
         */
        String OWNER_NAME = "owner_name";
    };

    /**
     * Name of the table in database.
     */
    protected static final String TABLE_NAME = "albums";

    /**
     * Name for triggers.
     */
    private static final String DELETE_ALBUM_TRIGGER_NAME = "delete_album_trigger";

    /**
     * Albums table.
     */
    public static final Uri URI = OnlineProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME)
            .build();

    /**
     * Albums table. No notifications when records are inserted, removed or updated.
     */
    public static final Uri URI_SUPPRESS_NOTIFY =
            URI.buildUpon().appendQueryParameter("suppress_notify", "true")
                    .build();

    /**
     * Utility method to append table name to a database field.
     * @param column the column.
     * @return column string with table name prepended.
     */
    public static String withTableName(String column) {
        // Prefixes the table name so a column stays unambiguous when a query spans tables, e.g.
        // withTableName(Columns.TITLE) gives "albums.title".
        return TABLE_NAME + "." + column;
    }

    /**
     * Returns SqlTable.
     * @return SqlTable.
     */
    @Override
    public SqlTable onCreateTable() {
        // Every column carries V_19, the version that introduced it. Only the two ETags and
        // OWNER_NAME may be null. REF_PLUGIN must hold an _id of the plugins table.
        return new SqlTable(TABLE_NAME).add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_19))
                .add(new SqlColumn(Columns.REF_PLUGIN, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlForeignKey(Columns.REF_PLUGIN, "_id", "plugins"))
                .add(new SqlColumn(Columns.ONLINE_ID, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.TITLE, "TEXT NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.DATE_UPDATED, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.TYPE, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.PHOTOS_ETAG, "TEXT", DbVersions.V_19))
                .add(new SqlColumn(Columns.VIDEOS_ETAG, "TEXT", DbVersions.V_19))
                .add(new SqlColumn(Columns.SYNC_TIME, "INTEGER NOT NULL", DbVersions.V_19))
                .add(new SqlColumn(Columns.OWNER_NAME, "TEXT", DbVersions.V_19));
    }

    /**
     * The single trigger removes a plugin's albums when the plugin row is deleted. Media's own
     * trigger then removes the media of those albums.
     */
    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[] {
                new SqlTrigger(DELETE_ALBUM_TRIGGER_NAME, DELETE_ALBUM_TRIGGER),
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
     * Runs after each deleted plugins row and deletes the albums whose ref_plugin equals the old
     * _id. IF NOT EXISTS keeps the statement from failing when the trigger already exists.
     */
    private static final String DELETE_ALBUM_TRIGGER = "CREATE TRIGGER IF NOT EXISTS "
            + DELETE_ALBUM_TRIGGER_NAME
            + " AFTER DELETE ON " + "plugins"
            + " FOR EACH ROW BEGIN DELETE FROM " + TABLE_NAME
            + " WHERE " + Columns.REF_PLUGIN + "= old." + "_id" + ";"
            + " END;";
}
