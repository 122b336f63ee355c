package com.sonyericsson.album.video.player.subtitle.util;

/**
 * This class supplies time expression data specified as offset value or clock
 * value.
 */
public class TimeExpression {
    /**
     * Holds milliseconds when built by FormatUtil. isOffset is true for unit-suffixed forms and
     * false for clock values.
     */
    public int value = 0;
    public final boolean isOffset;

    public TimeExpression(int tickOrOffset, boolean isOffset) {
        this.value = tickOrOffset;
        this.isOffset = isOffset;
    }

    @Override
    public String toString() {
        return value + " (offset=" + isOffset + ")";
    }
}
