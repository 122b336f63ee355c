/*
 * Holds the preference keys shared by the notice debug screen and NoticeDebugValueHelper, plus the
 * default URIs returned when no URI is stored and written back on reset.
 */
package com.sonyericsson.album.debug.notice;

/**
 * The class with notice functionality related values.
 */
class NoticeValues {

    /**
     * The first five key values must stay identical to the texts of NoticeAdapter.Action, which
     * the adapter and fragment use as keys.
     */
    static final String ENABLE_NOTICE_DEBUG_KEY = "enable_notice_debug";
    static final String RESET_NOTICE_DEBUG_KEY = "reset_notice_debug";
    static final String GENERIC_INFO_VERSION_KEY = "generic_info_version";
    static final String GENERIC_INFO_URI_KEY = "generic_info_uri";
    static final String GENERIC_INFO_URI_JAPAN_KEY = "generic_info_uri_japan";
    static final String GENERIC_INFO_DEFAULT_URI = "https://www.google.com/";
    static final String GENERIC_INFO_DEFAULT_URI_JAPAN = "http://www.vendor-jp.example/";
    static final String LATEST_APP_VERSION_CODE_KEY = "latest_app_version_code";
    static final String APP_UPDATE_NOTICE_DATE_KEY = "app_update_notice_date";
    static final String APP_UPDATE_NOTICE_INTERVAL_TYPE_KEY = "app_update_notice_interval_type";
    static final String APP_UPDATE_NOTICE_INTERVAL_KEY = "app_update_notice_interval";
    static final String APP_UPDATE_NOTICE_FORCE_KEY = "app_update_notice_force";

}
