package com.sonyericsson.album.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpRequest;
import com.sonyericsson.album.online.http.HttpResponse;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The online image caches can be used to keep images in software memory that have
 * been downloaded from the web.
 * This cache will live longer than normal caches since it maintains its own soft and
 * hard list of cached items that don't always get the chance to dispose of cached items
 * before the OS kicks in and takes them away.
 * We store the latest images we have downloaded in a hard cache that is a map of Strings
 * to Bitmaps. If this cache gets full, which is around 20 images, we move those items to
 * our soft cache that holds items that *may* be evicted by the OS during runtime.
 */
public final class OnlineImageCache {

    /** 5 minute delay before cleaning the cache, since last cache use */
    private static final int DELAY_BEFORE_PURGE = 5 * 60 * 1000;

    /** Cache capacity for hard cache */
    private static final int HARD_CACHE_CAPACITY = 20;

    /** Interval between purges, delayed if the cache gets accessed or when a cached item is added */
    private Runnable mPurger;
    /**
     * Bound to the constructing thread's looper, so purges run on that thread and that thread
     * needs a looper.
     */
    private final Handler mPurgeHandler = new Handler();

    /** Will keep cache items until we clear them manually */
    private final Map<String, Bitmap> mHardBitmapCache =
            Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldestEntry) {
                    // Past HARD_CACHE_CAPACITY (20), this map demotes the least recently accessed
                    // entry to a soft reference instead of dropping it. Access order comes from
                    // the third constructor argument, true.
                    if (size() > HARD_CACHE_CAPACITY) {
                        mSoftBitmapCache.put(eldestEntry.getKey(), new SoftReference<>(eldestEntry.getValue()));
                        return true;
                    }
                    return false;
                }
            });

    /** Will keep soft reference cache items but allow resources to be reclaimed on OS HeapFull */
    private final Map<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<>(10);

    /** A mapping of all URLs that are pending and all listeners that want to know when they are loaded */
    private final Map<String, BitmapDownloaderTask> mJobs = new HashMap<>();

    /** Reference to context to allow creation of HTTP client */
    private final Context mContext;

    /**
     * Creates a new online image cache that can be used to store and return the latest downloaded images.
     * @param context Reference to application context
     */
    public OnlineImageCache(final Context context) {
        mContext = context;

        // A purge empties both caches entirely, not only the stale entries.
        mPurger = new Runnable() {
            @Override
            public void run() {
                clearCache();
            }
        };
    }

    /**
     * Destroys this image cache (there is currently no check if jobs are still going on).
     * All resources will be purged.
     */
    @SuppressWarnings("unused")
    public void destroy() {
        // The pending purge is removed first so it cannot run after destroy.
        mPurgeHandler.removeCallbacks(mPurger);
        clearCache();
        mPurger = null;
    }

    /**
     * Downloads the requested image to the given image view,
     * may use cached version if previously downloaded.
     * The cache offers speeded capabilities when a single request is performed.
     * If the desired image already exists locally, then it will be displayed immediately.
     * If the desired image does not exist locally, then it will be fetched in a new
     * separate background thread, and the default image will be shown in the mean time.
     *
     * @param view The view to display the image.
     * @param request The request that describes the image to fetch by URL.
     */
    public void download(final ImageView view, final HttpRequest request) {
        // Each call pushes the purge back. Both caches empty 300,000 ms (5 × 60 × 1000) after the
        // last download call.
        resetPurgeTimer();
        detachView(view);
        final Bitmap bitmap = getBitmapFromCache(request.getUrl());

        if (bitmap == null) {
            // The placeholder stays until the download task sets its result on the view.
            view.setImageResource(R.drawable.fbi_contact_photo_default);
            forceDownload(view, request, null);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Removes the given view from all pending downloads, so only its latest request updates it.
     * @param view The view to detach.
     */
    private void detachView(final ImageView view) {
        synchronized (mJobs) {
            for (BitmapDownloaderTask task : mJobs.values()) {
                task.mImageViews.remove(view);
            }
        }
    }

    /**
     * Downloads the requested image to the given image view,
     * may use cached version if previously downloaded. The cache offers speeded capabilities when a single
     * request is performed.
     * @param view The view to display the image.
     * @param url The url path to the image to fetch.
     */
    public void download(final ImageView view, final String url) {
        download(view, new HttpRequest(HttpMethod.GET, url));
    }

    /**
     * Fetches and displays the requested image, even if the desired image already exists locally,
     * in a separate background thread.
     * If another download for the specified is already going on, will assign the provided listener
     * and image view to the current download.
     *
     * @param request The request that describes the image to fetch by URL.
     * @param view The view to which the image will be downloaded.
     * @param listener Listener to be called when the image download is done (even if it's not shown).
     */
    private void forceDownload(final ImageView view, final HttpRequest request, final CacheUpdatedListener listener) {
        // This lock guards mJobs and each task's listener and view lists, which onPostExecute
        // drains under the same lock.
        synchronized (mJobs) {
            final String url = request.getUrl();
            // One download per URL. Later callers join the running task instead of starting
            // another.
            if (mJobs.containsKey(url)) {
                final BitmapDownloaderTask oldTask = mJobs.get(url);
                if (listener != null) {
                    oldTask.addListener(listener);
                }
                if (view != null) {
                    oldTask.addImageView(view);
                }
            } else {
                final BitmapDownloaderTask task = new BitmapDownloaderTask(listener, view, request);
                mJobs.put(url, task);
                task.execute();
            }
        }
    }

    /**
     * Fetches the image from the given URL and returns in directly to the caller.
     *
     * @param request The request that describes the image to fetch by URL.
     * @return The requested image.
     */
    private Bitmap downloadBitmap(final HttpRequest request) {
        Bitmap bitmap = null;
        final HttpStack httpStack = HttpStackFactory.newStack(mContext);

        try {
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpStack.performRequest(request);

                // A null response or a non-200 status yields a null bitmap without an exception.
                if (httpResponse != null && httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream in = httpResponse.getResponseAsStream();
                    if (in != null) {
                        // decodeStream returns null for undecodable data, and a null bitmap is
                        // never cached.
                        bitmap = BitmapFactory.decodeStream(in);
                    } else {
                        // Thrown so this case shares the logging path below. The finally block
                        // still disconnects.
                        throw new IOException("Empty response");
                    }
                }
            } finally {
                if (httpResponse != null) {
                    // Disconnects whether decoding succeeded, failed or threw.
                    httpResponse.disconnect();
                }
            }
        } catch (IOException ioE) {
            Logger.e("OnlineImageCache: Error downloading image", ioE);
        }
        return bitmap;
    }

    /**
     * Adds the given bitmap to our cache, unless it is null
     * because the download was not successful.
     *
     * @param url The lookup key that identifies the cached item
     * @param bitmap The fetched bitmap or null if download was unsuccessful
     */
    private void addBitmapToCache(final String url, final Bitmap bitmap) {
        // Failures are not cached, so a later request for the URL downloads again.
        if (bitmap != null) {
            mHardBitmapCache.put(url, bitmap);
        }
    }

    /**
     * @param url The lookup key that identifies the requested bitmap
     * @return The requested bitmap, or null if the url didn't match any cached bitmap.
     */
    private Bitmap getBitmapFromCache(final String url) {
        // A null URL fails here before any map lookup.
        Preconditions.checkNotNull(url);

        // First, check the hard cache
        Bitmap bitmap = mHardBitmapCache.get(url);
        // The hard cache is checked first. The soft cache is consulted only on a miss.
        if (bitmap != null) {
            return bitmap;
        }

        // If we were unsuccessful, check soft cache instead
        final SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
            if (bitmap != null) {
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                mSoftBitmapCache.remove(url);
            }
        }
        return null;
    }

    /**
     * Will clear all bitmaps in hard and in soft memory storage.
     */
    private void clearCache() {
        // Running jobs are unaffected and add their bitmaps once they finish.
        mHardBitmapCache.clear();
        mSoftBitmapCache.clear();
    }

    /**
     * Resets purge process timer.
     */
    private void resetPurgeTimer() {
        // Removing before posting keeps at most one purge pending.
        mPurgeHandler.removeCallbacks(mPurger);
        mPurgeHandler.postDelayed(mPurger, DELAY_BEFORE_PURGE);
    }

    /**
     * An asynchronous job that will download and store the requested online image.
     * The image will be download outside the main thread.
     */
    private class BitmapDownloaderTask extends AsyncTaskWrapper<String, Void, Bitmap> {

        private final List<CacheUpdatedListener> mListeners;
        private final List<ImageView> mImageViews;
        private final HttpRequest mRequest;

        /**
         * @param listener Listener to be called when the image is completely downloaded and ready to be used
         * @param imageView ImageView that will displayed the downloaded image
         * @param request The request that describes the image to fetch by URL.
         */
        public BitmapDownloaderTask(final CacheUpdatedListener listener, final ImageView imageView, final HttpRequest request) {
            // Capacity 1 because a task usually has a single waiter.
            mListeners = new ArrayList<>(1);
            mImageViews = new ArrayList<>(1);

            if (listener != null) {
                mListeners.add(listener);
            }
            if (imageView != null) {
                mImageViews.add(imageView);
            }

            mRequest = request;
        }

        /**
         * Adds a new listener that will be notified when the job is complete
         * @param listener Any object that implements CacheUpdatedListener
         */
        @SuppressWarnings("unused")
        public void addListener(final CacheUpdatedListener listener) {
            mListeners.add(listener);
        }

        /**
         * Adds a new ImageView where the image will also be displayed
         * @param imageView Any ImageView
         */
        public void addImageView(final ImageView imageView) {
            mImageViews.add(imageView);
        }

        @Override
        protected Bitmap doInBackground(final String... params) {
            return downloadBitmap(mRequest);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled result is discarded, so nothing is cached and waiters receive null.
            if (isCancelled()) {
                bitmap = null;
            }

            addBitmapToCache(mRequest.getUrl(), bitmap);

            synchronized (mJobs) {
                // Removing the job lets a later cache miss start a fresh download, for example
                // after a failure.
                mJobs.remove(mRequest.getUrl());

                for (CacheUpdatedListener listener : mListeners) {
                    listener.onCacheUpdated(bitmap);
                }
                // Cleared after delivery so the finished task holds no listeners or views.
                mListeners.clear();

                for (ImageView imageView : mImageViews) {
                    // On failure the bitmap is null and replaces the placeholder.
                    imageView.setImageBitmap(bitmap);
                }
                mImageViews.clear();
            }
        }
    }

    /**
     * Callback interfaces that will be invoked when a remote image has been downloaded
     */
    private interface CacheUpdatedListener {
        /**
         * Will be called when the user has downloaded and decoded remote image.
         *
         * @param image The downloaded bitmap image. May be null if the download was unsuccessful.
         */
        public void onCacheUpdated(Bitmap image);
    }

}
