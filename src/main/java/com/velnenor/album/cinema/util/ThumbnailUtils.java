package com.velnenor.album.cinema.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

/***
 * Util class to get thumbnail.
 */
public class ThumbnailUtils {

    /**
     * Caps concurrent MediaMetadataRetriever use at five; a sixth caller blocks in acquire until
     * one is released.
     */
    private static final int SEMAPHORE_PERMITS = 5;
    private static final Semaphore SEMAPHORE_MEDIA_METADATA_RETRIEVER =
            new Semaphore(SEMAPHORE_PERMITS);

    /**
     * Position at which to extract the frame.
     */
    private static final long VIDEO_THUMBNAIL_POSITION_MICROS = 0L;

    /***
     * Returns the frame at microsecond 0.
     * @param context
     *            the context
     * @param videoId
     *            the ID of the media entry
     * @param preferredSize
     *            the preferred side size in pixels
     */
    public static Bitmap getVideoThumbnail(
            @NonNull Context context,
            long videoId,
            @IntRange(from = 1) int preferredSize) throws InterruptedException {

        Uri videoUri = ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, videoId);
        return getVideoThumbnail(context, videoUri, preferredSize);
    }

    /***
     * Returns the frame at microsecond 0.
     * @param context
     *            the context
     * @param videoUri
     *            the uri of video
     * @param preferredSize
     *            the preferred side size in pixels
     */
    public static Bitmap getVideoThumbnail(
            @NonNull Context context,
            @NonNull Uri videoUri,
            @IntRange(from = 1) int preferredSize) throws InterruptedException {

        // An interrupt while waiting throws before acquiring, so the finally below only ever
        // releases a permit that was taken.
        SEMAPHORE_MEDIA_METADATA_RETRIEVER.acquire();
        try {
            return createVideoThumbnail(context, videoUri, preferredSize);
        } finally {
            SEMAPHORE_MEDIA_METADATA_RETRIEVER.release();
        }
    }

    /***
     * Returns a scaled thumbnail of the frame at microsecond 0.
     * @param context
     *            the context
     * @param videoUri
     *            the uri of video
     * @param preferredSize preferred maximum width or height of returned bitmap
     * @return a bitmap with an width or height no greater than preferredSize
     * or null in case of exception.
     */
    private static Bitmap createVideoThumbnail(
            @NonNull Context context,
            @NonNull Uri videoUri,
            @IntRange(from = 1) int preferredSize) {
        // Without read access the retriever is never created, so a missing grant gives null rather
        // than an exception.
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);

            String stringWidth =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (stringWidth == null)
                return null;
            int width = Integer.parseInt(stringWidth);

            String stringHeight =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (stringHeight == null)
                return null;
            int height = Integer.parseInt(stringHeight);

            // Clamped to 1 so metadata reporting 0x0 cannot divide by zero.
            int maximumSide = Math.max(Math.max(width, height), 1);

            float scaleFactor = preferredSize / (float) maximumSide;

            // Only shrinks; a video smaller than preferredSize keeps its native size. Example:
            // 1920x1080 at 480 gives scale 0.25 and 480x270.
            if (scaleFactor < 1.0f) {
                width = (int) (width * scaleFactor);
                height = (int) (height * scaleFactor);
            }
            return retriever.getScaledFrameAtTime(
                    VIDEO_THUMBNAIL_POSITION_MICROS,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    width,
                    height);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            try {
                retriever.release();
            } catch (IOException e) {
                // Newer platforms declare the exception; the native side is freed anyway.
            }
        }
    }

    /***
     * Decodes and downsamples the image file.
     * @param context
     *            the context
     * @param imageId
     *            the ID of media entry
     * @param preferredSize preferred maximum width or height of returned bitmap
     * @return a bitmap with an width or height no greater than preferredSize,
     * or null in case of exception.
     */
    public static Bitmap getImageThumbnail(
            @NonNull Context context,
            long imageId,
            @IntRange(from = 1) int preferredSize) {

        Uri imageUri = ContentUris.withAppendedId(MediaUtils.URI_IMAGES, imageId);
        return getImageThumbnail(context, imageUri, preferredSize);
    }

    /***
     * Decodes and downsamples the image file.
     * @param context
     *            the context
     * @param imageUri
     *            the uri of image
     * @param preferredSize preferred maximum width or height of returned bitmap
     * @return a bitmap with an width or height no greater than preferredSize,
     * or null in case of exception.
     */
    public static Bitmap getImageThumbnail(
            @NonNull Context context,
            @NonNull Uri imageUri,
            @IntRange(from = 1) int preferredSize) {
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try (ParcelFileDescriptor pfd =
                     context.getContentResolver().openFileDescriptor(imageUri, "r")) {
            if (pfd == null)
                return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
            // outWidth and outHeight are -1 when the bounds decode fails, hence the clamp to 1.
            int maximumSide = Math.max(opts.outWidth, opts.outHeight);
            if (maximumSide < 1)
                maximumSide = 1;
            // A quotient of 0 or 1 decodes at full size; the decoder uses the nearest power of two
            // at or below the value. Example: 4000x3000 at 300 gives 13, decoded with 8 as
            // 500x375.
            opts.inSampleSize = maximumSide / preferredSize;

            opts.inJustDecodeBounds = false;

            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap original = BitmapFactory.decodeFileDescriptor(
                    pfd.getFileDescriptor(), null, opts);
            if (original == null)
                return null;

            int width = original.getWidth();
            int height = original.getHeight();

            // Finishes what sampling left. Continuing the example: 300/500 = 0.6, giving 300x225
            // before rotation.
            float scale = preferredSize / (float) Math.max(Math.max(width, height), 1);
            // A non-numeric orientation tag throws from here and ends in the catch below,
            // returning null.
            int orientation = getOrientationInDegree(context, imageUri);

            // Width and height passed are before rotation; a 90 or 270 turn swaps them in the
            // result.
            if (scale < 1.0f || orientation != 0) {
                Bitmap scaledRotated = createScaledRotatedBitmap(
                        original,
                        (int) (width * scale),
                        (int) (height * scale),
                        orientation,
                        true);
                return scaledRotated;
            }

            return original;

        } catch (Exception e) {
            return null;
        }
    }

    /***
     * Returns a scaled rotated bitmap based on desired rotation in degree and
     * scaling factor (sx, sy)
     *
     * @param original Bitmap to scale
     * @param newWidth New width, pixel number
     * @param newHeight New height, pixel number
     * @param orientationDegree Desired rotation, degree
     * @param filter Filtering during scaling or not
     * @return New scaled rotated bitmap
     */
    public static Bitmap createScaledRotatedBitmap(@NonNull Bitmap original,
                                                   int newWidth,
                                                   int newHeight,
                                                   int orientationDegree,
                                                   boolean filter) {
        Matrix matrix = new Matrix();
        int oldWidth = original.getWidth();
        int oldHeight = original.getHeight();
        // Scaling is skipped when the size already matches, leaving only the rotation.
        if (oldWidth != newWidth || oldHeight != newHeight) {
            float sx = (float) newWidth / oldWidth;
            float sy = (float) newHeight / oldHeight;
            // preScale followed by postRotate scales in the source axes first, then rotates, so
            // newWidth and newHeight refer to the unrotated image.
            matrix.preScale(sx, sy);
        }
        if (orientationDegree != 0) {
            matrix.postRotate(orientationDegree);
        }

        // The matrix is applied to the whole bitmap; with filter true, scaling is smoothed.
        return Bitmap.createBitmap(original, 0, 0, oldWidth, oldHeight, matrix, filter);
    }

    /**
     * Returns the orientation in degree
     * @param context
     *            the context
     * @param imageUri
     *            the source image uri
     * @return 90 if the source needs to be rotated 90 degrees clockwise,
     * 180 if the source needs to be rotated 180 degrees clockwise,
     * 270 if the source needs to be rotated 270 degrees clockwise
     * or 0 for no rotation required.
     */
    private static int getOrientationInDegree(@NonNull Context context, @NonNull Uri imageUri) {
        int orientation = 0;
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            // Only IOException is absorbed here; it yields 0, meaning no rotation.
            ExifInterface exif =
                    new ExifInterface(in);
            String orientationString =
                    exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (orientationString != null)
                switch (Integer.parseInt(orientationString)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        orientation = 90;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        orientation = 180;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        orientation = 270;
                        break;
                    }
                    // Flip and transpose orientations also end up as 0, so mirrored images are not
                    // corrected.
                    default: {
                        break;
                    }
                }
        } catch (IOException ex) {
            //we don't need to handle this exception.
        }
        return orientation;
    }

}
