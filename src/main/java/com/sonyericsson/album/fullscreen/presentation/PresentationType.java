package com.sonyericsson.album.fullscreen.presentation;

/*******************************************************************************
 * Enum to identify different presentation modes
 ******************************************************************************/
public enum PresentationType {
    /**
     * Image browsing mode.
     */
    IMAGE_BROWSER,
    /**
     * Image zoom mode.
     */
    IMAGE_ZOOMER,
    /**
     * Slide show mode.
     */
    SLIDESHOW,
    /**
     * Multi image browser mode.
     */
    MULTI_IMAGE_BROWSER,
    /**
     * Multi image zoom mode.
     */
    MULTI_IMAGE_ZOOMER,
    /**
     * Multi image transition mode
     */
    MULTI_IMAGE_TRANSITION,
    /**
     * Selected image browser mode
     */
    SELECTED_IMAGE_BROWSER,
    /**
     * Selected image zoom mode
     */
    SELECTED_IMAGE_ZOOMER,
    /**
     * Manual burst image browser mode
     */
    MANUAL_BURST_IMAGE_BROWSER,
    /**
     * Manual burst image zoom mode
     */
    MANUAL_BURST_IMAGE_ZOOMER,
    /**
     * Manual burst transition mode
     */
    MANUAL_BURST_TRANSITION,
    /**
     * Burst playback mode
     */
    BURST_PLAYBACK,
    /**
     * No mode
     */
    NONE
}
