/*
 * Builds the query for one photo's or video's metadata from the Facebook plugin of the social
 * engine. getQueryData first calls getPluginInfo, which reads the plugin row and checks its
 * enabled column. Only if that succeeds does it build an item URI and choose a projection based on
 * the MIME type. A null result means the plugin was missing, ambiguous or disabled.
 */
package com.sonyericsson.album.viewer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialengine.PluginInfo;
import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.UriBuilder;
import com.sonyericsson.socialengine.api.AlbumPluginApi;

/**
 * Helper class to get photo metadata from the Social Engine for Facebook plugin.
 *
 */
public final class FacebookUtils {

    private static final String PLUGIN_COLUMN_ENABLED = "enabled";

    /**
     * Columns read from the plugin row. Only the enabled column is used.
     */
    private static final String[] PLUGIN_PROJECION = {
            "_id",
            PLUGIN_COLUMN_ENABLED
    };

    /**
     * Photo metadata columns, including the owner name and owner thumbnail defined for photos from
     * other users.
     */
    private static final String[] ITEM_PROJECTION_PHOTO = {
            AlbumPluginApi.Photo.THUMB_URL,
            AlbumPluginApi.Photo.IMAGE_URL,
            AlbumPluginApi.Photo.DATE_UPDATED,
            AlbumPluginApi.Photo.ROTATION,
            AlbumPluginApi.Photo.MIME_TYPE,
            AlbumPluginApi.Photo.DATE_CREATED,
            AlbumPluginApi.Photo.TITLE,
            AlbumPluginApi.ForeignPhoto.OWNER_NAME,
            AlbumPluginApi.ForeignPhoto.OWNER_THUMB
    };

    /**
     * Same as the photo columns, plus the video's content URL and the owner columns for videos
     * from other users.
     */
    private static final String[] ITEM_PROJECTION_VIDEO = {
            AlbumPluginApi.Video.THUMB_URL,
            AlbumPluginApi.Video.IMAGE_URL,
            AlbumPluginApi.Video.DATE_UPDATED,
            AlbumPluginApi.Video.ROTATION,
            AlbumPluginApi.Video.MIME_TYPE,
            AlbumPluginApi.Video.DATE_CREATED,
            AlbumPluginApi.Video.TITLE,
            AlbumPluginApi.Video.CONTENT_URL,
            AlbumPluginApi.ForeignVideo.OWNER_NAME,
            AlbumPluginApi.ForeignVideo.OWNER_THUMB
    };

    private static final String FACEBOOK_PLUGIN_ID = "com.sonyericsson.socialengine.plugins.facebook";

    /**
     * Passed as the album argument when getQueryData builds the item URI.
     */
    private static final String NO_ALBUM = "no_album";

    private FacebookUtils() {

    }

    /**
     * Gets the QueryData object which contains the uri and projection to the
     * Social Engine for Facebook, if the Facebook plugin is enabled.
     *
     * @param contentResolver The content resolver.
     * @param photoId The graph ID of the photo.
     * @param mimeType The type of the file.
     * @return a QueryData object containing uri and projection array if the
     *         Facebook plugin is enabled, otherwise null.
     */
    protected static QueryData getQueryData(ContentResolver contentResolver, final String photoId, final String mimeType) {
        QueryData queryData = null;
        // mimeType must not be null. Only the exact value "video/mp4" selects the video URI and
        // columns. Any other type, including other video formats, is queried as a photo.
        boolean isVideo = mimeType.equals("video/mp4");
        PluginInfo cloudPluginInfo = getPluginInfo(contentResolver);
        if (cloudPluginInfo != null) {
            // The plugin id comes from getPluginInfo, which always sets it to FACEBOOK_PLUGIN_ID.
            UriBuilder uriBuilder = new SocialEngineUriBuilder(cloudPluginInfo.getPluginId());
            Uri uri;
            if (isVideo) {
                uri = uriBuilder.getOneVideoForAlbum(NO_ALBUM, photoId);
            } else {
                uri = uriBuilder.getOnePhotoForAlbum(NO_ALBUM, photoId);
            }
            final String[] projection;
            if (isVideo) {
                projection = ITEM_PROJECTION_VIDEO;
            } else {
                projection = ITEM_PROJECTION_PHOTO;
            }
            // No selection, arguments or sort order are set, because the URI already names a
            // single item.
            queryData = new QueryData(uri, projection, null, null, null);
        }

        return queryData;
    }

    private static PluginInfo getPluginInfo(ContentResolver contentResolver) {
        PluginInfo pluginInfo = null;
        Uri uri = SocialEngineUriBuilder.getPluginUri(FACEBOOK_PLUGIN_ID);
        // Queries the social engine for the plugin's own row, not for any media.
        Cursor cursor = contentResolver.query(
                uri,
                PLUGIN_PROJECION,
                null,
                null,
                null);
        if (cursor != null) {
            try {
                // The plugin must match exactly one row. Zero rows or several rows log a warning
                // and return null.
                if (!cursor.moveToFirst() || cursor.getCount() != 1) {
                    Logger.w("Could not find Facebook plugin");
                    return pluginInfo;
                }
                // Throws IllegalArgumentException if the provider has no enabled column.
                int indexEnabled = cursor
                        .getColumnIndexOrThrow(PLUGIN_COLUMN_ENABLED);
                int enabled = cursor.getInt(indexEnabled);
                // Only the value 1 counts as enabled. Any other value logs a warning and leaves
                // the result null.
                if (enabled == 1) {
                    pluginInfo = new PluginInfo(FACEBOOK_PLUGIN_ID, false, false, false);
                } else {
                    Logger.w("Facebook plugin is disabled");
                }
            } finally {
                // Runs on every path, including the early return above, so the cursor is always
                // closed.
                cursor.close();
            }
        } else {
            // A null cursor is handled the same way as a missing plugin, and the method returns
            // null.
            Logger.w("Could not find Facebook plugin");
        }
        return pluginInfo;
    }
}
