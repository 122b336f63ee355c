package com.sonyericsson.album.aggregator.properties;

/**
 * Online presentation columns.
 */
public interface OnlinePresentationColumns {

    /**
     * The plugin online id.
     */
    String PLUGIN_ONLINE_ID = "plugin_online_id";

    /**
     * The album online id.
     */
    String ALBUM_ONLINE_ID = "album_online_id";

    /**
     * The media online id.
     */
    String MEDIA_ONLINE_ID = "media_online_id";

}
