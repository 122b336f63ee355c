/*
 * Decodes one image synchronously for fast viewing. A video Uri from the external media store is
 * first replaced by the file path in its DATA column. A no-cache request at the last quality step
 * then goes to the album cache. The calling thread waits on a latch until the listener reports
 * success or failure, or until the timeout passes. Once the request has been accepted, the cache
 * is force-closed after the wait whether or not a bitmap arrived.
 */
package com.sonyericsson.album.fastview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.ImageQualityManager;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BitmapFactory {
    /**
     * Default wait used by decodeFullscreenBitmap(Context, Uri); if no callback arrives within
     * 3000 ms, the method returns whatever has been stored so far, normally null.
     */
    private static final long TIME_OUT_MS = 3000;
    private static final boolean SHOULD_PREVIEW_WITH_IQI = false;

    /**
     * Decode bitmap with given Uri.
     * @param context the application context
     * @param uri Uri of the bitmap
     * @return bitmap decoded from the uri
     */
    public static Bitmap decodeFullscreenBitmap(Context context, Uri uri) {
        return decodeFullscreenBitmap(context, uri, TIME_OUT_MS);
    }

    /**
     * Decode bitmap with given Uri.
     * @param context the application context
     * @param uri Uri of the bitmap
     * @param timeout the maximum time to wait in ms
     * @return bitmap decoded from the uri
     */
    public static Bitmap decodeFullscreenBitmap(@NonNull final Context context,
                                                @NonNull Uri uri, long timeout) {
        // One-element array lets the anonymous listener hand the decoded bitmap back to this
        // method; it stays null on failure, on a null DecodedImage, or when the wait ends first.
        final Bitmap[] bitmap = new Bitmap[1];
        final CountDownLatch latch = new CountDownLatch(1);
        AlbumCache cache = AlbumCache.getInstance(context);
        // Only Uris under the external video collection are rewritten; any other Uri reaches the
        // cache as its string form unchanged.
        if (shouldConvertUri(uri)) {
            uri = convertUri(context, uri);
        }
        QualitySteps qualitySteps = ImageQualityManager.getSingleQuality(SHOULD_PREVIEW_WITH_IQI);
        // Takes the last entry of the single-quality steps, at index size() - 1, to build the
        // no-cache thumbnail config.
        ImageRequestConfig noCacheThumbnailConfig = BitmapOptionsManager.getNoCacheThumbnailConfig
                (qualitySteps.getQuality(qualitySteps.size() - 1));
        ImageRequest request = new ImageRequest(uri.toString(), noCacheThumbnailConfig, new ImageCache.ImageListener() {
            @Override
            public void onImageRetrieveSuccess(DecodedImage decodedImage, Object token) {
                if (decodedImage != null) {
                    bitmap[0] = decodedImage.getData();
                }
                latch.countDown();
            }

            @Override
            public void onImageRetrieveFail(ErrorInfo errorInfo, Object token) {
                latch.countDown();
            }
        });
        request.setDrmStatus(ImageCache.DRM_NO_PROTECTION);
        long handler = cache.retrieveImage(request);
        // A -1 handle is treated as a rejected request, so the method returns null at once without
        // waiting on the latch or closing the cache.
        if (handler == -1) {
            return null; // request failed
        }
        try {
            // The boolean from await is ignored, so a timeout and a completed callback both fall
            // through to the close and return.
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.e("Retrieve image time out");
        }
        cache.forceClose();
        return bitmap[0];
    }

    /**
     * Queries the DATA column for the Uri and returns its value parsed as a Uri; a null or empty
     * cursor leaves the original Uri unchanged, and an opened cursor is always closed.
     */
    private static Uri convertUri(Context context, Uri uri) {
        Cursor metaDataCursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (metaDataCursor != null) {
            try {
                if (metaDataCursor.moveToFirst()) {
                    uri = Uri.parse(metaDataCursor.getString(
                            metaDataCursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                }
            } finally {
                metaDataCursor.close();
            }
        }
        return uri;
    }

    private static boolean shouldConvertUri(Uri uri) {
        return isMediaProviderUriVideo(uri);
    }

    private static boolean isMediaProviderUriVideo(Uri uri) {
        // Prefix match on the string form, so item Uris made of the collection Uri followed by an
        // id also match.
        return uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }

}
