/*
 * Getters describing an image: cache key, key config, rotation and size, allocated size, and
 * optional source dimensions.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

public interface ImageDescription {
    String getCacheKey();
    Bitmap.Config getKeyConfig();
    int getKeyRotation();
    int getKeyWidth();
    int getKeyHeight();
    int getAllocatedWidth();
    int getAllocatedHeight();
    int getSourceWidth();
    int getSourceHeight();
    boolean hasSourceDimensions();
}
