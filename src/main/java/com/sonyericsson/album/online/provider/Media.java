package com.sonyericsson.album.online.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Globals for the "media" table in the database.
 */
public interface Media {

    /** Table name. */
    String TABLE_NAME = "media";

    /** Content URI for the media table. */
    Uri URI = AlbumsProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

    /** Content URI for the media table, suppressing notifications about changes. */
    Uri URI_MEDIA_SUPPRESS_NOTIFY = URI.buildUpon().appendQueryParameter("suppress_notify", "true")
            .build();

    /**
     * These names must match the columns built from SQL_MEDIA. Note that VIDEOS_CONTENT_URL maps
     * to the column "content_url". All columns except _id are NOT NULL. Rows are removed by
     * delete_media_trigger when the album that REF_ALBUM points at is deleted.
     */
    interface Columns extends BaseColumns {

        /** The foreign key. Values: _id for the album. */
        String REF_ALBUM = "ref_album";

        /** The ID of the media on the online storage. */
        String ONLINE_ID = "online_id";

        /** The title of the media. */
        String TITLE = "title";

        /** The URL from which the image at its highest possible quality/resolution can be fetched. */
        String IMAGE_URL = "image_url";

        /** The thumbnail URL. */
        String THUMB_URL = "thumb_url";

        /** The content URL from which the original content can be fetched. */
        String VIDEOS_CONTENT_URL = "content_url";

        /** The width in pixels. */
        String WIDTH = "width";

        /** The height in pixels. */
        String HEIGHT = "height";

        /** The mime type of the media. */
        String MIME_TYPE = "mime_type";

        /** The date when the media was created. */
        String DATE_CREATED = "date_created";

        /** The date when the media was updated. */
        String DATE_UPDATED = "date_updated";

        /** The rotation. */
        String ROTATION = "rotation";

        /** The owner. */
        String OWNER_NAME = "owner_name";

        /** The URL to the owner thumbnail. */
        String OWNER_THUMB = "owner_thumb";

        /** Sync time. */
        String SYNC_TIME = "sync_time";
    }
}
