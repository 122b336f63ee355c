package com.sonyericsson.album.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.imageio.DecodedImageFactory;

import java.util.concurrent.CountDownLatch;

/**
 * Intended to provide useful functionality related to image decoding.
 */
public class ImageUtil {

    /**
     * Columns read for video rows. Orientation is not requested, so it stays 0 for videos.
     */
    private static final String[] PROJECTION_VIDEO = new String[] {
            MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DATE_MODIFIED
    };

    private static final String[] PROJECTION_IMAGE = new String[] {
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    /**
     * Shared by every notification thumbnail request. It uses the HIGH quality size on both axes
     * and RGB_565 (no alpha, two bytes per pixel), with caching on. It decodes the full image
     * rather than the EXIF thumbnail.
     */
    private static final ImageRequestConfig sThumbnailConfigHigh;
    static {
        sThumbnailConfigHigh = new ImageRequestConfig.Builder(
                BitmapOptionsManager.getImageSize(BitmapQuality.HIGH),
                BitmapOptionsManager.getImageSize(BitmapQuality.HIGH))
                .setConfig(Bitmap.Config.RGB_565)
                .setUseCaching(true)
                .setUseExifThumbnail(false)
                .setEnableSynchronousResponse(true)
                .create();
    }

    private ImageUtil() {
    }

    /**
     * Crops the bitmap so that the result is square. Also recycles the input.
     *
     * @param srcImage The image to crop.
     * @return The cropped image.
     */
    public static DecodedImage cropToSquare(DecodedImage srcImage) {
        // Keeps the shorter side and centres the crop along the longer one. Example: 400x300 gives
        // 300x300 with cropMarginW 50, so source columns 50 to 349 are kept. An odd difference
        // gives a half-pixel margin, e.g. 401 wide gives 50.5.
        float srcHeight = srcImage.getHeight();
        float srcWidth = srcImage.getWidth();
        float outputHeight = srcHeight;
        float outputWidth = srcWidth;
        float cropMarginH = 0;
        float cropMarginW = 0;

        if (srcWidth > srcHeight) {
            outputWidth = srcHeight;
            cropMarginW = (srcWidth - srcHeight) / 2f;
        } else {
            outputHeight = srcWidth;
            cropMarginH = (srcHeight - srcWidth) / 2f;
        }

        Canvas canvas = new Canvas();
        Bitmap output = Bitmap.createBitmap((int) outputWidth, (int) outputHeight, srcImage
                .getData().getConfig());
        canvas.setBitmap(output);

        canvas.drawBitmap(srcImage.getData(),
                -cropMarginW,
                -cropMarginH, null);
        // The source is recycled here, so callers must not use srcImage after this call. The
        // returned image wraps the new bitmap.
        srcImage.recycle();
        return DecodedImageFactory.createDecodedImageFromBitmap(output);
    }

    /**
     * Gets a thumbnail bitmap suitable as notification icon.
     *
     * @param context A context.
     * @param contentUri The uri pointing to the image or video file.
     * @return The bitmap.
     */
    public static Bitmap getNotificationThumbnail(Context context, Uri contentUri) {
        long dateModified = 0;
        int orientation = 0;
        String filePath = "";
        // A null or empty MIME type is handled as video, so the video projection is used.
        String mimeType = context.getContentResolver().getType(contentUri);
        boolean isImage = false;
        if (!TextUtils.isEmpty(mimeType)) {
            isImage = mimeType.startsWith("image");
        }

        Cursor cursor = QueryWrapper.query(context.getContentResolver(), contentUri,
                isImage ? PROJECTION_IMAGE : PROJECTION_VIDEO);
        if (cursor != null) {
            try {
                // With no row, path, date and orientation keep their initial values.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    dateModified = cursor.getLong(
                            cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                    if (isImage) {
                        orientation = cursor.getInt(
                                cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        NotificationImageListener listener = new NotificationImageListener();
        ImageRequest request = new ImageRequest(filePath, sThumbnailConfigHigh, listener);

        // DATE_MODIFIED is in seconds and is scaled to milliseconds first. The identity becomes
        // the cache key, so the same path, date and orientation map to the same cached entry.
        long identity = Utils.calculateIdentity(dateModified * 1000L, orientation,
                filePath);
        request.setCacheKey(Long.toString(identity));
        request.setDrmStatus(2);

        ImageCache imageCache = AlbumCache.getInstance(context);
        // The cache instance is closed even when retrieval throws, and only after the answer came:
        // closing the last reference shuts the cache down and drops the pending request.
        try {
            imageCache.retrieveImage(request);
            // Blocks until one of the listener callbacks has run. Returns null when retrieval
            // failed.
            return listener.getResult();
        } finally {
            imageCache.close();
        }
    }

    /**
     * Validates that a rotation degree value (i.e. 0, 90 180 or 270) is valid, and returns a valid
     * rotation (so a value that will result in an upright image) if it isn't.
     *
     * @param rotationDegrees Rotation value in degrees.
     * @return A valid rotation value in degrees.
     */
    public static int getValidatedRotation(int rotationDegrees) {
        switch (rotationDegrees) {
            // -1 is passed through unchanged, along with the four upright values.
            case -1:
            case 0:
            case 90:
            case 180:
            case 270:
                return rotationDegrees;
            default:
                // Java's % keeps the sign of the dividend, so 360 is added before the second
                // modulo. Examples: -90 gives 270 and 450 gives 90. 45 is not a multiple of 90 and
                // becomes 0.
                int valid = (rotationDegrees % 360 + 360) % 360;
                if (valid % 90 != 0) {
                    Logger.w("Invalid rotation: " + rotationDegrees + " defaulting to 0...");
                    valid = 0;
                }
                return valid;
        }
    }

    /**
     * One-shot listener. The latch starts at 1 and either callback releases it. The latch also
     * makes the bitmap written by the callback visible to the thread returning from await.
     */
    private static class NotificationImageListener implements ImageCache.ImageListener {

        private Bitmap mResult = null;
        private final CountDownLatch mLatch = new CountDownLatch(1);

        public NotificationImageListener() {
            mResult = null;
        }

        public Bitmap getResult() {
            try {
                // If interrupted, returns whatever has been set so far, which is null when no
                // image has arrived.
                mLatch.await();
            } catch (InterruptedException e) {
                Logger.d("ImageUtil.getThumbnail() was interrupted");
            }
            return mResult;
        }

        @Override
        public void onImageRetrieveFail(ErrorInfo errorInfo, Object userData) {
            mLatch.countDown();
        }

        @Override
        public void onImageRetrieveSuccess(DecodedImage image, Object userData) {
            mResult = image.getData();
            mLatch.countDown();
        }
    }

    /**
     * Deletes cached image thumbnail for the given URI.
     *
     * @param uri                    A URI for the image.
     * @param context                A context.
     */
    public static void removeItemFromCache(String uri, Context context) {
        ImageCache imageCache = null;
        try {
            // getInstance may throw before assignment, hence the null check in finally. The key is
            // the given string as-is.
            imageCache = AlbumCache.getInstance(context);
            imageCache.purgeItemWithKey(uri, null);
        } finally {
            if (imageCache != null) {
                imageCache.close();
            }
        }
    }

}
