// Stand-in for the phone's colour extraction library (com.sonyericsson.colorextraction, not served
// by any registry): the main colour of an image is the most common colour, counted in 4096 bins of
// 4 bits per channel and given as the average of the pixels in the winning bin.
package com.sonyericsson.colorextraction.evaluator;

import android.graphics.Color;

import com.sonyericsson.colorextraction.ColorInfo;

/**
 * Picks the colour that covers most of an image.
 */
public class MainColorEvaluator {

    private static final int BINS = 4096;

    /**
     * @param pixels the pixels of the image, 0xAARRGGBB; fully transparent pixels are skipped
     * @return the main colour, or null if no pixel is visible
     */
    public ColorInfo evaluate(int[] pixels) {
        int[] count = new int[BINS];
        long[] red = new long[BINS];
        long[] green = new long[BINS];
        long[] blue = new long[BINS];
        for (int pixel : pixels) {
            if (Color.alpha(pixel) == 0) {
                continue;
            }
            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);
            int bin = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
            count[bin]++;
            red[bin] += r;
            green[bin] += g;
            blue[bin] += b;
        }
        int best = -1;
        for (int i = 0; i < BINS; i++) {
            if (count[i] > 0 && (best < 0 || count[i] > count[best])) {
                best = i;
            }
        }
        if (best < 0) {
            return null;
        }
        int n = count[best];
        return new ColorInfo(Color.rgb((int) (red[best] / n), (int) (green[best] / n),
                (int) (blue[best] / n)));
    }
}
