package com.sonyericsson.album.dashboard.plugins.extension;

/**
 * A class defining static final variables for the DashboardExtension API.
 */
public final class DashboardExtension {

    /**
     * Holds only API constants and is never instantiated. These keys are the contract with
     * extension apps. An extension activity must handle ACTION_VIEW_ALBUM_TILE, declare meta-data
     * for TILE_BACKGROUND_ICON and TILE_TITLE, and request TILES_PERMISSION in its manifest and be
     * granted it, or ExtensionManager drops it.
     */
    private DashboardExtension() {
    }

    /** The permission needed to be able to make a Dashboard Extension. */
    public static final String TILES_PERMISSION = "com.velnenor.media.permission.TILES_ACCESS";

    /**
     * The action that specifies action when pressing the Dashboard tile.
     * Used by the album Activity.
     */
    public static final String ACTION_VIEW_ALBUM_TILE
            = "com.velnenor.media.dashboard.ACTION_VIEW_ALBUM_TILE";

    /**
     * The action that views the Movies Activity from the extension.
     * Used by the extension Activity.
     */
    public static final String ACTION_VIEW_MOVIE_TILE
            = "com.velnenor.media.dashboard.ACTION_VIEW_MOVIE_TILE";

    /**
     * The action that views the Music Activity from the extension.
     * Used by the extension Activity.
     */
    public static final String ACTION_VIEW_MUSIC_TILE
            = "com.velnenor.media.dashboard.ACTION_VIEW_MUSIC_TILE";

    /**
     * The resource id to the background icon file from the extension.
     * Used by the album Activity to get the background image. (Must be an @drawable id)
     */
    public static final String TILE_BACKGROUND_ICON
            = "com.velnenor.media.dashboard.BACKGROUND_ICON";

    /**
     * The resource id to the small icon from the extension.
     * Used by the album Activity to get the small icon. (Must be an @drawable id)
     */
    public static final String TILE_SMALL_ICON
            = "com.velnenor.media.dashboard.SMALL_ICON";

    /**
     * The resource id to the title from the extension.
     * Used by the album Activity to get the title. (Must be an @string id)
     */
    public static final String TILE_TITLE
            = "com.velnenor.media.dashboard.TITLE";

    /**
     * The resource id to the info from the extension.
     * Used by the album Activity to get the info. (Must be an @string id)
     */
    public static final String TILE_INFO
            = "com.velnenor.media.dashboard.INFO";
}
