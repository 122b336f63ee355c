package com.sonyericsson.album.fullscreen.iqi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.LruCache;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Keeps the luminance histograms of the images that have been processed and makes the
 * intelligent IQI tone curve of an image from its histogram and the photo's parameter set.
 */
public class IQIToneCurve {

    private static final int PIXEL_SKIP = 0;

    private final LruCache<Integer, int[]> mHistograms;

    /**
     * Creates a new {@link IQIToneCurve} keeping the histograms of at most the given number of
     * images.
     *
     * @param cacheSize The size of the cache.
     */
    public IQIToneCurve(int cacheSize) {
        mHistograms = new LruCache<Integer, int[]>(cacheSize);
    }

    /**
     * Calculates the luminance histogram of an image and keeps it under the image's key, so that
     * {@link #getToneCurve} can make the tone curve of the image.
     *
     * @param configuration The IQI configuration (not needed for the histogram).
     * @param key The key of the image.
     * @param parameterSet The parameter set of the photo (the curve is made when fetched).
     * @param image The image data.
     * @param width The width of the sample area.
     * @param height The height of the sample area.
     * @return <code>true</code> if the histogram was calculated, <code>false</code> otherwise.
     */
    public boolean requestToneCurve(IQIConfiguration configuration, int key,
            IQIParameterSet parameterSet, Bitmap image, int width, int height) {
        int[] histogram = new int[ImageCalculation.HISTOGRAM_LENGTH];
        boolean calculated = ImageCalculation.calculateLuminanceHistogram(image,
                Math.min(width, image.getWidth()), Math.min(height, image.getHeight()),
                PIXEL_SKIP, histogram);
        if (calculated) {
            synchronized (mHistograms) {
                mHistograms.put(key, histogram);
            }
        } else {
            Logger.d("Luminance histogram not calculated for image " + key);
        }
        return calculated;
    }

    /**
     * Makes the tone curve texture (256 x 1 luminance) of an image from its histogram and the
     * preset tone curve points of the parameter set.
     *
     * @param key The key of the image.
     * @param parameterSet The parameter set of the photo, default if null.
     * @param configuration The IQI configuration holding the preset points.
     * @return the tone curve texture, or null if no histogram was calculated for the image.
     * @throws InterruptedException Not thrown by this implementation.
     */
    public Texture getToneCurve(int key, IQIParameterSet parameterSet,
            IQIConfiguration configuration) throws InterruptedException {
        int[] histogram;
        synchronized (mHistograms) {
            histogram = mHistograms.get(key);
        }
        if (histogram == null) {
            Logger.d("Luminance histogram not available for image " + key);
            return null;
        }
        final byte[] curve = new byte[ImageCalculation.TONECURVE_LENGTH];
        ImageCalculation.makeTonecurve(histogram, configuration.getCeSettings(parameterSet), curve);

        Texture texture = new Texture();
        texture.setMagFilter(GLES20.GL_NEAREST);
        texture.setMinFilter(GLES20.GL_NEAREST);
        texture.setGenerateMipmap(false);
        texture.setFormat(GLES20.GL_LUMINANCE);
        texture.setTarget(GLES20.GL_TEXTURE_2D);
        texture.setWidth(ImageCalculation.TONECURVE_LENGTH);
        texture.setHeight(1);
        texture.setData(new TextureData() {
            @Override
            public void loadTextureData(TextureLoaderContext context) {
                context.loadData(0, 0, curve, 0, curve.length);
            }
        });
        return texture;
    }
}
