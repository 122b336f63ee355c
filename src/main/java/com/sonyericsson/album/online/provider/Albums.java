package com.sonyericsson.album.online.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definition of the Albums table that contains the cached albums from online-services
 */
public interface Albums {
    /**
     * Table name
     */
    String TABLE_NAME = "albums";

    /**
     * URI
     */
    Uri URI = AlbumsProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

    /**
     * URI with suppressed update notify.
     */
    Uri URI_ALBUMS_SUPPRESS_NOTIFY = URI.buildUpon()
            .appendQueryParameter(AlbumsProvider.SUPPRESS_NOTIFY, AlbumsProvider.TRUE)
            .build();

    /**
     * Column names
     */
    interface Columns extends BaseColumns {
        /**
         * Reference to plugin
         */
        String REF_PLUGIN = "ref_plugin";

        /**
         * Online id
         */
        String ONLINE_ID = "online_id";

        /**
         * Title
         */
        String TITLE = "title";

        /**
         * Date updated
         */
        String DATE_UPDATED = "date_updated";

        /**
         * Type
         */
        String TYPE = "type";

        /**
         * Etag for the photos.
         */
        String PHOTOS_ETAG = "photos_etag";

        /**
         * Etag for the videos.
         */
        String VIDEOS_ETAG = "videos_etag";

        /**
         * Sync time
         */
        String SYNC_TIME = "sync_time";

        /**
         * Owner name
         */
        String OWNER_NAME = "owner_name";
    }
}
