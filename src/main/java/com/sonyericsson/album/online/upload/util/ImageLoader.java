package com.sonyericsson.album.online.upload.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background image loader.
 * <p />
 * The ImageLoader class is an image loader implementation to perform image loading on a background
 * thread. Tasks can be scheduled and get the result feedback through the listener supplied when
 * taking the loading task.
 */
public class ImageLoader {

    /**
     * At most two images decode at the same time; further tasks wait in the executor queue.
     */
    private static final int NUMBER_OF_EXECUTOR_THREADS = 2;

    private final Handler mMainThreadHandler;
    private final ExecutorService mExecutor;
    private final ContentResolver mContentResolver;

    /**
     * Creates a new <code>ImageLoader</code> instance. This API call also creates the background
     * thread pool used to perform the image loading.
     *
     * @param cr The ContentResolver used to decode the images
     * @param mainThreadHandler {@link Handler} instance on the named thread which image loading
     *            feedback shall be sent to.
     */
    public ImageLoader(final ContentResolver cr, final Handler mainThreadHandler) {
        // Every result is posted to this handler, so it is mandatory. cr may be null; each decode
        // then yields null and listeners receive null bitmaps.
        if (mainThreadHandler == null) {
            throw new IllegalArgumentException("Main thread must not be null");
        }
        mMainThreadHandler = mainThreadHandler;
        mContentResolver = cr;
        mExecutor = Executors.newFixedThreadPool(NUMBER_OF_EXECUTOR_THREADS);
    }

    /**
     * Finalizes the ImageLoader instance by stopping the background thread. It's not allowed to
     * create a new image loading task after this method has been called.
     */
    public void stop() {
        // Already queued tasks still run and notify. Later loadImage calls return null.
        mExecutor.shutdown();
    }

    /**
     * Returns an image loading task object to handle a single image loading operation.
     *
     * @param uri Location of the image to load.
     * @param width image width
     * @param height image height
     * @param listener This instance will receive the loading result.
     * @return A task object which represents the scheduled image loading, or null if the loader
     *         has been stopped.
     */
    public ImageLoadTask loadImage(final Uri uri, final int width, final int height,
            final ImageLoaderListener listener) {
        // Stays null when the executor is shut down, so callers must handle a null task.
        InternalImageLoadTask internalTask = null;
        if (!mExecutor.isShutdown()) {
            internalTask = new InternalImageLoadTask(uri, width, height, listener);
            // submit keeps any exception from run inside the discarded Future. The listener is
            // then never called for that image.
            mExecutor.submit(internalTask);
        } else {
            Log.w("Album", "No background thread running.");
        }
        return internalTask;
    }

    /**
     * Class responsible for tasks to be performed in the image loading thread.
     * <p />
     * When you call ImageLoader.loadImage() a new instance of this class is created, stored,
     * scheduled for execution and then returned to the caller as an implementation of
     * {@link ImageLoadTask}.
     */
    private class InternalImageLoadTask extends ImageLoadTask {

        private ImageLoaderListener listener;
        private int width;
        private int height;
        private Uri uri;

        /**
         * Creates an instance of this class to load the image defined by supplied Uri parameter.
         *
         * @param uri Location of the image to load.
         * @param width image width
         * @param height image height
         * @param listener This listener instance will receive the loading result.
         */
        public InternalImageLoadTask(final Uri uri, final int width, final int height,
                final ImageLoaderListener listener) {
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (isCanceled()) {
                return;
            }
            Bitmap bitmap = ImageUtils.decodeImage(mContentResolver, uri,
                    width, height);
            if (bitmap != null) {
                // Arguments go as (height, width) to match getCenterCroppedBitmap(bm, newHeight,
                // newWidth). A width or height below 1 makes that call throw.
                bitmap = ImageUtils.getCenterCroppedBitmap(bitmap, height, width);
            }
            // Always posts, with a null bitmap when decoding failed, so the listener hears about
            // every task that completes.
            mMainThreadHandler.post(new ImageLoadedNotificationTask(uri, bitmap, listener));
        }
    }

    /**
     * Base class for an image loading task.
     * <p />
     * This class can be extended with more specific functionality, calling the
     * parent classes {@link #isCanceled} method to check if the task have been canceled.
     */
    public abstract class ImageLoadTask implements Runnable {

        /**
         * Atomic because cancelTask and the check can run on different threads.
         */
        private AtomicBoolean isCanceled = new AtomicBoolean(false);

        /**
         * Cancels this image loading task.
         */
        public void cancelTask() {
            isCanceled.set(true);
        }

        /**
         * Checks if this image loading task has been canceled.
         *
         * @return {@code true} if image loading should be stopped.
         */
        public boolean isCanceled() {
            return isCanceled.get();
        }
    }

    /**
     * The implementations of this interface can receive results from the image loading.
     * <p />
     * An implementation of this interface is supplied when calling
     * {@link ImageLoader#loadImage(Uri, int, int, ImageLoaderListener)} and methods of this
     * interface are then called on the named thread supplied while creating the ImageLoader.
     */
    public interface ImageLoaderListener {

        /**
         * Called with the result of an image loading.
         * <p />
         * It's up to the implementation of this interface to check that this callback has not been
         * triggered for an image that the listener does not care about anymore.
         *
         * @param uri Location of the image to load.
         * @param bitmap Loaded Bitmap, may be null if it failed to load.
         */
        void onImageLoaded(Uri uri, Bitmap bitmap);
    }

    /**
     * Support class used to notify a <code>ImageLoaderListener</code>.
     * <p />
     * A new instance of this class is posted to the main thread handler if the listener should be
     * notified.
     */
    private static class ImageLoadedNotificationTask implements Runnable {
        private Uri mUri;
        private Bitmap mBitmap;
        private final ImageLoaderListener mListener;

        /**
         * Creates an instance of this class with the specified parameters.
         *
         * @param uri Image Uri.
         * @param bitmap Loaded Bitmap, may be null if it failed to be loaded.
         * @param listener This listener will receive the completion notification.
         */
        public ImageLoadedNotificationTask(final Uri uri, final Bitmap bitmap,
                final ImageLoaderListener listener) {
            mUri = uri;
            mBitmap = bitmap;
            mListener = listener;
        }

        @Override
        public void run() {
            // A null listener is allowed, and the result is then dropped.
            if (mListener != null) {
                mListener.onImageLoaded(mUri, mBitmap);
            }
        }
    }
}
