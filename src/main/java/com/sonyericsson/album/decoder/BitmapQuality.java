package com.sonyericsson.album.decoder;

/**
 * The enum list of possible image quality.
 */
public enum BitmapQuality {
    /**
     * Used when better quality than {@link BitmapQuality#HIGH} is required.
     */
    ULTRA_HIGH,
    /**
     * Used when high quality thumbnails are required such as for full screen view.
     */
    HIGH,
    /**
     * Used when medium quality thumbnails are required.
     */
    MEDIUM,
    /**
     * Used when quality between medium and low is required.
     */
    MEDIUM_LOW,
    /**
     * Used when low quality thumbnails are required.
     */
    LOW;
}
