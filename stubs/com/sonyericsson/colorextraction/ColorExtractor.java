// Stand-in for the phone's colour extraction library (com.sonyericsson.colorextraction, not served
// by any registry): reads the pixels of a bitmap and lets the evaluator pick the colour.
package com.sonyericsson.colorextraction;

import android.graphics.Bitmap;

import com.sonyericsson.colorextraction.evaluator.MainColorEvaluator;

/**
 * Extracts a colour from a bitmap with the given evaluator.
 */
public class ColorExtractor {

    private final MainColorEvaluator mEvaluator;

    /**
     * @param evaluator picks the colour from the pixels
     */
    public ColorExtractor(MainColorEvaluator evaluator) {
        mEvaluator = evaluator;
    }

    /**
     * @param bitmap the image
     * @return the colour of the image, or null if the bitmap is null, recycled or empty
     */
    public ColorInfo extract(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0
                || bitmap.getHeight() == 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return mEvaluator.evaluate(pixels);
    }
}
