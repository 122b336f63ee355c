package com.sonyericsson.album.common.widget.horizontallist;

/**
 * Constants for states of the common scrolling controllers.
 *
 */
final class Constants {

    /**
     * Debug settings.
     */
    static final boolean DEBUG = false;

    /**
     * Default String tag for debugging.
     */
    static final String TAG = "Album-widget";

    /**
     * Flag that indicates index value that is not valid.
     */
    static final int NOT_VALID = -1;

}
