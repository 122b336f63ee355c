package com.sonyericsson.album.fullscreen.image;

import android.util.Pair;

/**
 * Class containing utility functions for handling image aspect and size.
 */
public class SizeUtil {

    private SizeUtil() {
    }

    /**
     * Calculate item width to obtain a certain aspect ratio and is limited by maxW.
     * @param maxW max width in 3D units.
     * @param maxH max height in 3D units.
     * @param ratioH aspect height (longer side).
     * @param ratioW aspect width (longer side).
     * @return maximum width form the three constraints.
     */
    public static float getAspectWidth(float maxW, float maxH, float ratioW, float ratioH) {
        // Gives the width that fills maxH at the ratio, capped by maxW. For example, maxW 4, maxH
        // 2 and ratio 16:9 give min(4, 3.56) = 3.56.
        return Math.min(maxW, ratioW / ratioH * maxH);
    }

    /**
     * Calculate item height to obtain a certain aspect ratio and is limited by maxH.
     * @param maxW max width in 3D units.
     * @param maxH max height in 3D units.
     * @param ratioH aspect height (longer side).
     * @param ratioW aspect width (longer side).
     * @return maximum height form the three constraints.
     */
    public static float getAspectHeight(float maxW, float maxH, float ratioW, float ratioH) {
        // Same rule for height. With maxW 4, maxH 2 and ratio 16:9 this gives min(2, 2.25) = 2.
        return Math.min(maxH, ratioH / ratioW * maxW);
    }

    /**
     * Calculate item size to obtain a certain aspect ratio.
     * @param maxW max width in 3D units.
     * @param maxH max height in 3D units.
     * @param ratioH aspect height (longer side).
     * @param ratioW aspect width (longer side).
     * @return the maximum size.
     */
    public static Pair<Float, Float> getAspect(float maxW, float maxH, float ratioW, float ratioH) {
        // The two sides are capped separately, but the tighter bound decides both. The pair
        // therefore always fits inside maxW by maxH and keeps ratioW:ratioH, here (3.56, 2).
        float w = getAspectWidth(maxW, maxH, ratioW, ratioH);
        float h = getAspectHeight(maxW, maxH, ratioW, ratioH);
        return new Pair<Float, Float>(w, h);
    }
}
