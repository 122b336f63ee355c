package com.sonyericsson.album.online.upload.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class used for loading images.
 */
public class ImageUtils {

    /**
     * Static helpers only; this class is never instantiated.
     */
    private ImageUtils() {
    }

    /**
     * Creates a downsampled bitmap image corresponding to the specified Uri.
     *
     * @param cr The ContentResolver which is used to load the bitmap.
     * @param uri The location of the image.
     * @param maxWidth The maximum image width.
     * @param maxHeight The maximum image height.
     * @return A downsampled bitmap image of the specified Uri, or <code>null</code> if the image
     *         could not be found or loaded.
     */
    public static Bitmap decodeImage(final ContentResolver cr,
            final Uri uri, final int maxWidth, final int maxHeight) {
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (cr != null && uri != null) {
            String path = null;
            Cursor cursor = null;
            try {
                // Reads the file path from the _data column. If the query fails or finds no row,
                // path stays null; streams then open through the resolver, and no EXIF rotation is
                // applied.
                cursor = cr.query(uri, new String[] {
                        "_data"
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e("Album",
                        "Unexpected exception caught during query " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The bounds pass reads only the dimensions into options, without allocating pixels.
            options.inJustDecodeBounds = true;
            decodeImage(createInputStream(cr, uri, path), options);

            int widthRatio = 1;
            int heightRatio = 1;
            // outWidth and outHeight stay -1 when the bounds pass failed. A limit of 0 or less
            // also leaves the sample size at 1, which means a full-size decode.
            if (options.outWidth != -1 && options.outHeight != -1 && maxWidth > 0 && maxHeight > 0) {
                // Integer division: a 4000x3000 image with a 500x500 limit gives 8 and 6.
                widthRatio = Math.max(1, options.outWidth / maxWidth);
                heightRatio = Math.max(1, options.outHeight / maxHeight);
            }
            // Taking the smaller ratio keeps both sides near or above the limit. BitmapFactory
            // rounds the value down to a power of two, so 6 becomes 4 and gives 1000x750.
            options.inSampleSize = Math.min(widthRatio, heightRatio);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // A fresh stream is needed because the bounds pass closed the first one.
            bmp = decodeImage(createInputStream(cr, uri, path), options);
            // EXIF orientation can only be read from a file path, so content-only images are
            // returned unrotated.
            if (path != null && bmp != null) {
                float rotation = getRotation(path);

                if (rotation != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(rotation);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                }
            }
        }
        return bmp;
    }

    /**
     * Decodes image file a attempts to convert this to a <code>Bitmap</code>.
     *
     * @param inputStream Stream for reading the image.
     * @param options Options for decoding.
     * @return A <code>Bitmap</code> with the image data, or <code>null</code> if decoding failed.
     */
    public static Bitmap decodeImage(final InputStream inputStream,
            final BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            if (inputStream != null) {
                // While inJustDecodeBounds is set, this returns null and the result lives in
                // options.
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } finally {
            // The stream is always closed here; callers must not reuse it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("Album", "Failed to close file", e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Resizes a bitmap maintaining aspect ratio and centering the original image. Will return a new
     * center cropped bitmap of the given size.
     *
     * @param bm A bitmap.
     * @param newHeight Desired height in pixels.
     * @param newWidth Desired width in pixels.
     * @throws IllegalArgumentException if bm is null or newHeight or newWidth is < 1
     * @return A new center cropped bitmap, or null if out of memory.
     */
    public static Bitmap getCenterCroppedBitmap(Bitmap bm, final int newHeight, final int newWidth)
            throws NullPointerException, IllegalArgumentException {

        // A null bitmap raises IllegalArgumentException, not NullPointerException.
        if (bm == null) {
            throw new IllegalArgumentException("a bitmap must be provided");
        }

        if (newHeight < 1 || newWidth < 1) {
            throw new IllegalArgumentException("newHeight and newWidth must be > 0");
        }

        int origWidth = bm.getWidth();
        int origHeight = bm.getHeight();
        // When the size already matches, the same bitmap object is returned.
        if (origWidth != newWidth || origHeight != newHeight) {
            float scaledWidth = newWidth / (float)origWidth;
            float scaledHeight = newHeight / (float)origHeight;
            // The larger factor makes the scaled image cover the target in both dimensions. For
            // example, 1000x750 to 200x200 gives factors 0.2 and 0.267; using 0.267 scales to
            // 267x200.
            float downSizeRatio = scaledWidth < scaledHeight ? scaledHeight : scaledWidth;

            int tempWidth = Math.round(origWidth * downSizeRatio);
            int tempHeight = Math.round(origHeight * downSizeRatio);
            // Clamps to 1 so that very thin images still yield a valid bitmap size.
            tempWidth = tempWidth > 0 ? tempWidth : 1;
            tempHeight = tempHeight > 0 ? tempHeight : 1;

            Bitmap newBm = null;
            try {
                newBm = Bitmap.createScaledBitmap(bm, tempWidth, tempHeight,
                        true);
            } catch (OutOfMemoryError e) {
                // Running out of memory is reported as a null result rather than an error.
                return null;
            }
            // Reads back the dimensions actually produced by the scaling.
            tempWidth = newBm.getWidth();
            tempHeight = newBm.getHeight();

            Rect dst = new Rect(0, 0, newWidth, newHeight);
            Rect src = new Rect(0, 0, tempWidth, tempHeight);
            int rx = 0;
            int ry = 0;

            /* horizontal offset that centers the crop */
            if (tempWidth > newWidth) {
                // For 267x200 into 200x200, this gives round(67 / 2) = 34.
                rx = Math.round((tempWidth - newWidth) / 2.0f);
            }

            /* vertical offset that keeps a third of the excess above the crop */
            if (tempHeight > newHeight) {
                // For 200x300 into 200x200, this gives round(100 / 3) = 33, which keeps the upper
                // part of the image.
                ry = Math.round((tempHeight - newHeight) / 3.0f);
            }

            src.set(rx, ry, rx + newWidth, ry + newHeight);

            Bitmap result = null;
            try {
                result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                result = null;
            }

            if (result != null) {
                Canvas canvas = new Canvas(result);

                canvas.drawBitmap(newBm, src, dst, null);
            }
            // The scaled copy is released. If allocating the result failed, null is returned.
            newBm.recycle();
            bm = result;
        }
        return bm;
    }

    /**
     * Creates an input stream corresponding to the specified Uri and real file path.
     *
     * @param cr ContentResolver for creating the stream
     * @param uri Uri to create the stream from
     * @param path real path to create the stream from
     * @return an input stream, or <code>null</code> if the selected media could not be found
     */
    public static InputStream createInputStream(final ContentResolver cr,
            final Uri uri, final String path) {
        InputStream is = null;
        try {
            // An existing file is read directly. Otherwise, or when there is no path, the stream
            // opens through the resolver.
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    is = new BufferedInputStream(new FileInputStream(file));
                }
            }
            if (is == null) {
                if (cr != null && uri != null) {
                    is = cr.openInputStream(uri);
                }
            }
        } catch (FileNotFoundException e) {
            String fileName = null;
            if (path != null) {
                fileName = path;
            } else {
                fileName = uri.toString();
            }
            Log.e("Album", "Failed to create input stream for: " + fileName);
            is = null;
        }
        return is;
    }

    /**
     * Extracts the image rotation from an exif header.
     *
     * @param path A physical path.
     * @return Image rotation in degrees.
     */
    private static float getRotation(final String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            // A missing tag passes null to Integer.valueOf, which throws NumberFormatException and
            // yields 0. Flip orientations also yield 0.
            switch (Integer.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            Log.e("Album", "Failed to open file:" + path);
        } catch (NumberFormatException e) {
            // Missing or malformed orientation tag, treat as not rotated
            return 0;
        }
        return 0;
    }
}
