package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;
import com.sonyericsson.album.util.Utils;

/**
 * Definition of column names and triggers for the items table.
 */
public class Items implements SqlTableCreator {

    /** Name of the item table */
    protected static final String NAME = "items";

    /** Name of the items with user object view */
    protected static final String NAME_ITEMS_WITH_USERS = "items_with_users";

    /** {@link Uri} to the item table */
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI + "/" + NAME);

    /** {@link Uri} to the joined items and user info table */
    public static final Uri CONTENT_URI_ITEMS_WITH_USERS = Uri.parse(PlayMemoriesProvider.CONTENT_URI + "/" +
            NAME_ITEMS_WITH_USERS);

    private static final String TRIGGER_NAME_DELETE_ITEMS_PENDING_TRANSACTION =
            "delete_item_pending_Transaction_trigger";

    /**
     * Name of the trigger that drops an item's collection_items rows on delete. It must be unique
     * among the triggers in the database.
     */
    private static final String TRIGGER_NAME_DELETE_COLLECTION_ASSOCIATION =
            "delete_collection_association_trigger";

    private static final String INDEX_NAME_ONLINE_ID =
            "item_online_id_index";

    private static final String INDEX_NAME_HASH_CODE =
            "item_hash_code_index";

    /** Index name for {@link Columns#DATE_TAKEN} column */
    public static final String INDEX_NAME_DATE_TAKEN =
            "item_date_taken_index";

    /**
     * Runs once for each deleted item row, where OLD is that row in an SQLite trigger. The table
     * and column are written as literals here, so they must be kept in step with the
     * collection_items table definition by hand.
     */
    private static final String TRIGGER_STATEMENT_DELETE_COLLECTION_ASSOCIATION =
            "DELETE FROM collection_items" +
                    " WHERE item_id = OLD." + Columns._ID;

    /**
     * Removes the pending transactions of a deleted item, so no row in ItemsPendingTransactions
     * keeps an ITEM_ID pointing at an item that no longer exists.
     */
    private static final String TRIGGER_STATEMENT_DELETE_ITEMS_PENDING_TRANSACTION =
            "DELETE FROM " + ItemsPendingTransactions.NAME +
                    " WHERE " + ItemsPendingTransactions.Columns.ITEM_ID + " = OLD." + Columns._ID;

    /**
     * With the table name.
     *
     * @param column The column to reference.
     * @return A string containing the column and table names.
     */
    public static String withName(String column) {
        // Qualifies a column with the table name, e.g. withName(Columns._ID) gives "items._id".
        // This is needed wherever items is joined with another table that has a column of the same
        // name, such as _id.
        return Items.NAME + "." + column;
    }

    /**
     * Protected, so the class is instantiated only from this package or from a subclass.
     */
    protected Items() {
    }

    /**
     * Columns in the item table.
     */
    public interface Columns {
        /** The ID of the item. */
        String _ID = BaseColumns._ID;

        /** ID for the owner of the item */
        String USER_ID = "user_id";

        /** The title of the item. */
        String TITLE = "item_title";

        /** The path of the item. */
        String DATA = "data";

        /** The path of the file of the small thumbnail. */
        String SMALL_THUMB_DATA = "small_thumb_data";

        /** The path of the file of the small thumbnail for full screen view. */
        String SCREEN_THUMB_DATA = "screen_thumb_data";

        /** The width of the item. */
        String WIDTH = "width";

        /** The height of the item. */
        String HEIGHT = "height";

        /** The mime type of the item. */
        String MIME_TYPE = "mime_type";

        /** The date taken of the item. */
        String DATE_TAKEN = "item_date_taken";

        /** The date modified of the item. */
        String DATE_MODIFIED = "item_date_modified";

        /** The date added of the item. */
        String DATE_ADDED = "item_date_added";

        /** The date that the contents of the item was last modified */
        String CONTENT_MODIFIED_DATE = "content_modified_date";

        /** The orientation of the item. */
        String ORIENTATION = "orientation";

        /** The orientation of the thumbnail item. */
        String THUMBNAIL_ORIENTATION = "thumbnail_orientation";

        /** The altitude of the item. */
        String ALTITUDE = "altitude";

        /** The latitude of the item. */
        String LATITUDE = "latitude";

        /** The longitude of the item. */
        String LONGITUDE = "longitude";

        /** Hash code for item */
        String HASH_CODE = "hash_code";

        /**
         * Determines if the item exists locally.
         */
        String EXISTS_LOCALLY = "exists_locally";

        /**
         * Rating for the item
         */
        String RATING = "rating";

        /**
         * Visibility for the item
         */
        String VISIBILITY = "visibility";

        /**
         * Specifies if this item is marked as private.
         */
        String IS_PRIVATE = "is_private";

        /**
         * Server side id for item
         */
        String ONLINE_ID = "item_online_id";

        /**
         * Framing information for item
         */
        String FRAMING_INFO = "framing_info";

        /**
         * Score for this item
         */
        String SCORE = "score";

        /**
         * When info about the item has been uploaded to the server.
         */
        String UPLOADED_DATE = "uploaded_date";

        /**
         * When metadata information was last modified
         */
        String METADATA_MODIFIED_DATE = "item_meta_modified_date";

        /**
         * The filename of the item
         */
        String FILE_NAME = "file_name";

        /**
         * The file size of the item
         */
        String FILE_SIZE = "file_size";

        /**
         * Panoramic flag.
         */
        String IS_PANORAMIC = "is_panoramic";

        /** Flag that indicates if the source is original. */
        String IS_ORIGINAL = "is_original";

        /**
         * Content URI for when this item has been uploaded to the media server
         */
        String MS_CONTENT_URI = "ms_content_url";

        /**
         * Mime type on the media server
         */
        String MS_MIME_TYPE = "ms_mime_type";

        /**
         * Rotation on media server
         */
        @Deprecated
        String MS_ROTATION = "ms_rotation";

        /**
         * Media server width, will be 0 if it has not been uploaded
         */
        String MS_WIDTH = "ms_width";

        /**
         * Media server height, will be 0 if it has not been uploaded
         */
        String MS_HEIGHT = "ms_height";

        /**
         * Date when uploaded to the media server.
         */
        String MS_DATE_UPDATED = "ms_date_updated";

        /**
         * Flag that indicates if item is of mime type 3D.
         */
        String IS_3D = "is_3d";

        /**
         * Hash code for the server side content URI.
         */
        @Deprecated
        String CONTENT_URL_HASH = "content_url_hash";

        /** Indicates what type of file the item is. */
        String FILE_TYPE = "file_type";
    }

    /**
     * Creates the definition of the items table.
     *
     * @return A SqlTable object with the table definition.
     */
    @Override
    public SqlTable onCreateTable() {
        // Columns declared NOT NULL without a default (DATA, SMALL_THUMB_DATA, SCREEN_THUMB_DATA,
        // ONLINE_ID, USER_ID and CONTENT_URL_HASH) must be given on every insert, or SQLite
        // rejects the row. This holds for the deprecated CONTENT_URL_HASH as well.
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.TITLE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.DATA, "TEXT NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.SMALL_THUMB_DATA, "TEXT NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.SCREEN_THUMB_DATA, "TEXT NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.WIDTH, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.HEIGHT, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.MIME_TYPE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.DATE_TAKEN, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.DATE_MODIFIED, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.DATE_ADDED, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.ORIENTATION, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.THUMBNAIL_ORIENTATION, "INTEGER NOT NULL", "0", DbVersions.V_2))
                .add(new SqlColumn(Columns.ALTITUDE, "DOUBLE", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.LATITUDE, "DOUBLE", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.LONGITUDE, "DOUBLE", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.HASH_CODE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.EXISTS_LOCALLY, "INTEGER NOT NULL", "1", DbVersions.V_1))
                .add(new SqlColumn(Columns.RATING, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.VISIBILITY, "INTEGER NOT NULL", String.valueOf(Visibility.VISIBLE), DbVersions.V_1))
                .add(new SqlColumn(Columns.IS_PRIVATE, "INTEGER NOT NULL", String.valueOf(Utils
                        .booleanToInt(false)), DbVersions.V_3))
                .add(new SqlColumn(Columns.ONLINE_ID, "TEXT UNIQUE NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.FRAMING_INFO, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.SCORE, "DOUBLE", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.CONTENT_MODIFIED_DATE, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.UPLOADED_DATE, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.METADATA_MODIFIED_DATE, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.FILE_NAME, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.FILE_SIZE, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.IS_PANORAMIC, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.IS_ORIGINAL, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.IS_3D, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.MS_CONTENT_URI, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.MS_MIME_TYPE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.MS_ROTATION, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.MS_WIDTH, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.MS_HEIGHT, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.MS_DATE_UPDATED, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.CONTENT_URL_HASH, "TEXT NOT NULL", DbVersions.V_2))
                .add(new SqlColumn(Columns.FILE_TYPE, "INTEGER NOT NULL", String.valueOf(0), DbVersions.V_2))
                .add(new SqlForeignKey(Columns.USER_ID, "_id", "users"));
    }

    /**
     * Called to create the triggers for a table.
     *
     * @return The created SqlTriggers object.
     */
    @Override
    public SqlTrigger[] onCreateTriggers() {
        // Both triggers fire on DELETE from items and clean up rows that refer to the deleted
        // item's _id: its collection memberships and its pending transactions. Any DELETE on
        // items, including one that removes many rows, also removes those rows.
        return new SqlTrigger[] {
                new SqlTrigger(TRIGGER_NAME_DELETE_COLLECTION_ASSOCIATION, NAME,
                        false, "DELETE", TRIGGER_STATEMENT_DELETE_COLLECTION_ASSOCIATION),
                new SqlTrigger(TRIGGER_NAME_DELETE_ITEMS_PENDING_TRANSACTION, NAME,
                        false, "DELETE", TRIGGER_STATEMENT_DELETE_ITEMS_PENDING_TRANSACTION)
        };
    }

    /**
     * Called to create any indexes for a table.
     *
     * @return The created SqlIndexes object.
     */
    @Override
    public SqlIndex[] onCreateIndex() {
        // These indexes speed up lookups by server id, hash code and date taken. In SQLite, index
        // names share one namespace across the whole database, so a new index needs a name that no
        // other table uses.
        return new SqlIndex[]{
                new SqlIndex(INDEX_NAME_ONLINE_ID, Items.NAME, true, Columns.ONLINE_ID),
                new SqlIndex(INDEX_NAME_HASH_CODE, Items.NAME, false, Columns.HASH_CODE),
                new SqlIndex(INDEX_NAME_DATE_TAKEN, Items.NAME, false, Columns.DATE_TAKEN)
        };
    }

}
