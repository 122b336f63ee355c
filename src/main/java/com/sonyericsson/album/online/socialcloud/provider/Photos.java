package com.sonyericsson.album.online.socialcloud.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlConstraint;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * Class describing the photos table. The photos table contains information
 * about photos.
 *
 */
public class Photos implements SqlTableCreator {

    /**
     * Table name. withName prefixes columns with it, and the delete trigger below is attached to
     * it.
     */
    protected static final String NAME = "photos";

    /**
     * Resolves to the provider's content URI plus "/photos", so it follows the authority built in
     * SocialCloudProvider.
     */
    public static final Uri CONTENT_URI = Uri.parse(SocialCloudProvider.CONTENT_URI.toString()
            + "/photos");

    private static final String TRIGGER_NAME_DELETE_ALBUM_PHOTOS = "delete_album_photos_from_photos_trigger";
    /**
     * Runs once for each deleted photo row and removes every album_photos link to that photo. This
     * keeps album links from pointing at photo ids that no longer exist.
     */
    private static final String TRIGGER_STATEMENT_DELETE_ALBUM_PHOTOS = "DELETE FROM album_photos WHERE photo_id = OLD._id";

    /**
     * Utility method for retrieving a fully qualified table column which is
     * associated with the photos table.
     *
     * @param column The column name to append to "photos."
     * @return A fully qualified column name
     */
    public static String withName(final String column) {
        // Qualifies a column for queries that join several tables. For example, withName("_id")
        // gives "photos._id", which is needed because services also has an _id column.
        return NAME + "." + column;
    }

    /**
     * Columns for photos table.
     *
     * <br>
     * <strong>_ID:</strong> The Unique ID of a Photo.<br>
     * <em>Type: Long</em>
     *
     * <br>
     * <strong>TITLE:</strong> The Title of the Photo.<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>THUMB_DATA:</strong> URL to the thumbnail data path<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>IMAGE_URL:</strong> URL to the image data path<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>CONTENT_URL:</strong> URL to the mobile quality content data path<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>WIDTH:</strong> The width of the image.<br>
     * <em>Type: Integer</em>
     *
     * <br>
     * <strong>HEIGHT:</strong> The height of the image.<br>
     * <em>Type: Integer</em>
     *
     * <br>
     * <strong>MIME_TYPE:</strong> The mime type of the image<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>DATE_TAKEN:</strong> The photo date taken<br>
     * <em>Type: Long</em>
     *
     * <br>
     * <strong>DATE_MODIFIED:</strong> The photo date modified<br>
     * <em>Type: Long</em>
     *
     * <br>
     * <strong>EXTERNAL_ID:</strong> The photo id used by for example Facebook<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>ORIENTATION:</strong> The orientation of the photo. <br>
     * <em>Type: Integer</em>
     *
     * <br>
     * <strong>ALTITUDE:</strong> The altitude of where the photo was taken.<br>
     * <em>Type: Double</em>
     *
     * <br>
     * <strong>LATITUDE:</strong> The latitude of where the photo was taken.<br>
     * <em>Type: Double</em>
     *
     * <br>
     * <strong>LONGITUDE:</strong> The longitude of where the photo was taken.<br>
     * <em>Type: Double</em>
     *
     * <br>
     * <strong>SERVICE_ID:</strong> The service id of the service that the photo was requested
     * from.<br>
     * <em>Type: Long</em>
     *
     * <br>
     * <strong>OWNER_NAME:</strong> The name of the photo owner. Normally the creator of the Photo.
     * Can be <code>NULL</code>, check if it has a value first.<br>
     * <em>Type: String</em>
     *
     * <br>
     * <strong>OWNER_THUMB:</strong> The thumbnail of the photo owner. Normally the creator of the
     * Photo. Can be <code>NULL</code>, check if it has a value first.<br>
     * <em>Type: String</em>
     *
     *
     */
    public interface Columns {
        /**
         * These strings are the stored column names. The provider's album join uses _ID and
         * SERVICE_ID through withName, so renaming them changes that join too.
         */
        String _ID = "_id";
        String TITLE = "photo_title";
        String THUMB_DATA = "thumb_data";
        String IMAGE_URL = "image_url";
        String CONTENT_URL = "content_url";
        String WIDTH= "width";
        String HEIGHT = "height";
        String MIME_TYPE = "mime_type";
        String DATE_TAKEN = "photo_date_taken";
        String DATE_MODIFIED = "photo_date_modified";
        String EXTERNAL_ID = "external_id";
        String ORIENTATION = "orientation";
        String ALTITUDE = "altitude";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String SERVICE_ID = "service_id";
        String OWNER_NAME = "owner_name";
        String OWNER_THUMB = "owner_thumb";
    }

    @Override
    public SqlTable onCreateTable() {
        // Columns declared NOT NULL with no default (thumb_data, image_url, content_url,
        // external_id, service_id) must be present in every insert, or the insert fails. Width,
        // height, both dates, orientation and the three coordinates fall back to 0 when omitted.
        // service_id is declared as a reference to services._id.
        SqlTable photosTable = new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", 2))
                .add(new SqlColumn(Columns.TITLE, "TEXT", 2))
                .add(new SqlColumn(Columns.THUMB_DATA, "TEXT NOT NULL", 2))
                .add(new SqlColumn(Columns.IMAGE_URL, "TEXT NOT NULL", 2))
                .add(new SqlColumn(Columns.CONTENT_URL, "TEXT NOT NULL", 2))
                .add(new SqlColumn(Columns.WIDTH, "INTEGER NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.HEIGHT, "INTEGER NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.MIME_TYPE, "TEXT", 2))
                .add(new SqlColumn(Columns.DATE_TAKEN, "LONG NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.DATE_MODIFIED, "LONG NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.EXTERNAL_ID, "TEXT NOT NULL", 2))
                .add(new SqlColumn(Columns.ORIENTATION, "INTEGER NOT NULL", "0", 2))
                .add(new SqlColumn(Columns.ALTITUDE, "DOUBLE", "0", 2))
                .add(new SqlColumn(Columns.LATITUDE, "DOUBLE", "0", 2))
                .add(new SqlColumn(Columns.LONGITUDE, "DOUBLE", "0", 2))
                .add(new SqlColumn(Columns.SERVICE_ID, "LONG NOT NULL", 2))
                .add(new SqlColumn(Columns.OWNER_NAME, "TEXT", 2))
                .add(new SqlColumn(Columns.OWNER_THUMB, "TEXT", 2))
                .add(new SqlConstraint(Columns.EXTERNAL_ID, "IGNORE"))
                .add(new SqlForeignKey(Columns.SERVICE_ID, Services.Columns._ID, Services.NAME));

        return photosTable;
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        // There are no extra indices, and an empty array is returned rather than null.
        return new SqlIndex[0];
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // Fires on DELETE of a photos row. Deleting a service fires the services trigger, which
        // deletes its photos, so this trigger runs as well.
        return new SqlTrigger[] { new SqlTrigger(TRIGGER_NAME_DELETE_ALBUM_PHOTOS,
                NAME, false, "DELETE", TRIGGER_STATEMENT_DELETE_ALBUM_PHOTOS) };
    }
}
