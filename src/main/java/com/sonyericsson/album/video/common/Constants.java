/*
 * Gathers shared constant values for the video code: preference keys, intent action and extra
 * names, time and size units, refresh intervals, -1 sentinels and URI schemes. Most are literals
 * that other classes read directly. A few are derived from others, such as the 4K width bounds and
 * the millisecond time units built on ONE_SEC_IN_MILLS. The private constructors of this final
 * class and its nested Intent class keep both from being instantiated.
 */
package com.sonyericsson.album.video.common;

/**
 * Represents all the available constants used in the whole Video application.
 */
// CHECKSTYLE:OFF field-visibility-modifier
public final class Constants {

    /**
     * Shared zero-length array that callers can return instead of allocating a new empty one each
     * time; an array with no elements has nothing to change, so one instance can be reused
     * everywhere.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final String VOLUME_NAME = "external";

    /**
     * Package-private, unlike most fields here, so only code in this package can read this fully
     * qualified class name.
     */
    static final String SETTINGS_CLS_NAME
            = "com.sonyericsson.album.video.settings.SettingsActivity";

    public static final String PREFS_KEY = "VIDEO_USER_PREFERENCES";

    public static final String IS_NETWORK_USAGE_NOT_SHOW_AGAIN_PREFS = "is_network_usage_not_show_again_prefs";

    public static final String IS_NETWORK_USAGE_ACCEPTED_PREFS = "is_network_usage_accepted_prefs";

    public static final String IS_OPEN_PLAYER_CONTROLLER_EXPAND_PREFS = "is_open_player_controller_expand_prefs";

    public static final String IS_BACKGROUND_PLAY_PREFS = "is_background_play_prefs";

    public static final String PLAY_MODE_PREFS = "play_mode_prefs";

    private static final int WIDTH_4K_BASE = 4000;
    /**
     * Tolerance is 20% of the base: 4000 * 0.2 = 800.
     */
    private static final int WIDTH_TOLERANCE_4K = 800; // 800 = 4000 *0.2
    /**
     * Derived bounds centred on the base: MIN_WIDTH_4K = 4000 - 800 = 3200 and MAX_WIDTH_4K = 4000
     * + 800 = 4800.
     */
    public static final int MIN_WIDTH_4K = WIDTH_4K_BASE - WIDTH_TOLERANCE_4K;
    public static final int MAX_WIDTH_4K = WIDTH_4K_BASE + WIDTH_TOLERANCE_4K;

    public static final String IS_ENABLED_SUBTITLE_CUSTOM_VALUES_PREFS =
            "is_enabled_subtitle_custom_values_prefs";
    public static final String KEY_SUBTITLE_FG_OPACITY = "subtitle_fg_opacity";
    public static final String KEY_SUBTITLE_BG_OPACITY = "subtitle_bg_opacity";
    public static final String KEY_SUBTITLE_FG_COLOR = "subtitle_fg_color";
    public static final String KEY_SUBTITLE_BG_COLOR = "subtitle_bg_color";
    public static final String KEY_SUBTITLE_FONT = "subtitle_font";
    public static final String KEY_SUBTITLE_PENSIZE = "subtitle_pensize";
    public static final String KEY_SUBTITLE_EDGE_TYPE = "subtitle_edge_type";
    public static final String KEY_SUBTITLE_EDGE_COLOR = "subtitle_edge_color";

    public static final String CAPABILITY_PREFS = "capability_prefs";

    /**
     * 1024 * 1024 * 10 = 10,485,760; the low-RAM value below is half of that, 5,242,880.
     */
    public static final int BITMAP_CACHE_SIZE = 1024 * 1024 * 10;
    public static final int LOW_RAM_DEVICE_BITMAP_CACHE_SIZE = 1024 * 1024 * 5;

    public static final int DEFAULT_CONTROLLERS_DELAY = 3000;

    // The delay that loading is not shown when seeking a video
    // existing on the remote device for the delay.
    public static final int LOADING_DISPLAY_DELAYED_TIME = 1000;

    // No delay to hide seek process bar
    public static final int NO_DELAY = 0;

    /**
     * DEFAULT_BOOKMARK is defined as UNUSED, so changing this value also changes the default
     * bookmark.
     */
    public static final int UNUSED = 0;

    public static final String TITLE = "title";

    public static final int DEFAULT_BOOKMARK = UNUSED;
    public static final String PLAYLIST_SEED = "playlist_seed";

    public static final String INTENT = "intent";


    public static final String STR_OFF_SETTING = "OFF";

    public static final int ASPECT_RATIO_CHECK_CLEARANCE_FACTOR = 10;

    /**
     * 30 * 1000 is computed as an int (30000) and then widened to long, which is exact at this
     * size.
     */
    public static final long DEFAULT_TIMEOUT = 30 * 1000;

    // Stream index meaning that the stream is turned off.
    public static final int INDEX_OF_STREAM_OFF = -1;

    public static final int ONE_SEC_IN_MILLS = 1000;
    public static final int ONE_KB_IN_BYTES = 1024;
    public static final int ONE_MB_IN_BYTES = 1024 * 1024;
    /**
     * ONE_GB_IN_KBYTES is 1,048,576 KB, while ONE_MB_IN_KBYTES is 1024 KB; dividing a KB count by
     * them gives GB or MB.
     */
    public static final int ONE_GB_IN_KBYTES = 1024 * 1024;
    public static final int ONE_MB_IN_KBYTES = 1024;

    /**
     * Extensions of subtitle file.
     */
    @SuppressWarnings("CheckStyle")
    public final static String EXTENSION_M4T = ".M4T";
    @SuppressWarnings("CheckStyle")
    public final static String EXTENSION_SRT = ".srt";

    public static final String INT_SD_CARD_EXT = "/sdcard";
    public static final String EXT_SD_CARD_EXT = "/ext_card";
    public static final String MNT_EXT = "/mnt";

    /**
     * These are counts of seconds, unlike ONE_DAY, ONE_HOUR and ONE_MINUTE below, which are
     * milliseconds.
     */
    public static final int ONE_HOUR_IN_SEC = 3600;
    public static final int ONE_MIN_IN_SEC = 60;
    /**
     * ONE_DAY = 86,400,000, ONE_HOUR = 3,600,000 and ONE_MINUTE = 60,000. All fit in an int, but
     * 25 * ONE_DAY = 2,160,000,000 exceeds Integer.MAX_VALUE and wraps unless an operand is
     * widened to long first.
     */
    public static final int ONE_DAY = 24 * 60 * 60 * ONE_SEC_IN_MILLS;
    public static final int ONE_HOUR = 60 * 60 * ONE_SEC_IN_MILLS;
    public static final int ONE_MINUTE = 60 * ONE_SEC_IN_MILLS;

    /**
     * The same -1 sentinel in long, float and, at NOT_VALID, int form, so each numeric type has a
     * matching "not valid" marker.
     */
    public static final long NOT_VALID_LONG = -1L;
    public static final float NOT_VALID_FLOAT = -1.0F;
    public static final float DEFAULT_SCALE_RATE = 1.0F;

    public final static int NOT_VALID = -1;

    /**
     * Counts of 2 audio streams and 1 subtitle stream.
     */
    public final static int CHANGEABLE_AUDIO_STREAM_COUNTS = 2;
    public final static int CHANGEABLE_SUBTITLE_STREAM_COUNTS = 1;

    /**
     * Four refresh intervals of increasing length, 16, 100, 1000 and 3000, chosen per state:
     * normal, subtitle rendering, background play and hidden.
     */
    public static final int PROGRESS_REFRESH_INTERVAL = 16;
    public static final int PROGRESS_REFRESH_INTERVAL_WHEN_SUBTITLE_RENDERING = 100;
    public static final int PROGRESS_REFRESH_INTERVAL_WHEN_BGPLAY = 1000;
    public static final int PROGRESS_REFRESH_INTERVAL_WHEN_HIDE = 3000;

    public static final String STAMINA_MODE_DIALOG_NOT_SHOW_AGAIN_PREFS = "stamina_mode_dialog_not_show_again_prefs";

    public static final String ASSETS_FONT_DIR = "fonts/";

    public static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Lowercase scheme names for comparison with Uri.getScheme(); DrmChecker compares against
     * RTSP_SCHEME and HTTPS_SCHEME but not against HTTP_SCHEME.
     */
    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";
    public static final String RTSP_SCHEME = "rtsp";

    public static final String DLNA_AUTHORITY = "com.velnenor.dlna.provider.cds";

    public static final String PA_SERVICE_PACKAGE_NAME = "com.velnenor.playanywhere";

    /**
     * Together with the package name above and the action below, this names one external player
     * service.
     */
    public static final String PA_SERVICE_CLASS_NAME = "com.velnenor.playanywhere.player.PlayAnywherePlayerService";

    public static final String PA_SERVICE_INTENT_ACTION = "com.velnenor.playanywhere.intent.action.PLAYANYWHERE_PLAYER_SERVICE";

    /**
     * Private constructor; together with the final modifier it means the class only serves as a
     * holder of static values.
     */
    private Constants() {
    }

    /**
     * All availables intent actions, intent extras and values consumed by Video.
     */
    @SuppressWarnings("CheckStyle")
    public final static class Intent {

        /**
         * Every ACTION_ constant below appends a suffix to this base, e.g. ACTION_VIEW becomes
         * "com.sonyericsson.album.video.action.VIEW".
         */
        private static final String ACTION_BASE = "com.sonyericsson.album.video" + ".action";

        public static final String KEY_CHECK_REMOTE_PLAYBACK = "key_check_remote_playback";

        /**
         * Two distinct keys for a title: the platform's standard EXTRA_TITLE name here, and the
         * plain "title" from Constants.TITLE on KEY_TITLE_OLD.
         */
        public static final String KEY_TITLE = android.content.Intent.EXTRA_TITLE;

        public static final String KEY_TITLE_OLD = Constants.TITLE;

        // The key used to get the thumbnail image resource id from the intent
        public static final String KEY_THUMBNAIL_IMAGE_RESOURCE = "key_thumbnail_image_resource";

        /**
         * The two values below are the view-mode strings that sit alongside KEY_VIEW_MODE.
         */
        public static final String VIEW_MODE_CINEMA_VIEW = "cinema_view";

        public static final String VIEW_MODE_CINEMA_REVIEW = "cinema_review";

        public static final String KEY_VIEW_MODE = "view_mode";

        public static final String KEY_AUDIO_SESSION_ID = "key_audio_session_id";

        public static final String KEY_ATTACH_PLAYER = "attach_player";

        public static final String KEY_SCREEN_ORIENTATION_SENSOR = "screen_orientation_sensor";

        public static final String KEY_AUTO_START = "key_auto_start";

        public static final String ACTION_VIEW = ACTION_BASE + ".VIEW";

        public static final String ACTION_SOUND_SETTINGS = ACTION_BASE + ".SOUND_SETTINGS";

        public final static String KEY_SHOW_TOAST_STRING_ID
                = "show_toast_string_id";

        public final static String KEY_SHOW_TOAST_DURATION
                = "show_toast_duration";

        /**
         * Intent sent by the Player to finish the player.
         */
        public static final String ACTION_FINISH_PLAYER = ACTION_BASE + ".FINISH_PLAYER";

        /**
         * Intent sent to show an android toast instead in far end device.
         */
        public static final String ACTION_SHOW_TOAST = ACTION_BASE + ".SHOW_TOAST";

        /**
         * Private constructor so the nested holder, like the outer class, is never instantiated.
         */
        private Intent() {
        }
    }
}
