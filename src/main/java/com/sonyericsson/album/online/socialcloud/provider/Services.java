package com.sonyericsson.album.online.socialcloud.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * Class describing the services table. The services table contains what
 * services is installed for photo retrieval from web.
 *
 */
public class Services implements SqlTableCreator {

    /**
     * Table name. It is distinct from Columns.NAME, which is the service_name column.
     */
    protected static final String NAME = "services";

    public static final Uri CONTENT_URI = Uri.parse(SocialCloudProvider.CONTENT_URI.toString()
            + "/services");

    private static final String TRIGGER_NAME_DELETE_ALBUMS = "delete_albums_from_services";
    /**
     * Deleting a service row also deletes its albums, photos and paths. The photos deletion in
     * turn fires the photos trigger, which removes the matching album_photos links.
     */
    private static final String TRIGGER_STATEMENT_DELETE_ALBUMS = "DELETE FROM albums WHERE service_id = OLD._id";

    private static final String TRIGGER_NAME_DELETE_PHOTOS = "delete_photos_from_services";
    private static final String TRIGGER_STATEMENT_DELETE_PHOTOS = "DELETE FROM photos WHERE service_id = OLD._id";

    private static final String TRIGGER_NAME_DELETE_PATHS = "delete_paths_from_services";
    private static final String TRIGGER_STATEMENT_DELETE_PATHS = "DELETE FROM paths WHERE service_id = OLD._id";

    /**
     * Shared static array. getDefaultProjection hands out copies, so a caller that changes its
     * array cannot alter the projection seen by others.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {
        Columns._ID,
        Columns.AUTHORITY,
        Columns.BADGE_DATA,
        Columns.NAME
    };

    /**
     * Utility method for retrieving a fully qualified table column which is
     * associated with the services table.
     *
     * @param column The column name to append to "services."
     * @return A fully qualified column name
     */
    public static String withName(final String column) {
        // Qualifies a column, for example withName("_id") gives "services._id", as the provider's
        // album query needs when photos and services are joined.
        return NAME + "." + column;
    }

    /**
     * Gets default projection array of columns.
     * @return projection array of columns.
     */
    public static String[] getDefaultProjection() {
        return DEFAULT_PROJECTION.clone();
    }

    /**
     * Columns for services table.
     *
     * <br>
     * <strong>_ID:</strong> The Unique ID of a Service.<br>
     * <em>Type: Long</em>
     *
     * <br>
     * <strong>AUTHORITY:</strong> The authority tag of the service.<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>NAME:</strong> The service name.<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>BADGE_DATA:</strong> URL to the image data path<br>
     * <em>Type: String</em>
     *
     */
    public interface Columns {
        String _ID = "_id";
        String AUTHORITY = "authority";
        String NAME = "service_name";
        String BADGE_DATA = "badge_data";
    }

    @Override
    public SqlTable onCreateTable() {
        // authority must be unique, and like badge_data and service_name it must be given on every
        // insert.
        SqlTable servicesTable = new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", 2))
                .add(new SqlColumn(Columns.AUTHORITY, "TEXT UNIQUE NOT NULL", 2))
                .add(new SqlColumn(Columns.BADGE_DATA, "TEXT NOT NULL", 2))
                .add(new SqlColumn(Columns.NAME, "TEXT NOT NULL", 2));

        return servicesTable;
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[] {};
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        SqlTrigger triggerDeletePhotos = new SqlTrigger(TRIGGER_NAME_DELETE_PHOTOS,
                NAME, false, "DELETE", TRIGGER_STATEMENT_DELETE_PHOTOS);
        SqlTrigger triggerDeleteAlbums = new SqlTrigger(TRIGGER_NAME_DELETE_ALBUMS,
                NAME, false, "DELETE", TRIGGER_STATEMENT_DELETE_ALBUMS);
        SqlTrigger triggerDeletePaths = new SqlTrigger(TRIGGER_NAME_DELETE_PATHS,
                NAME, false, "DELETE", TRIGGER_STATEMENT_DELETE_PATHS);
        // All three triggers fire on DELETE of a services row.
        return new SqlTrigger[] { triggerDeletePhotos, triggerDeleteAlbums, triggerDeletePaths };
    }
}
