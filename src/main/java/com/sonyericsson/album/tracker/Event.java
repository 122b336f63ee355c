package com.sonyericsson.album.tracker;

/**
 * Event definitions.
 */
public enum Event {

    /************************* Singular Event Definition Start ***********************************/
    /**
     * Event definition for Show unnamed faces option click in overflow menu.
     */
    SHOW_UNNAMED_FACES("FACES", "show unnamed faces", null, 0),

    /**
     * Event definition for disabling online services.
     */
    DISABLE_ONLINE_SERVICE(null, "disable online service", null, 0),

    /**
     * show Media item Options Menu.
     */
    OPTIONS_EVENT("Options", null, null, 0),

    /**
     * Sharing.
     */
    SHARE("Options", "Sharing", null, 0),

    /**
     * Sharing to last App.
     */
    SHARE_TO_LAST_APP("Options", "Sharing to last App", null, 0),

    /**
     * Event for sound photo playback.
     */
    SOUND_PHOTO_PLAYBACK_STARTED("Sound Photo", "sound photo playback started", null, 0),

    /**
     * Event definition for Share as video.
     */
    SOUND_PHOTO_SHARE_AS_VIDEO("Sound Photo", "sound photo share as video", null, 0),

    /**
     * Move media item to folder within mount point.
     */
    MOVE_WITHIN_MOUNT_POINT("Move to folder", "Move within mount point", null, 0),

    /**
     * Move media item to folder to a different mount point.
     */
    MOVE_BETWEEN_MOUNT_POINTS("Move to folder", "Move between mount points", null, 0),

    /**
     * Hide drawer item.
     */
    HIDE_DRAWER_ITEM("Settings", "Hide drawer item", null, 0),

    /**
     * Show drawer item.
     */
    SHOW_DRAWER_ITEM("Settings", "Show drawer item", null, 0),

    /**
     * External Display connected.
     */
    EXTERNAL_DISPLAY_CONNECTED("External Display", "TV connected", null, 0),

    /**
     * External Display connected when it is 4K.
     */
    EXTERNAL_DISPLAY_CONNECTED_4K("External Display", "4K TV connected", null, 0),

    /**
     * Event definition for fullscreen rotation.
     */
    ROTATE("Options", "Fullscreen rotation", null, 0),

    /**
     * Event definition for runtime permission "allowed" response.
     */
    REQUEST_PERMISSION_ALLOWED("RuntimePermissions", null, "Allowed", 0),

    /**
     * Event definition for runtime permission "denied" response.
     */
    REQUEST_PERMISSION_DENIED("RuntimePermissions", null, "Denied", 0),

    /**
     * Event definition for runtime permission "never ask again" response.
     */
    REQUEST_PERMISSION_NEVER_ASK_AGAIN("RuntimePermissions", null, "Never ask again", 0),

    /**
     * Event definition for runtime permission "continued" response.
     */
    REQUEST_PERMISSION_CONTINUED("RuntimePermissions", null, "Continued", 0),

    /**
     * Event definition for runtime permission "canceled" response.
     */
    REQUEST_PERMISSION_CANCELED("RuntimePermissions", null, "Canceled", 0),

    /**
     * Event definition for Cast button click.
     */
    CAST_BUTTON_CLICKED("Cast", "Cast button clicked", null, 0),

    /**
     * Event definition for CAST_CONNECTED_TIME.
     */
    CAST_CONNECTED_TIME("Cast", "Cast connected time", null, 0),

    /**
     * Watch image as video.
     */
    PLAY_VIDEO("Play Video", null, null, 0),


    /**
     * Recovery events; a null label leaves that slot free for the dynamic text of
     * trackEvent(Event, String).
     */
    RECOVERY_LAUNCH("Recovery","Recovery launched", null, 0),

    /**
     * Fixed category and action; the label is null, so it can be filled with dynamic text.
     */
    RECOVERY_EXECUTE("Recovery", "Recovery executed", null, 0),

    /**
     * Fixed category and action; the label can be filled with dynamic text.
     */
    RECOVERY_REVEAL_IGNORED_FILES("Recovery", "Reveal ignored files", null, 0),

    /**
     * The three result entries share one action; only the label tells the outcome apart.
     */
    RECOVERY_RESULT_SUCCEEDED("Recovery", "Recovery result", "Succeeded", 0),

    /**
     * Same action as the other results; label "Failed".
     */
    RECOVERY_RESULT_FAILED("Recovery", "Recovery result", "Failed", 0),

    /**
     * Same action as the other results; label "Canceled".
     */
    RECOVERY_RESULT_CANCELED("Recovery", "Recovery result", "Canceled", 0),

    /**
     * The static value is 0, so a count must be passed as a non-negative dynamicValue to
     * trackEvent(Event, String, long); a negative one sends 0.
     */
    RECOVERY_FOUND_NOMEDIA_FILE_NUM("Recovery", "Found nomedia num", null, 0),

    /************************* Singular Event Definition End ***********************************/

    /************************* Event Definition Start ***********************************/

    /**
     * Theme changed.
     */
    THEME_CHANGED("ThemeSwitch", "Theme changed", null, 0),

    /**
     * current theme.
     */
    CURRENT_THEME("ThemeSwitch", "Current theme", null, 0),

    /************************* Event Definition End ***********************************/

    /************************* Predictive Capture Start **********************************/
    /**
     * Predictive Capture Close Tips.
     */
    PDC_CLOSE_TIPS("Predictive Capture", "close_tips", null, 0),

    /**
     * Predictive Capture Enter, number of  image.
     */
    PDC_SHOW_MULTI_IMAGE("Predictive Capture", null, null, 0),

    /**
     * Predictive Capture Select as  Best image.
     */
    PDC_SELECT_BEST_IMAGE("Predictive Capture", "select_best_image", null, 0),

    /**
     * Predictive Capture and save current image.
     */
    PDC_SAVE_IMAGE("Predictive Capture", "save_image", null, 0),

    /************************* Predictive Capture End ***********************************/
    /************************* Burst Start ***********************************/
    /**
     * Event definition for the start of burst camera animation creation.
     */
    BURST_CREATION_STARTED("Burst", "Create animation", "Creation started", 0),

    /**
     * Event definition for the cancellation of burst camera animation creation.
     */
    BURST_CREATION_CANCELED("Burst", "Create animation", "Creation canceled", 0),

    /**
     * Event definition for failed burst camera animation creation.
     */
    BURST_CREATION_FAILED("Burst", "Create animation", "Creation failed", 0),

    /**
     * Event definition for successfully completed burst camera animation creation.
     */
    BURST_CREATION_COMPLETED("Burst", "Create animation", "Creation completed", 0),

    /**
     * Event definition for watching burst camera animation.
     */
    BURST_CREATION_PLAY_VIDEO("Burst", "Create animation", "Play video", 0),

    /**
     * Event definition for the start of burst camera video sharing.
     */
    BURST_SHARE_CREATION_STARTED("Burst", "Share as video", "Creation started", 0),

    /**
     * Event definition for the cancellation of burst camera video sharing.
     */
    BURST_SHARE_CREATION_CANCELED("Burst", "Share as video", "Creation canceled", 0),

    /**
     * Event definition for failed burst camera video sharing creation.
     */
    BURST_SHARE_CREATION_FAILED("Burst", "Share as video", "Creation failed", 0),

    /**
     * Event definition for successfully completed burst camera video sharing creation.
     */
    BURST_SHARE_CREATION_COMPLETED("Burst", "Share as video", "Creation completed", 0),

    /**
     * Event definition for send burst cover image to other apps.
     */
    BURST_SHARE_COVER("Burst", "Share cover", null, 0),

    /**
     * Burst cover options.
     */
    BURST_SAVE_ONLY_SELECTED("Burst", "Save only selected", null, 0),

    /**
     * Burst cover options.
     */
    BURST_SAVE_AND_KEEP_OTHERS("Burst", "Save selected and keep others", null, 0),

    /************************* Burst End ***********************************/
    /**
     * Event for launch Movie Creator apk from Drawer.
     */
    MOVIE_CREATOR_LAUNCH_FROM_DRAWER("CreateHighlightMovie", "Launch", "Drawer", 0),

    /**
     * Event for launch Movie Creator apk from context menu.
     */
    MOVIE_CREATOR_CREATE_FROM_OPTION("CreateHighlightMovie", "Create from option", null, 0),

    /**
     * Event for launch Movie Creator apk from multi select.
     */
    MOVIE_CREATOR_CREATE_FROM_MULTI_SELECT(
            "CreateHighlightMovie", "Create from multi select", null, 0),

    /**
     * Event for launch 3D Creator apk from Drawer.
     */
    CREATOR_3D_LAUNCH_FROM_DRAWER("3dCreator", "Launch", "Drawer", 0),

    /**
     * Event for displaying date suggestions for single media item.
     */
    DATE_MODIFY_SHOW_CANDIDATE_DATES("DateModify", "Show candidate dates", null, 0),

    /**
     * Event for applying a new date for single media item.
     */
    DATE_MODIFY_APPLY_MODIFIED_DATE("DateModify", "Apply modified date", null, 0),

    /**
     * Welcome screen: the user chose "Not now".
     */
    NOT_NOW("PlayMemories Online", "Welcome", "Not now", 0),

    /**
     * Welcome screen: the user chose "Get started".
     */
    GET_STARTED("PlayMemories Online", "Welcome", "Get started", 0),

    /**
     * Welcome screen: the user chose to sign up.
     */
    SIGN_UP("PlayMemories Online", "Welcome", "Sign up", 0),

    /**
     * Welcome screen: the user chose to log in.
     */
    LOGIN("PlayMemories Online", "Welcome", "Log in", 0),

    /**
     * The user logged in successfully.
     */
    LOGIN_SUCCESS("PlayMemories Online", "Login", "Succeeded", 0),

    /**
     * All sync switched on from the welcome all-sync screen.
     */
    ENABLE_ALL_SYNC("PlayMemories Online", "All sync", "Enabled", 0),

    /**
     * All sync switched off from the welcome all-sync screen.
     */
    DISABLE_ALL_SYNC("PlayMemories Online", "All sync", "Disabled", 0),

    /**
     * All sync switched on from the promotion shown after sign in.
     */
    ENABLE_ALL_SYNC_AFTER_SIGN_IN("PlayMemories Online", "All sync after sign in", "Enabled", 0),

    /**
     * The all-sync promotion shown after sign in was dismissed.
     */
    DISMISS_ALL_SYNC_AFTER_SIGN_IN("PlayMemories Online", "All sync after sign in", "Dismissed", 0),

    /**
     * All sync switched on from the settings.
     */
    ENABLE_ALL_SYNC_FROM_SETTINGS("PlayMemories Online", "All sync from settings", "Enabled", 0),

    /**
     * All sync switched off from the settings.
     */
    DISABLE_ALL_SYNC_FROM_SETTINGS("PlayMemories Online", "All sync from settings", "Disabled", 0),

    /**
     * Highlights switched on from the settings.
     */
    ENABLE_HIGHLIGHTS("PlayMemories Online", "Highlights", "Enabled", 0),

    /**
     * Highlights switched off from the settings.
     */
    DISABLE_HIGHLIGHTS("PlayMemories Online", "Highlights", "Disabled", 0),

    /**
     * A download from the online service started.
     */
    DOWNLOADER_STARTED("Downloader", "Download", "Started", 0),

    /**
     * A download from the online service completed.
     */
    DOWNLOADER_COMPLETED("Downloader", "Download", "Completed", 0),

    /**
     * A download from the online service failed.
     */
    DOWNLOADER_FAILED("Downloader", "Download", "Failed", 0),

    /**
     * A download from the online service was canceled.
     */
    DOWNLOADER_CANCELED("Downloader", "Download", "Canceled", 0),

    /**
     * The download notice was shown.
     */
    DOWNLOADER_NOTICE_SHOWN("Downloader", "Notice", "Shown", 0),

    /**
     * The download button of the download notice was clicked.
     */
    DOWNLOADER_NOTICE_DOWNLOAD_BUTTON_CLICKED("Downloader", "Notice", "Download clicked", 0)

    /************************* Event Definition End ***********************************/
    ;

    /**
     * A null category or action marks the slot that trackEvent(Event, String) fills with dynamic
     * text; an entry with a null category is dropped by trackEvent(Event, String, String).
     */
    private final String mCategory;
    private final String mAction;
    private final String mLabel;
    /**
     * Every defined entry uses 0, so nonzero values reach Analytics only through the dynamicValue
     * overload.
     */
    private final long mValue;

    /**
     * Argument order is category, action, label, value, matching the order sendEvent takes them.
     */
    Event(String category, String action, String label, long value) {
        mCategory = category;
        mAction = action;
        mLabel = label;
        mValue = value;
    }

    /**
     * Package-private, so only the tracker classes read these fields.
     */
    String getCategory() {
        return mCategory;
    }

    String getAction() {
        return mAction;
    }

    String getLabel() {
        return mLabel;
    }

    long getValue() {
        return mValue;
    }
}
