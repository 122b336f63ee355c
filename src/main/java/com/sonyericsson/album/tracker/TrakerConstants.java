package com.sonyericsson.album.tracker;

/**
 * Contains all the constants needed for the google analytics tracking
 */
public class TrakerConstants {

    // Tagging helpers
    /**
     * Event action tag for permission and photoAnalyser events.
     */
    public static final String EVENT_ACTION_TAG_PERMISSION_PHOTO_ANALYSER = "[PhotoAnalyser]";

    /**
     * Event action tag for continue dialog.
     */
    public static final String EVENT_ACTION_TAG_PERMISSION_CONTINUE_DIALOG = "[ContinueDialog]";

    // Permission actions
    /**
     * Event action to track permission in Photo Analyser.
     */
    public static final String EVENT_ACTION_PERMISSION_PHOTO_ANALYSER = "PhotoAnalyser_permissions";

}
