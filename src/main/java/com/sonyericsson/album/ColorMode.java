package com.sonyericsson.album;

/**
 * The color mode for the system bars background colors.
 */
public enum ColorMode {

    /**
     * Primary colored background for status/navigation bars.
     */
    PRIMARY_COLOR,

    /**
     * Keep the previous color mode.
     */
    PREVIOUS_MODE,

    /**
     * Accent colored background for status/navigation bars.
     */
    ACCENT_COLOR,

    /**
     * Transparent background for the status bar and semi-transparent background for the navigation bar.
     */
    TRANSPARENT,

    /**
     * Ignore the status bar resulting in the colors of the fragments being shown behind the status bar overlay
     * and navigation bar and its overlay will be themed with a semi-transparent effect.
     */
    STATUS_BAR_OVERLAY,

    /**
     * Gradient background for the system bars, applied by BaseActivity after its first onResume,
     * once the visibility manager exists.
     */
    GRADIENT
}
