package com.sonyericsson.album.online.upload.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background image loader.
 * <p />
 * The OnlineImageLoader class is an image loader implementation to perform image loading on a
 * background thread. Tasks can be scheduled and get the result feedback through the listener
 * supplied when taking the loading task.
 */
public class OnlineImageLoader {

    /**
     * Null before init and after stop. loadImage in those states throws NullPointerException.
     */
    private Handler mBgHandler;
    private Handler mMainThreadHandler;

    /**
     * Creates a new <code>OnlineImageLoader</code> instance.
     * <p />
     * You must call the init method before using this class.
     *
     * @param mainThreadHandler {@link Handler} instance on the named thread which image loading
     *            feedback shall be sent to.
     */
    public OnlineImageLoader(final Handler mainThreadHandler) {
        if (mainThreadHandler == null) {
            throw new IllegalArgumentException("Main thread must not be null");
        }
        mMainThreadHandler = mainThreadHandler;

    }

    /**
     * Initializes the ImageLoader instance by creating the background thread.
     */
    public void init() {
        // A single thread, so downloads run one at a time in the order they were requested.
        HandlerThread ht = new HandlerThread("OnlineImageLoaderThread");
        ht.start();
        mBgHandler = new Handler(ht.getLooper());
    }

    /**
     * Finalizes the ImageLoader instance by stopping the background thread Once this is called you
     * must not call init again before creating a new ImageLoader instance.
     */
    public void stop() {
        if (mBgHandler != null) {
            // Quitting discards queued downloads, whose listeners are never called. A download
            // already running still posts its result.
            mBgHandler.getLooper().quit();
            mBgHandler = null;
        }
    }

    /**
     * Initiate loading an image.
     *
     * @param uri Location of the image to download.
     * @param listener Receives the loaded bitmap on the main thread.
     */
    public void loadImage(final URI uri, final ImageLoaderListener listener) {

        // Requires init to have been called and stop not yet called.
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(uri);
                // Always posts, with a null bitmap when the download failed.
                mMainThreadHandler.post(new ImageLoadedNotificationTask(bitmap, listener));
            }
        });
    }

    /**
     * The implementations of this interface can receive results from the image loading.
     * <p />
     * An implementation of this interface is supplied when calling
     * {@link OnlineImageLoader#loadImage(URI,ImageLoaderListener)} and methods of this interface
     * are then called on the named thread supplied while creating the OnlineImageLoader.
     */
    public interface ImageLoaderListener {

        /**
         * Sends feedback from a background thread to the listener.
         * <p />
         * It's up to the implementation of this interface to check that this callback has not been
         * triggered for an image that the listener does not care about anymore.
         *
         * @param bitmap The bitmap.
         */
        void onImageLoaded(Bitmap bitmap);
    }

    /**
     * Carries a finished download to the main thread handler.
     */
    private static class ImageLoadedNotificationTask implements Runnable {
        private Bitmap mBitmap;
        private final ImageLoaderListener mListener;

        /**
         * Creates an instance of this class with the specified parameters.
         *
         * @param bitmap may be null if failed to be loaded.
         * @param listener This listener will receive the completion notification.
         */
        public ImageLoadedNotificationTask(final Bitmap bitmap,
                final ImageLoaderListener listener) {
            mBitmap = bitmap;
            mListener = listener;
        }

        @Override
        public void run() {
            if (mListener != null) {
                mListener.onImageLoaded(mBitmap);
            }
        }
    }

    /**
     * Creates a new Bitmap from an Uri.
     *
     * @param url to a image.
     * @return created Bitmap or null if error occurs.
     */
    public static Bitmap download(final URI url) {
        Bitmap bm = null;
        DefaultHttpClient client = new DefaultHttpClient();
        InputStream is = null;
        try {
            // A blocking network call; call it only from a background thread.
            is = client.execute(new HttpGet(url)).getEntity()
                    .getContent();
            // Content that cannot be decoded gives a null bitmap.
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // An I/O failure leaves bm null, so the caller receives null.
            Log.e("Album", "Could not create image from uri");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Album", "Could not close image stream");
                }
            }
            client.getConnectionManager().shutdown();
        }
        return bm;
    }
}
