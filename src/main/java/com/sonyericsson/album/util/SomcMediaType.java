/*
 * Lists the media kinds the gallery tells apart. NONE is declared first, so it has ordinal zero
 * and is the first value that values() returns.
 */
package com.sonyericsson.album.util;

/**
 * An enum class for media types.
 *
 */
public enum SomcMediaType {
    NONE,
    BURST_COVER,
    BURST_IMAGE,
    HIGHLIGHT_MOVIE,
    MPO_IMAGE,
    SOUND_PHOTO,
    TIMESHIFT_COVER,
    TIMESHIFT_IMAGE,
    TIMESHIFT_VIDEO_HIGH_FRAME_RATE,
    TIMESHIFT_VIDEO_SLOW_MOTION,
    AR_EFFECT,
    SUPER_SLOW_ONESHOT,
    SUPER_SLOW_MOTION,
    SLOW_MOTION,
    HIGH_FRAME_RATE_120F,
    PREDICTIVE_CAPTURE_COVER
}
