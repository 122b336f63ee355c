package com.sonyericsson.album.util.location;

import android.net.Uri;

/**
 * Database media table helper class.
 */
public class Media {

    /**
     * Table name.
     */
    @Deprecated
    protected static final String TABLE_NAME = "media";

    /**
     * Whole table content URI.
     */
    @Deprecated
    protected static final Uri CONTENT_URI = Uri.parse(LocationProvider.CONTENT_URI.toString() + "/" + TABLE_NAME);

    // SQL CREATE TABLE statement contents
    @Deprecated
    private static final String SQL_ROW_ID = Columns.ID + " INTEGER primary key autoincrement";
    /**
     * Every row must carry a content uri, and that uri is also the unique key below.
     */
    @Deprecated
    private static final String SQL_ROW_URI = Columns.URI + " TEXT not null";
    @Deprecated
    private static final String SQL_ROW_ORIENTATION = Columns.ORIENTATION + " INTEGER";
    /**
     * SQLite gives no special meaning to the declared type LONG. The column gets NUMERIC affinity,
     * so whole-number values are still stored as integers.
     */
    @Deprecated
    private static final String SQL_ROW_DATE_MODIFIED = Columns.DATE_MODIFIED + " LONG";
    @Deprecated
    private static final String SQL_ROW_DATE_TAKEN = Columns.DATE_TAKEN + " LONG";
    @Deprecated
    private static final String SQL_ROW_DATE_ADDED = Columns.DATE_ADDED + " LONG";
    @Deprecated
    private static final String SQL_ROW_MIME_TYPE = Columns.MIME_TYPE + " TEXT";
    /**
     * The file path is required, like the uri.
     */
    @Deprecated
    private static final String SQL_ROW_DATA = Columns.DATA + " TEXT not null";
    @Deprecated
    private static final String SQL_ROW_TITLE_ID = Columns.TITLE + " TEXT";
    @Deprecated
    private static final String SQL_ROW_BUCKET_DISPLAY_NAME_ID = Columns.BUCKET_DISPLAY_NAME + " TEXT";
    /**
     * The bucket id is an INTEGER, while the bucket display name beside it is free text.
     */
    @Deprecated
    private static final String SQL_ROW_BUCKET_ID = Columns.BUCKET_ID + " INTEGER";
    /**
     * This column holds the _id of a row in the location table, as the foreign key below declares.
     */
    @Deprecated
    private static final String SQL_ROW_LOCATION_ID = Columns.LOCATION_ID + " INTEGER";
    @Deprecated
    private static final String SQL_ROW_SIZE_ID = Columns.SIZE + " LONG";
    /**
     * Inserting a row with a uri that already exists replaces the whole existing row, including a
     * new _id, rather than failing.
     */
    @Deprecated
    private static final String SQL_UNIQUE_CONSTRAINT = "UNIQUE (" + Columns.URI + ") ON CONFLICT REPLACE";
    /**
     * The referenced table name and key column are taken from Locations, so renaming either there
     * changes this statement too.
     */
    @Deprecated
    private static final String SQL_FOREIGN_KEY_CONSTRAINT = "FOREIGN KEY(" + Columns.LOCATION_ID + ") REFERENCES "
            + Locations.TABLE_NAME + "(" + Locations.Columns.ID + ")";

    /**
     * SQL create table statement.
     */
    @Deprecated
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " (" + SQL_ROW_ID
            + ", " + SQL_ROW_URI + ", " + SQL_ROW_ORIENTATION + ", "
            + SQL_ROW_DATE_MODIFIED + ", " + SQL_ROW_DATE_TAKEN + ", "
            + SQL_ROW_DATE_ADDED + ", " + SQL_ROW_MIME_TYPE + ", "
            + SQL_ROW_DATA + ", " + SQL_ROW_TITLE_ID + ", "
            + SQL_ROW_BUCKET_DISPLAY_NAME_ID + ", " + SQL_ROW_BUCKET_ID + ", "
            + SQL_ROW_LOCATION_ID
            + ", " + SQL_ROW_SIZE_ID + ", "
            + SQL_UNIQUE_CONSTRAINT + ", "
            + SQL_FOREIGN_KEY_CONSTRAINT
            + ")";

    /**
     * Database columns available for {@link Media}.
     */
    public interface Columns {
        /**
         * Primary key.
         */
        @Deprecated
        String ID = "_id";

        /**
         * Content uri to the media mage.
         * <p/>
         * <P>
         * Type: STRING content uri.
         * </P>
         */
        @Deprecated
        String URI = "uri";

        /**
         * Orientation of the image.
         * <p/>
         * <P>
         * Type: INTEGER Orientation of the image.
         * </P>
         */
        @Deprecated
        String ORIENTATION = "orientation";

        /**
         * Date when the image was modified.
         * <p/>
         * <P>
         * Type: LONG Date modified of the image.
         * </P>
         */
        @Deprecated
        String DATE_MODIFIED = "date_modified";

        /**
         * Date when the image was taken.
         * <p/>
         * <P>
         * Type: LONG Date taken of the image.
         * </P>
         */
        @Deprecated
        String DATE_TAKEN = "datetaken";

        /**
         * Date when the image was added to the disk.
         * <p/>
         * <P>
         * Type: LONG Date added of the image.
         * </P>
         */
        @Deprecated
        String DATE_ADDED = "date_added";

        /**
         * Mime type of the media image.
         * <p/>
         * <P>
         * Type: STRING mime type of the image.
         * </P>
         */
        @Deprecated
        String MIME_TYPE = "mime_type";

        /**
         * Location where the image is located on the disk.
         * <p/>
         * <P>
         * Type: STRING Location on disk.
         * </P>
         */
        @Deprecated
        String DATA = "_data";

        /**
         * Title of the image.
         * <p/>
         * <P>
         * Type: STRING title.
         * </P>
         */
        @Deprecated
        String TITLE = "title";

        /**
         * Bucket display name for the media image.
         * <p/>
         * <P>
         * Type: STRING bucket display name.
         * </P>
         */
        @Deprecated
        String BUCKET_DISPLAY_NAME = "bucket_display_name";

        /**
         * Bucket id for the image.
         * <p/>
         * <P>
         * Type: INTEGER bucket id.
         * </P>
         */
        @Deprecated
        String BUCKET_ID = "bucket_id";

        /**
         * Location id for the image.
         * <p/>
         * <P>
         * Type: INTEGER location id.
         * </P>
         */
        @Deprecated
        String LOCATION_ID = "location_id";

        /**
         * Size of the image.
         * <p/>
         * <P>
         * Type: LONG size.
         * </P>
         */
        @Deprecated
        String SIZE = "_size";
    }
}
