package com.sonyericsson.album.view;

/**
 * StartupHint interface, for hints that can be loaded, shown and suppressed.
 */
public interface StartupHint {

    /**
     * Load the hint.
     */
    void load();

    /**
     * Show the hint.
     * @return has the hint been shown or not.
     */
    boolean show();

    /**
     * Suppress the hint.
     */
    void suppress();
}
