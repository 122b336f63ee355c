/*
 * Holds the preference keys and default marker values for debug mode in one class that cannot be
 * instantiated. NoticeDebugUtil reads four of these keys through AmazonDebugSettings.get, and each
 * lookup passes its own fallback value. A key that was never written therefore reads as false or
 * null. The remaining keys and markers are only declared here.
 */
package com.sonyericsson.album.amazon.debug;

/**
 * This class contains all the constants related to debug mode.
 */
public final class AmazonDebugConstants {

    public static final String DEBUG_SETTING_KEY_REGION = "debug_key_region";

    public static final String DEBUG_SETTING_KEY_AUTHORIZE_ERROR = "debug_key_authorize_error";

    public static final String DEBUG_SETTING_KEY_GET_TOKEN_ERROR = "debug_key_get_token_error";

    public static final String DEBUG_SETTING_KEY_SIGNOUT_ERROR = "debug_key_signout_error";

    public static final String DEBUG_REGION_APP_DEFAULT = "APP_DEFAULT";

    public static final String DEBUG_SERVER_ERROR_APP_DEFAULT = "Not_set";

    public static final String DEBUG_SETTING_KEY_UPLOAD_ERROR = "debug_key_upload_error";

    public static final String DEBUG_SETTING_KEY_DOWNLOAD_ERROR = "debug_key_download_error";

    /**
     * Read as a string with a null fallback. getDebugExpirationDate returns the stored text
     * without parsing it, so the writer of the value decides its format.
     */
    public static final String DEBUG_SETTING_KEY_EXPIRATION_DATE = "debug_key_expiration_date";

    /**
     * Read as a boolean that defaults to false, and reported as is by
     * isAmazonExpirationDebugAvailable.
     */
    public static final String DEBUG_SETTING_KEY_EXPIRATION_AVAILABLE = "debug_key_expiration_available";

    public static final String DEBUG_SETTINGS_KEY_GET_ACCOUNT_ENDPOINT_ERROR = "debug_key_get_account_endpoint_error";

    public static final String DEBUG_SETTINGS_KEY_GET_ACCOUNT_QUOTA_ERROR = "debug_key_get_account_quota_error";

    public static final String DEBUG_SETTINGS_KEY_CREATE_NODE_ERROR = "debug_key_create_node_error";

    public static final String DEBUG_SETTINGS_KEY_GET_NODE_ERROR = "debug_key_get_node_error";

    public static final String DEBUG_SETTINGS_KEY_LIST_NODES_ERROR = "debug_key_list_nodes_error";

    public static final String DEBUG_SETTINGS_KEY_GET_CHANGES_ERROR = "debug_key_get_changes_error";

    public static final String DEBUG_SETTINGS_KEY_UPDATE_NODE_ERROR = "debug_key_update_node_error";

    public static final String DEBUG_SETTINGS_KEY_LIST_NODES_IN_TRASH_ERROR = "debug_key_list_nodes_in_trash_error";

    public static final String DEBUG_SETTINGS_KEY_MOVE_TO_TRASH_ERROR = "debug_key_move_to_trash_error";

    /**
     * When stored as true, addDebugPopupDelayIfNeeded blocks the calling thread for 2000 ms. A
     * missing or false value means no delay.
     */
    public static final String KEY_DEBUG_PREFS_POPUP_IS_DELAY = "key_debug_prefs_popup_is_delay";

    /**
     * Boolean that defaults to false. When it is true, isForceToShowRecommend reports that the
     * recommend popup is to be shown.
     */
    public static final String KEY_DEBUG_PREFS_RECOMMEND_POPUP_SHOW = "key_debug_prefs_recommend_popup_show";

    private AmazonDebugConstants() {
        // don't allow instances
    }

}
