/*
 * Turns a bitmap into a normal map in three passes over int ARGB pixel arrays: a grey height map
 * weighted by alpha and optionally blurred, a normal per pixel from neighbour height differences,
 * then optional box smoothing. generateNormalMap runs the passes and swaps two buffers between
 * them. Each pass reads one array and writes the other, except the normal pass, which writes in
 * place from its own copy of the heights. Every output pixel is opaque.
 */
package com.sonyericsson.scenic.ui.util;

import android.graphics.Bitmap;

/**
 * Takes a Bitmap as input and generates a Normal Map texture as output.
 */
public class NormalMapGenerator {

    // Averages every channel over the square neighbourhood of each pixel.
    private void avg4(int[] dst, final int[] src, int width, int height, int smoothFilterSize) {
        // A size of 0 means a one-pixel neighbourhood, so the pixels are copied unchanged.
        if (smoothFilterSize == 0) {
            System.arraycopy(src, 0, dst, 0, width * height);
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int blend = 0;
                    int blend_r = 0, blend_g = 0, blend_b = 0, blend_a = 0;

                    for (int filtery = -smoothFilterSize; filtery <= smoothFilterSize; filtery++) {
                        for (int filterx = -smoothFilterSize; filterx <= smoothFilterSize;
                                filterx++) {
                            // Samples outside the bitmap are skipped rather than clamped, so a
                            // border pixel averages fewer samples; with size 1 a corner pixel
                            // averages 4 of the 9.
                            if (y + filtery >= 0 && y + filtery < height && x + filterx >= 0
                                    && x + filterx < width) {
                                int index = (y + filtery) * width + x + filterx;
                                blend_b += src[index] >>> 0 & 0xFF;
                                blend_g += src[index] >>> 8 & 0xFF;
                                blend_r += src[index] >>> 16 & 0xFF;
                                blend_a += src[index] >>> 24 & 0xFF;
                                blend++;
                            }
                        }
                    }

                    // The divisor is never zero because the centre sample is always in bounds;
                    // each channel mean is truncated by integer division.
                    dst[y * width + x] = blend_b / blend & 0xFF
                            | (blend_g / blend & 0xFF) << 8
                            | (blend_r / blend & 0xFF) << 16
                            | (blend_a / blend & 0xFF) << 24;
                }
            }
        }
    }

    // Converts to alpha-weighted grey, blurred with a weighted filter when the size is not 0.
    private void blurToGrey(int[] dst, final int[] src, int width, int height, int blurFilterSize) {
        if (blurFilterSize == 0) {
            for (int y = 0; y < height; ++y)
                for (int x = 0; x < width; ++x) {
                    // blend, blend_b and blend_g hold bits 0-7, 8-15 and 16-23, and blend_r holds
                    // the top byte, which is alpha.
                    int blend = src[y * width + x] >>> 0 & 0xFF,
                            blend_b = src[y * width + x] >>> 8 & 0xFF,
                            blend_g = src[y * width + x] >>> 16 & 0xFF,
                            blend_r = src[y * width + x] >>> 24 & 0xFF,
                            a = (blend + blend_b + blend_g) / 3 * blend_r / 255 & 0xFF;

                    // The grey value is the colour mean scaled by alpha/255; for 0xFF808080 that
                    // is (128+128+128)/3*255/255 = 128, giving 0x80808080, so all four bytes carry
                    // the height.
                    dst[y * width + x] = a << 24 | (a << 8 | a | a << 16);
                }
        } else {
            for (int maxint, weight, blend, blend_b, blend_g, blend_r, y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    maxint = weight = blend = blend_b = blend_g = blend_r = 0;

                    for (int filterx = -blurFilterSize; filterx <= blurFilterSize; ++filterx) {
                        // The tent weight per axis drops linearly with distance; with size 1 the
                        // offsets -1, 0, 1 give 128, 255, 128, so multi is 16384 at a corner,
                        // 32640 at an edge and 65025 at the centre.
                        int faux = 255 - Math.abs(filterx) * 255 / (blurFilterSize + 1);

                        for (int filtery = -blurFilterSize; filtery <= blurFilterSize; ++filtery) {
                            int multi = (255 - Math.abs(filtery) * 255 / (blurFilterSize + 1))
                                    * faux;

                            if (y + filtery >= 0 && y + filtery < height && x + filterx >= 0
                                    && x + filterx < width) {
                                blend_b += multi * (src[(y + filtery) * width + x + filterx] >>> 0 & 0xFF);
                                blend_g += multi * (src[(y + filtery) * width + x + filterx] >>> 8 & 0xFF);
                                blend_r += multi * (src[(y + filtery) * width + x + filterx] >>> 16 & 0xFF);
                                blend += src[(y + filtery) * width + x + filterx] >>> 24 & 0xFF;
                                maxint++;
                                weight += multi;
                            }
                        }
                    }

                    // Divides out the summed tent weights of the in-bounds samples. Alpha is a
                    // plain, unweighted mean.
                    blend_b /= weight;
                    blend_g /= weight;
                    blend_r /= weight;
                    blend /= maxint;

                    // Same alpha-scaled grey as the unblurred branch, but built from the weighted
                    // colour means.
                    int a = (blend_b + blend_g + blend_r) / 3 * blend / 255 & 0xFF;

                    dst[y * width + x] = a << 24 | (a << 8 | a | a << 16);
                }
        }
    }

    /**
     * Generate a normal map.
     * @param source The source bitmap.
     * @param bumpSize The blur filter size used for the height map.
     * @param smoothSize The smoothing filter size applied to the normal map.
     * @param strength A multiplier of the strength of the normals.
     * @return The generated normal map.
     */
    public Bitmap generateNormalMap(Bitmap source, final int bumpSize, final int smoothSize,
            final float strength) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] sourcePixels = new int[width * height];
        source.getPixels(sourcePixels, 0, width, 0, 0, width, height);
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] destPixels = new int[width * height];

        // destPixels now holds the height map, and the next call turns it into the normal map in
        // place.
        blurToGrey(destPixels, sourcePixels, width, height, bumpSize);
        heightMapToNormalMap(destPixels, width, height, strength);
        // Smoothing writes back into sourcePixels, whose original colours are no longer needed,
        // and that array is what the bitmap receives.
        avg4(sourcePixels, destPixels, width, height, smoothSize);
        dest.setPixels(sourcePixels, 0, width, 0, 0, width, height);

        return dest;
    }

    private void heightMapToNormalMap(int[] data, int width, int height, float z) {
        int size = width * height;
        int[] height_map = new int[size];
        // The copy keeps the heights readable while data is overwritten, since each pixel reads
        // its neighbours' heights.
        System.arraycopy(data, 0, height_map, 0, size);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Neighbour indices are clamped at the borders, so there the difference is
                // one-sided.
                int x0 = x > 0 ? x - 1 : x;
                int y0 = y > 0 ? y - 1 : y;

                // Doubling a one-sided border difference brings it to the scale of the two-pixel
                // span an interior central difference covers.
                int sx = x == 0 || x == width - 1 ? 2 : 1;
                int sy = y == 0 || y == height - 1 ? 2 : 1;
                int y1 = y + 1 < height ? y + 1 : y;
                int x1 = x + 1 < width ? x + 1 : x;

                // Only the low byte is read, which is enough because the grey pass writes the same
                // value to every byte.
                float tmpy = -(sy * ((height_map[x + y0 * width] & 0xff)
                        - (height_map[x + y1 * width] & 0xff)));
                float tmpx = sx * ((height_map[x0 + y * width] & 0xff)
                        - (height_map[x1 + y * width] & 0xff));

                // Strength scales the slopes: a full 0-to-255 rise from left to right neighbour
                // with strength 1 gives tmpx = -1.
                tmpx = (tmpx / 255.0f) * z;
                tmpy = (tmpy / 255.0f) * z;

                // Normalises the vector (tmpx, 0.5, tmpy); on a flat area both slopes are 0, z_len
                // is 2 and the normal points straight up.
                float z_len = (float) (1 / Math.sqrt(tmpx * tmpx + tmpy * tmpy + 0.25f));
                float xs = tmpx * z_len;
                float ys = z_len * 0.5f;
                float zs = tmpy * z_len;

                // Each unit component in -1..1 maps to 0..255; the flat normal gives 127, 255 and
                // 127.
                int xpos = (int) (255 * 0.5f * (1.0f + xs));
                int ypos = (int) (255 * 0.5f * (1.0f + ys));
                int zpos = (int) (255 * 0.5f * (1.0f + zs));
                // The x component goes to red, the tmpy component to green and the upward
                // component to blue, so a flat pixel becomes 0xFF7F7FFF.
                int color = ((xpos & 0xff) << 16) | ((zpos & 0xff) << 8) | (ypos & 0xff);
                int rgb = color | 0xff << 24;
                data[x + y * width] = rgb;
            }
        }
    }
}
