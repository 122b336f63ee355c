package com.sonyericsson.album.aggregator;

/**
 * These are presentation hints; each constant states when it applies.
 */
public enum ContentFlags {
    /** This enum value should be set when the image sequence cover image should be hidden. */
    HIDE_IMAGE_SEQUENCE_COVER,

    /** This enum value should be set when the menu options should be hidden. */
    HIDE_MENU_OPTIONS,

    /** This enum value should be set in situations when a banner is to be shown */
    SHOW_BANNER,

    /**This enum value should be set in situations when the content to be viewed exists in online repository */
    EXIST_ONLINE_ONLY
}
