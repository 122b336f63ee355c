package com.sonyericsson.album.fullscreen;

/**
 * Flags that may be used to configure the behavior of the Fullscreen.
 */
public enum FullscreenFlags {

    /**
     * Flag to do the intro fade.
     */
    INTRO_FADE,

    /**
     * Flag to force carousel into browse mode.
     */
    FORCE_BROWSE,

    /**
     * Flag to do the transition animation.
     */
    TRANSITION_ANIMATION,
}
