package com.sonyericsson.album.video.player.subtitle.util;

/**
 * Padding of the four sides of a region in pixels.
 */
public class PaddingF {
    public float before = 0f;
    public float after = 0f;
    public float start = 0f;
    public float end = 0f;

    /**
     * Sets every side to 0.
     */
    public void setEmpty() {
        before = 0f;
        after = 0f;
        start = 0f;
        end = 0f;
    }
}
