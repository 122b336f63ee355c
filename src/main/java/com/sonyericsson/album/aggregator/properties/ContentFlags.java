package com.sonyericsson.album.aggregator.properties;

/**
 * Flags describing how aggregator content is presented.
 */
public enum ContentFlags {

    /**
     * The image sequence cover is hidden.
     */
    HIDE_IMAGE_SEQUENCE_COVER,

    /**
     * The menu options are hidden.
     */
    HIDE_MENU_OPTIONS,

    /**
     * The banner is shown.
     */
    SHOW_BANNER,

    /**
     * The content exists only when online.
     */
    EXIST_ONLINE_ONLY,
}
