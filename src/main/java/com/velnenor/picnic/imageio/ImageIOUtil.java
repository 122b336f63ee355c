/*
 * Integer sizing helpers for downscaled decoding: a power-of-two sample factor, an
 * aspect-preserving fit into a bounding box, and the size a dimension shrinks to under sampling.
 */
package com.velnenor.picnic.imageio;

import com.velnenor.picnic.util.Size;

class ImageIOUtil {
    private ImageIOUtil() {}
    /**
     * Divides the longer source side by its limit and rounds down to a power of two, e.g.
     * 4000x3000 into 1024x1024 gives 4000/1024 = 3, returned as 2.
     */
    public static int getAppropriateSampling(int maxWidth, int maxHeight,
            int sourceWidth, int sourceHeight) {
        int sample = 1;
        if (sourceWidth > maxWidth || sourceHeight > maxHeight) {
            if (sourceWidth > sourceHeight) {
                sample = sourceWidth / maxWidth;
            } else {
                sample = sourceHeight / maxHeight;
            }
        }
        return Integer.highestOneBit(sample);
    }

    /**
     * Sets the limiting side to its maximum and scales the other in proportion, rounding to
     * nearest, e.g. 4000x3000 into 1024x1024 gives 1024 and (3000*1024+2000)/4000 = 768; sizes
     * already inside the box are kept.
     */
    public static void getDestinationScaledWidthHeight(int sourceWidth, int sourceHeight,
            int maxWidth, int maxHeight, Size rv) {
        int outWidth;
        int outHeight;
        if (sourceWidth > maxWidth || sourceHeight > maxHeight) {
            if (isHorizontalScale(sourceWidth, sourceHeight, maxWidth, maxHeight)) {
                outWidth = maxWidth;
                outHeight = (sourceHeight * outWidth + (sourceWidth / 2)) / sourceWidth;
            } else {
                outHeight = maxHeight;
                outWidth = (sourceWidth * outHeight + (sourceHeight / 2)) / sourceHeight;
            }
        } else {
            outWidth = sourceWidth;
            outHeight = sourceHeight;
        }
        rv.mWidth = outWidth;
        rv.mHeight = outHeight;
    }

    /**
     * Ceiling division by the highest power of two not above sampleSize, e.g. 1001 with sample 3
     * uses 2 and gives 501; a sample of zero or less returns the width unchanged.
     */
    public static int getDownsampledSize(int sourceWidth, int sampleSize) {
        final int hob = Integer.highestOneBit(sampleSize);
        if (hob > 0) {
            return (sourceWidth + (hob - 1)) / hob;
        }
        return sourceWidth;
    }

    private static boolean isHorizontalScale(int sourceWidth, int sourceHeight, int maxWidth,
            int maxHeight) {
        // Width is the limiting side when its overshoot ratio is at least the height's, so a tie
        // scales by width.
        return ((float) sourceWidth / maxWidth) >= ((float) sourceHeight / maxHeight);
    }
}
