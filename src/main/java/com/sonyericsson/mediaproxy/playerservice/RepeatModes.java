package com.sonyericsson.mediaproxy.playerservice;

/**
 * Defines the possible repeat modes.
 */
public class RepeatModes {
    /**
     * No repeat.
     */
    public static final int REPEAT_MODE_OFF = 0;

    /**
     * Repeat the whole playlist.
     */
    public static final int REPEAT_MODE_ALL = 1;

    /**
     * Repeat the current track.
     */
    public static final int REPEAT_MODE_ONE = 2;

    /**
     * The private constructor blocks instantiation of this constants-only holder.
     */
    private RepeatModes() {
    }
}
