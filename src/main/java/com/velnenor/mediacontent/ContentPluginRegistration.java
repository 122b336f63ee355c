package com.velnenor.mediacontent;

/**
 * Registration constants for services starting a {@link android.content.ContentProvider}.
 */
public final class ContentPluginRegistration {

    /**
     * Defines the content type that the {@link android.content.ContentProvider} provides.
     */
    public static final String CONTENT_TYPE = "com.velnenor.mediacontent.CONTENT_TYPE";

    /**
     * Defines the API Level that the {@link android.content.ContentProvider} provides.
     */
    public static final String API_LEVEL = "com.velnenor.mediacontent.API_LEVEL";

    /** Image MediaContent type. Use with CONTENT_TYPE. */
    public static final String CONTENT_IMAGE = "image";

    /** Music MediaContent type. Use with CONTENT_TYPE. */
    public static final String CONTENT_MUSIC = "music";

    /** Video MediaContent type. Use with CONTENT_TYPE. */
    public static final String CONTENT_VIDEO = "video";

    /**
     * Define the plugin type the plugin provider is.
     */
    public static final String PLUGIN_TYPE = "com.velnenor.mediacontent.PLUGIN_TYPE";

    /** Plugin must present itself as a home media plug-in. Use with PLUGIN_TYPE. */
    public static final String TYPE_HOME_MEDIA = "home_media";

    /** Plugin must present itself as an online plug in. Use with PLUGIN_TYPE. */
    public static final String TYPE_ONLINE = "online";

    /**
     * Constants only; never instantiated. CONTENT_TYPE, API_LEVEL and PLUGIN_TYPE are keys. The
     * CONTENT_*, TYPE_* and APILevels values are what goes under them.
     */
    private ContentPluginRegistration() {
    }

    /**
     * The Media Content API level that the plugin provides.
     */
    // @formatter:off
    public static final class APILevels {
        /**
         * Levels are consecutive ints starting at 1, so they order numerically: THREE > TWO > ONE.
         */
        private APILevels() {
        }
        // @formatter:on

        /**
         * API Level One
         */
        public static final int ONE = 1;

        /**
         * API Level Two
         */
        public static final int TWO = 2;

        /**
         * API Level Three
         */
        public static final int THREE = 3;
    }
}
