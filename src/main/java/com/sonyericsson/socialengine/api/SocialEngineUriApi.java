package com.sonyericsson.socialengine.api;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Social engine URI API
 */
public class SocialEngineUriApi {

    /**
     * Not instantiable; every member is static.
     */
    private SocialEngineUriApi() {
    }

    /**
     * Root URI for SocialEngine provider based on provided authority.
     *
     * @param authority The authority to use
     * @return URI root
     */
    public static Uri getRootUri(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority).build();
    }

    /**
     * Constructs the sub-tree for plugins
     *
     * @param authority the authority to use
     * @return The plugins content URI
     */
    public static Uri getPluginsUri(String authority) {
        return getRootUri(authority).buildUpon().appendPath(SocialEngineApi.PLUGINS).build();
    }

    /**
     * Constructs the sub-tree for implementors
     *
     * @param authority the authority to use
     * @return The implementors content URI
     */
    public static Uri getImplementorsUri(String authority) {
        return getRootUri(authority).buildUpon().appendPath(SocialEngineApi.IMPLEMENTORS).build();
    }

    /**
     * Get the music listens URI of a plugin.
     *
     * @param authority The authority to use
     * @param pluginId  The ID of the plugin to use
     * @return the appropriate URI for music listens.
     */
    public static Uri getMusicListensUri(String authority, final String pluginId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(SocialEngineApi.PLUGINS)
                .appendPath(pluginId)
                .appendPath("music_share")
                .appendPath("music_listens")
                .build();
    }

    /**
     * Get the my music listens URI of a plugin.
     *
     * @param authority The authority to use
     * @param pluginId  The ID of the plugin to use
     * @return the appropriate URI for my music listens.
     */
    public static Uri getMyMusicListensUri(String authority, final String pluginId) {
        // Same layout as getMusicListensUri but ending in my_music_listens.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(SocialEngineApi.PLUGINS)
                .appendPath(pluginId)
                .appendPath("music_share")
                .appendPath("my_music_listens")
                .build();
    }

    /**
     * Get the URI of a single my music listen of a plugin.
     *
     * @param authority The authority to use
     * @param pluginId  The ID of the plugin to use
     * @param musicId   The ID of the music listen
     * @return the appropriate URI for my music listens.
     */
    public static Uri getMyMusicListensUri(String authority, final String pluginId, final String musicId) {
        // The three-argument form adds musicId as a final segment to address a single listen.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(SocialEngineApi.PLUGINS)
                .appendPath(pluginId)
                .appendPath("music_share")
                .appendPath("my_music_listens")
                .appendPath(musicId)
                .build();
    }

    /**
     * Get metadata uri
     *
     * @param authority The authority to use
     * @param pluginId  The ID of the plugin to use
     * @return The appropriate URI for the metadata uri.
     */
    public static Uri getMetaDataUri(String authority, final String pluginId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(SocialEngineApi.PLUGINS)
                .appendPath(pluginId)
                .appendPath("meta_data")
                .build();
    }

    /**
     * Get connect/disconnect Uri
     *
     * @param pluginId  The ID of the plugin
     * @param authority The authority to use
     * @return The appropriate URI for connecting/disconnecting to the specified pluginId
     */
    public static Uri getConnectDisconnectUri(String authority, final String pluginId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(SocialEngineApi.PLUGINS)
                .appendPath(pluginId)
                .appendPath("connection")
                .build();
    }

    /**
     * Get connect/disconnect Uri for particular pluginId
     *
     * @param pluginId  The id of the plugin
     * @param connectId returned in prior the connect operation
     * @param authority The authority to use
     * @return The appropriate URI for connecting/disconnecting to the specified pluginId
     */
    public static Uri getConnectDisconnectUri(String authority,
                                              final String pluginId, final String connectId) {
        // As above, with the connectId from an earlier connect as the last segment, e.g.
        // .../plugins/p1/connection/c1.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(SocialEngineApi.PLUGINS)
                .appendPath(pluginId)
                .appendPath("connection")
                .appendPath(connectId)
                .build();
    }
}
