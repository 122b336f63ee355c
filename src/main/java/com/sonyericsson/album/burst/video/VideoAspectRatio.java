package com.sonyericsson.album.burst.video;

import android.support.annotation.Nullable;

import com.sonyericsson.album.common.util.AspectRatio;

/**
 * The aspect ratios that have a preset video size.
 */
enum VideoAspectRatio {
    LANDSCAPE_16_9(16, 9),
    PORTRAIT_16_9(9, 16),
    LANDSCAPE_4_3(4, 3),
    PORTRAIT_4_3(3, 4),
    SQUARE(1, 1);

    private final int mWidthRatio;
    private final int mHeightRatio;

    VideoAspectRatio(int widthRatio, int heightRatio) {
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
    }

    /**
     * Returns the constant of an image's aspect ratio.
     *
     * @param aspectRatio the reduced ratio of the image.
     * @return the constant, or null if the ratio has no preset.
     */
    @Nullable
    static VideoAspectRatio valueOf(AspectRatio aspectRatio) {
        for (VideoAspectRatio ratio : values()) {
            if (aspectRatio.equals(ratio.mWidthRatio, ratio.mHeightRatio)) {
                return ratio;
            }
        }
        return null;
    }
}
