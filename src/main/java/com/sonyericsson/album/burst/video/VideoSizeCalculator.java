package com.sonyericsson.album.burst.video;

import android.support.annotation.NonNull;

import com.sonyericsson.album.common.util.AspectRatio;
import com.sonyericsson.album.common.util.SizeUtils;

/**
 * Finds the largest video size of an aspect ratio whose longer side is at most a limit and whose
 * sides are multiples of the encoder's macroblock.
 */
class VideoSizeCalculator {

    /** Encoders work on 16x16 macroblocks. */
    private static final int MACROBLOCK_SIZE = 16;

    /**
     * Calculates the size.
     *
     * @param aspectRatio the aspect ratio of the image.
     * @param maxVideoSize the longest allowed side.
     * @return the size.
     */
    @NonNull
    VideoSize calculate(@NonNull AspectRatio aspectRatio, int maxVideoSize) {
        int widthRatio = aspectRatio.getWidthRatio();
        int heightRatio = aspectRatio.getHeightRatio();
        int targetWidth;
        int targetHeight;
        if (widthRatio >= heightRatio) {
            targetWidth = maxVideoSize;
            targetHeight = Math.max(1, (int) ((long) maxVideoSize * heightRatio / widthRatio));
        } else {
            targetHeight = maxVideoSize;
            targetWidth = Math.max(1, (int) ((long) maxVideoSize * widthRatio / heightRatio));
        }
        int[] size = SizeUtils.calculateMaxCommensurableSize(targetWidth, targetHeight,
                MACROBLOCK_SIZE);
        return new VideoSize(size[0], size[1], aspectRatio);
    }
}
