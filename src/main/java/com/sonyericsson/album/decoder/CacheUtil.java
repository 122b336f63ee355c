package com.sonyericsson.album.decoder;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.util.Preconditions;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utility for cache queries.
 */
public final class CacheUtil {

    private CacheUtil() { }

    /**
     * Queries the cache for file descriptor of a source file.
     *
     * @param context The android context to locate the cache.
     * @param cacheKey The cache key.
     * @param path The path to query.
     * @param cancellationSignal The cancellation signal to signal cancel event.
     * @return The file descriptor from the cache.
     * @throws FileNotFoundException when the file could not be retrieved.
     * @see ImageCache#getSourceFile(ImageSourceRequest, android.os.CancellationSignal)
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(Context context, String cacheKey, String path,
                                                                            CancellationSignal cancellationSignal)
            throws FileNotFoundException {
        // Checking first avoids opening the cache for a request that is already cancelled.
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }
        // Every call obtains its own instance and closes it in the finally block, on both success
        // and failure.
        ImageCache imageCache = AlbumCache.getInstance(context);
        try {
            return Preconditions.checkNotNull(imageCache.getSourceFile(
                    new ImageSourceRequest(path, cacheKey),
                    cancellationSignal),
                    FileNotFoundException.class);
        } catch (PicnicException pe) {
            // When the failure was caused by cancellation, OperationCanceledException is thrown
            // instead of a FileNotFoundException.
            if (cancellationSignal != null) {
                cancellationSignal.throwIfCanceled();
            }
            // Only the message is kept. The PicnicException cause is not attached.
            throw new FileNotFoundException(pe.getMessage());
        } finally {
            imageCache.close();
        }
    }

    /**
     * Queries the cache for file descriptor of a thumbnail file.
     *
     * @param context The android context to locate the cache.
     * @param cacheKey The cache key.
     * @param path The path to query.
     * @param width The requested thumbnail width.
     * @param height The requested thumbnail height.
     * @param cancellationSignal The cancellation signal to signal cancel event.
     * @return The file descriptor from the cache.
     * @throws IOException when the thumbnail could not be retrieved.
     */
    public static ParcelFileDescriptor getThumbnailParcelFileDescriptor(Context context, String cacheKey, String path,
            int width, int height, CancellationSignal cancellationSignal) throws IOException {
        ImageCache imageCache = AlbumCache.getInstance(context);
        // Only the size is set. Every other request option keeps the builder defaults.
        ImageRequestConfig imageRequestConfig = new ImageRequestConfig.Builder(width, height).create();
        ImageThumbnailRequest thumbnailRequest = new ImageThumbnailRequest(path, imageRequestConfig);
        thumbnailRequest.setCacheKey(cacheKey);
        try {
            return imageCache.getThumbnailFile(thumbnailRequest, cancellationSignal);
        } catch (PicnicException pe) {
            if (cancellationSignal != null) {
                cancellationSignal.throwIfCanceled();
            }
            throw new IOException(pe.getMessage());
        } finally {
            imageCache.close();
        }
    }

    // TODO check max side?
    /**
     * Queries the cache to see if path has a cached file.
     *
     * @param context The android context to locate the cache.
     * @param cacheKey The cache key to query.
     * @param path The path of the image.
     * @param minWidth The minimum width of the image for the check.
     * @param minHeight The minimum height of the image for the check.
     * @return True if the image is cached or a corresponding thumbnail is at least of the required size.
     */
    public static boolean isCached(Context context, String cacheKey, String path, int minWidth,
            int minHeight) {
        // A null or empty path returns false without touching the cache. Otherwise the path is not
        // used; the lookup goes by cacheKey.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        ImageCache imageCache = AlbumCache.getInstance(context);
        boolean result = false;
        try {
            CacheQuery query = new CacheQuery.Builder().filterKey(cacheKey).create();
            CacheQueryResult cacheResult = imageCache.queryCache(query);
            if (cacheResult != null) {
                int numImages = cacheResult.getNumImages();
                for (int i = 0; i < numImages; i++) {
                    CacheQueryResult.ImageDescription image = cacheResult.getImage(i);
                    // Any fully cached source image is enough, whatever its size.
                    if (image.isCached()) {
                        return true;
                    }
                    // If either minimum is 0, only fully cached images count and thumbnails are
                    // ignored.
                    if (minWidth != 0 && minHeight != 0) {
                        // An unknown image dimension falls back to the requested minimum.
                        // Otherwise the requirement is clamped to the image size: for an 800 px
                        // wide image with minWidth 1024, an 800 px thumbnail is enough.
                        int imageWidth = image.getWidth() == null ? minWidth : image.getWidth().intValue();
                        int imageHeight = image.getHeight() == null ? minHeight : image.getHeight().intValue();
                        int width = Math.min(imageWidth, minWidth);
                        int height = Math.min(imageHeight, minHeight);
                        int numThumbnails = image.getNumThumbnails();
                        for (int j = 0; j < numThumbnails; j++) {
                            CacheQueryResult.Thumbnail thumbnail = image.getThumbnail(j);
                            // Either side reaching its bound is enough. Both are not required.
                            if (thumbnail.getWidth() >= width || thumbnail.getHeight() >= height) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (PicnicException pe) {
            // A failed query is reported as "not cached".
            result = false;
        } finally {
            // This also runs on the early returns inside the loop.
            imageCache.close();
        }
        // Reached only when no match was found, so this is always false.
        return result;
    }
}
