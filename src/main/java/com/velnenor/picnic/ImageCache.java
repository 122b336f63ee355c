package com.velnenor.picnic;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.InputStream;

/**
 * This interface represents the image cache.
 *
 * <p>This is the primary API class in this library. There are different functions for
 * retrieving a thumbnail from an image.
 * The result can be in decoded format, as a stream or a file.</p>
 */
public interface ImageCache {

    /**
     * Rotation values for a request's setRotation, in degrees, the same unit
     * DecodedImage.getSourceRotation reports. Only these multiples of 90 are named here.
     */
    int ROTATION_0 = 0;
    int ROTATION_90 = 90;
    int ROTATION_180 = 180;
    int ROTATION_270 = 270;
    /**
     * Negative, so it can never equal one of the degree values above.
     */
    int ROTATION_AUTO = -1;

    /**
     * DRM status values for a request's setDrmStatus. They start at 1, so an int left at 0 matches
     * none of them.
     */
    int DRM_PROTECTION = 1;
    int DRM_NO_PROTECTION = 2;
    /**
     * For when neither state above is known. DrmRecognizer.isDrm returns a plain boolean, which
     * maps onto the first two values only.
     */
    int DRM_UNKNOWN = 3;

    /**
     * Returned by retrieveImage and prefetch when the method failed, in place of a request id.
     * Compare against it before keeping an id for cancelRequest.
     */
    long REQUEST_ID_INVALID = -1;

    /**
     * This interface delivers result from an asynchronous image retrieval.
     */
    interface ImageListener {

        /**
         * Called at successful retrieval.
         *
         * @param image The decoded image.
         * @param obj The object supplied with the request.
         */
        void onImageRetrieveSuccess(DecodedImage image, Object obj);

        /**
         * Called when the retrieval fails.
         *
         * @param info Detailed information about the error
         * @param obj The object supplied with the request.
         */
        void onImageRetrieveFail(ErrorInfo info, Object obj);
    }

    /**
     * This interface delivers result from an asynchronous task.
     */
    interface TaskListener {

        /**
         * Called when the task succeeds.
         */
        void onPicnicTaskSuccess();

        /**
         * Called if the task fails.
         *
         * @param info Detailed information about the error
         */
        void onPicnicTaskFail(ErrorInfo info);
    }

    /**
     * Retrieves the image described by the request; the result is delivered to the
     * listener of the request.
     *
     * @param request The image request.
     * @return The request id, or REQUEST_ID_INVALID if the method failed.
     * @throws IllegalArgumentException If the image request is invalid.
     */
    long retrieveImage(ImageRequest request) throws IllegalArgumentException;

    /**
     * Returns the un-decoded image byte stream.
     *
     * @param request The image request.
     * @return The stream to the image.
     * @throws IllegalArgumentException If the image request is invalid.
     * @throws PicnicException on error
     */
    InputStream getSourceStream(ImageSourceRequest request) throws IllegalArgumentException, PicnicException;

    /**
     * Returns a file descriptor to the unmodified image.
     *
     * @param request The image request.
     * @return File descriptor to the source image.
     * @throws PicnicException on error
     */
    ParcelFileDescriptor getSourceFile(ImageSourceRequest request) throws PicnicException;

    /**
     * Returns a file descriptor to the unmodified image.
     *
     * @param request The image request.
     * @param signal Signal used to cancel the operation.
     * @return File descriptor to the source image.
     * @throws PicnicException on error
     */
    ParcelFileDescriptor getSourceFile(ImageSourceRequest request, CancellationSignal signal) throws PicnicException;

    /**
     * Decodes the thumbnail described by the request.
     * The calling thread will block until the image has been decoded or an error occurs.
     *
     * @param request The image request.
     * @return The resulting thumbnail.
     * @throws PicnicException on error
     */
    DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request) throws PicnicException;

    /**
     * Decodes the thumbnail described by the request.
     * The calling thread will block until the image has been decoded or an error occurs.
     *
     * @param request The image request.
     * @param signal Signal used to cancel the operation.
     * @return The resulting thumbnail.
     * @throws PicnicException on error
     */
    DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request, CancellationSignal signal) throws PicnicException;

    /**
     * Returns a file descriptor to the thumbnail.
     *
     * @param request The image request.
     * @return File descriptor to the thumbnail.
     * @throws PicnicException on error
     */
    ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request) throws PicnicException;

    /**
     * Returns a file descriptor to the thumbnail.
     *
     * @param request The image request.
     * @param signal Signal used to cancel the operation.
     * @return File descriptor to the thumbnail.
     * @throws PicnicException on error
     */
    ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request, CancellationSignal signal) throws PicnicException;

    /**
     * Queries the cache for a set of thumbnails.
     *
     * @param cacheQuery Contains a filter to query for cache entries.
     * @return The query result.
     * @throws com.velnenor.picnic.PicnicException on error
     */
    CacheQueryResult queryCache(CacheQuery cacheQuery) throws PicnicException;

    /**
     * Queues a prefetch of the specified image.
     *
     * @param request The image request.
     * @return The request id, or REQUEST_ID_INVALID if the method failed.
     * @throws IllegalArgumentException If the thumbnail request is invalid.
     */
    long prefetch(ImageThumbnailRequest request) throws IllegalArgumentException;

    /**
     * Cancels a request.
     *
     * @param requestId The request id.
     * @return True if operation was cancelled, false otherwise.
     */
    boolean cancelRequest(long requestId);

    /**
     * Purges the cache.
     *
     * @param listener The listener.
     */
    void purge(TaskListener listener);

    /**
     * Purges the item with the specified cache key.
     *
     * @param key The cache key.
     * @param listener The listener.
     */
    void purgeItemWithKey(String key, TaskListener listener);

    /**
     * Purges the item with the specified path.
     *
     * @param uri The path.
     * @param listener The listener.
     */
    void purgeItemWithPath(String uri, TaskListener listener);

    /**
     * Closes the instance.
     */
    void close();
}
