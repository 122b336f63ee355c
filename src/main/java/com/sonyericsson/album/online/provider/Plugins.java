/*
 * Constants for the plugins table: its name, its content URIs and its column names. DatabaseHelper
 * builds the table definition from these names, and QueryQuota reads the space columns through
 * URI.
 */
package com.sonyericsson.album.online.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface Plugins {

    String TABLE_NAME = "plugins";

    Uri URI = AlbumsProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

    /**
     * Same path as URI, with the query parameter suppress_notify=true appended.
     */
    Uri URI_PLUGINS_SUPPRESS_NOTIFY = URI.buildUpon()
            .appendQueryParameter("suppress_notify", "true")
            .build();

    interface Columns extends BaseColumns {
        /**
         * Together with the _id inherited from BaseColumns, these names are the plugins table's
         * columns; DatabaseHelper declares them in this order.
         */
        String ONLINE_ID = "online_id";

        String NAME = "name";

        String SUPPORTS_COMMENTS = "supports_comments";

        String SUPPORTS_LIKES = "supports_likes";

        String SUPPORTS_DELETE = "supports_delete";

        String SUPPORTS_ADD_TO_ALBUM = "supports_add_to_album";

        String SUPPORTS_SUBSCRIBERS = "supports_subscribers";

        String SYNC_TIME = "sync_time";

        String ALBUMS_ETAG = "albums_etag";

        String CONTACTS_SHARED_ALBUMS_ETAG = "contacts_shared_albums_etag";

        String ME_PHOTOS_ETAG = "me_photos_etag";

        String ME_VIDEOS_ETAG = "me_videos_etag";

        String CONTACTS_RECENT_PHOTOS_ETAG = "contacts_recent_photos_etag";

        String CONTACTS_RECENT_VIDEOS_ETAG = "contacts_recent_videos_etag";

        String LIBRARY_PHOTOS_ETAG = "library_photos_etag";

        String LIBRARY_VIDEOS_ETAG = "library_videos_etag";

        String SUPPORTS_ACCOUNT_DETAILS = "supports_account_details";

        String USER_FIRST_NAME = "user_first_name";

        String USER_LAST_NAME = "user_last_name";

        String USER_THUMB = "user_thumb";

        String USER_ID = "user_id";

        /**
         * Stored as nullable INTEGER. QueryQuota subtracts used from max to get the remaining
         * space.
         */
        String USER_USED_SPACE = "user_used_space";

        String USER_MAX_SPACE = "user_max_space";
    }
}
