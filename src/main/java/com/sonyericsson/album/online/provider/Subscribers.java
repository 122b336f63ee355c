package com.sonyericsson.album.online.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Globals for the "subscribers" table in the database.
 */
public interface Subscribers {

    /** Table name. */
    String TABLE_NAME = "subscribers";

    /** Content URI for the subscribers table. */
    Uri URI = AlbumsProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

    /** Content URI for the subscribers table, suppressing notifications about changes. */
    Uri URI_SUBSCRIBER_SUPPRESS_NOTIFY = URI.buildUpon()
            .appendQueryParameter("suppress_notify", "true")
            .build();

    /**
     * Rows are removed by delete_subscribers_trigger when their album is deleted. NAME and THUMB
     * may be null; the other columns are NOT NULL.
     */
    interface Columns extends BaseColumns {

        /** The foreign key. Values: _id for the album. */
        String REF_ALBUM = "ref_album";

        /** The ID of the subscriber on the online storage. */
        String ONLINE_ID = "online_id";

        /** The name of the subscriber. */
        String NAME = "name";

        /** The thumbnail URL. */
        String THUMB = "thumb";

        /** The sync time */
        String SYNC_TIME = "sync_time";
    }
}
