package com.velnenor.socialengine.plugins.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility image decoding methods.
 */
public class ImageUtils {

    private static final int IMAGE_DP_SIZE = 270;

    // Never instantiated
    private ImageUtils() {
    }

    /**
     * Returns a bitmap subsampled towards a width of IMAGE_DP_SIZE dp to save memory.
     *
     * @param context used for opening the image stream and reading the display density
     * @param path    used for decoding image
     * @return a decoded bitmap or null.
     */
    public static Bitmap decodeResource(Context context, String path) {
        // Every failure (null inputs, a stream that cannot be opened or read) ends with image
        // still null, which is returned; exceptions are swallowed.
        InputStream inputStream = null;
        Bitmap image = null;
        if (path != null && context != null) {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                try {
                    inputStream = ImageUriHelper.createInputStream(context, uri);
                    //Get options from stream
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    //Only check bounds so we do not keep the image yet
                    options.inJustDecodeBounds = true;

                    BitmapFactory.Options dimensions = new BitmapFactory.Options();

                    // This bounds-only pass consumes the stream, so it is closed and reopened
                    // below before the real decode.
                    BitmapFactory.decodeStream(inputStream, null, options);

                    //Calculates desired dp-width to real pixels
                    float density = 1.0f;
                    // Density falls back to 1.0 when no window manager is available, so the target
                    // size is then taken as raw pixels.
                    DisplayMetrics metrics = new android.util.DisplayMetrics();
                    WindowManager wm = (WindowManager)
                            context.getSystemService(Context.WINDOW_SERVICE);
                    if (null != wm) {
                        wm.getDefaultDisplay().getMetrics(metrics);
                        density = metrics.density;
                    }

                    float imageAspectRatio = (float) options.outWidth / options.outHeight;
                    int desiredWidth = (int) (IMAGE_DP_SIZE * (double) density);
                    int desiredHeight = (int) ((double) IMAGE_DP_SIZE / imageAspectRatio * density);

                    // Example: density 2.0 and a 4000x3000 image give a desired size of 540x405,
                    // both factors ceil(7.41) = 8, and a decoded bitmap of about 500x375.
                    int scaleFactorX = (int) FloatMath.ceil(options.outWidth
                            / (float) desiredWidth);
                    int scaleFactorY = (int) FloatMath.ceil(options.outHeight
                            / (float) desiredHeight);
                    // Taking the smaller factor downsamples less, keeping the larger of the two
                    // possible results.
                    int scaleFactor = Math.min(scaleFactorX, scaleFactorY);

                    dimensions.inSampleSize = scaleFactor;
                    inputStream.close();
                    inputStream = ImageUriHelper.createInputStream(context, uri);
                    image = BitmapFactory.decodeStream(inputStream, null, dimensions);
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return image;
    }

}
