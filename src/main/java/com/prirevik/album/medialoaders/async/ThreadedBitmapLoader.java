/*
 * Runs bitmap and source-information requests on thread pools and reports each to its listener,
 * with requests keyed by the caller's identifier. When there is a cache and fallback threads, a
 * bitmap request first runs lookUpCache on the fallback pool, then moves to the decoding pool
 * unless the cache held the exact bitmap. Otherwise it goes straight to decoding, where
 * CachedBitmapLoader still consults the cache when there is one. A shared cancellation flag lets
 * running work stop, and an atomic finished flag picks the single last callback among cancel,
 * complete and fail.
 */
package com.prirevik.album.medialoaders.async;

import android.graphics.Bitmap;

import com.prirevik.MutableBoolean;
import com.prirevik.album.AsyncBitmapLoader;
import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.BitmapRequestResultType;
import com.prirevik.album.Cache;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.album.cache.PersistentCacheController;
import com.prirevik.album.medialoaders.CachedBitmapLoader;
import com.prirevik.album.medialoaders.DecoderChain;
import com.prirevik.album.medialoaders.ImageIODecoder;
import com.prirevik.album.medialoaders.ThumbnailDecoder;
import com.prirevik.exceptions.OperationFailedException;
import com.prirevik.utils.concurrent.PriorityThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads bitmaps and source information on worker threads and reports them to the request's
 * listener. With a cache, the cache is looked up first on the fallback threads: a cached bitmap
 * of the requested kind is the final result, and a cached low resolution bitmap is reported as a
 * fallback while the source is decoded on the decoding threads. Every request ends with exactly
 * one of completed, cancelled or failed.
 */
public class ThreadedBitmapLoader implements AsyncBitmapLoader {

    /**
     * Each executor is awaited separately, so shutdown can wait up to twice this long.
     */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;

    private final ExecutorService mDecodeExecutor;

    private final ExecutorService mFallbackExecutor;

    private final PersistentCacheController mCache;

    private final CachedBitmapLoader mLoader;

    /**
     * Holds at most one live request per identifier and is guarded by synchronizing on the map
     * itself.
     */
    private final Map<Object, Request> mRequests = new HashMap<Object, Request>();

    /**
     * Creates a loader without cache.
     *
     * @param threadCount the number of decoding threads.
     * @param priority the Java thread priority of the decoding threads.
     */
    public ThreadedBitmapLoader(int threadCount, int priority) {
        // A fallback thread count of 0 and a null cache leave no fallback executor and no cache,
        // so every bitmap is decoded.
        this(threadCount, priority, 0, priority, null);
    }

    /**
     * Creates a loader with cache.
     *
     * @param threadCount the number of decoding threads.
     * @param priority the Java thread priority of the decoding threads.
     * @param threadCountFallback the number of threads looking up the cache.
     * @param priorityFallback the Java thread priority of those threads.
     * @param cache the cache controller, may be null.
     */
    public ThreadedBitmapLoader(int threadCount, int priority, int threadCountFallback,
            int priorityFallback, PersistentCacheController cache) {
        mDecodeExecutor = Executors.newFixedThreadPool(threadCount,
                new PriorityThreadFactory(priority, "ThreadedBitmapLoader"));
        // The fallback pool exists only with both a cache and a positive thread count; when it is
        // null, requestBitmap submits straight to decoding.
        mFallbackExecutor = cache != null && threadCountFallback > 0
                ? Executors.newFixedThreadPool(threadCountFallback,
                        new PriorityThreadFactory(priorityFallback, "ThreadedBitmapLoaderCache"))
                : null;
        mCache = cache;
        // The platform decoders do the decoding.
        DecoderChain decoders = new DecoderChain();
        decoders.addDecoder(new ImageIODecoder());
        decoders.addDecoder(new ThumbnailDecoder());
        // The image decoder is added before the video decoder, but their MIME prefixes don't
        // overlap, so at most one of them handles a given type.
        mLoader = new CachedBitmapLoader(decoders, cache);
    }

    @Override
    public void requestBitmap(Source source, BitmapLoaderOptions options,
            BitmapRequestListener listener, Object identifier) {
        // Registering before submitting makes the request cancellable by identifier from the
        // moment it is queued.
        Request request = register(new Request(source, options, listener, identifier));
        if (mFallbackExecutor != null) {
            submit(mFallbackExecutor, request, true);
        } else {
            submit(mDecodeExecutor, request, false);
        }
    }

    @Override
    public void requestSourceInfo(Source source, BitmapRequestListener listener,
            Object identifier) {
        // Null options mark a source-information request, which load recognizes.
        submit(mDecodeExecutor, register(new Request(source, null, listener, identifier)), false);
    }

    @Override
    public void cancelRequest(Object requestIdentifier) {
        Request request;
        synchronized (mRequests) {
            // The request is removed under the lock, but its cancel callback runs after the lock
            // is released.
            request = mRequests.remove(requestIdentifier);
        }
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void cancelAll() {
        List<Request> requests;
        synchronized (mRequests) {
            // The requests are copied under the lock so the listener callbacks run without holding
            // it.
            requests = new ArrayList<Request>(mRequests.values());
            mRequests.clear();
        }
        for (Request request : requests) {
            request.cancel();
        }
    }

    @Override
    public void requestShutdown() {
        // Already queued tasks still run after shutdown, but a cancelled request returns at once
        // from lookUpCache or load.
        mDecodeExecutor.shutdown();
        if (mFallbackExecutor != null) {
            mFallbackExecutor.shutdown();
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Cancelling first lets queued tasks return early, so the executors can finish within the
        // timeout.
        cancelAll();
        requestShutdown();
        mDecodeExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (mFallbackExecutor != null) {
            mFallbackExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
    }

    private Request register(Request request) {
        Request replaced;
        synchronized (mRequests) {
            // put returns the request previously stored under the same identifier, if there was
            // one.
            replaced = mRequests.put(request.mIdentifier, request);
        }
        // A new request under the same identifier replaces the old one.
        if (replaced != null) {
            replaced.cancel();
        }
        return request;
    }

    private void unregister(Request request) {
        synchronized (mRequests) {
            // The entry is removed only while it still maps to this request, so a newer request
            // under the same identifier stays registered.
            if (mRequests.get(request.mIdentifier) == request) {
                mRequests.remove(request.mIdentifier);
            }
        }
    }

    private void submit(ExecutorService executor, final Request request,
            final boolean cacheStage) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (cacheStage) {
                        request.lookUpCache();
                    } else {
                        request.load();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // A rejected task, as after shutdown, fails the request unless it has already
            // finished.
            request.fail(e);
        }
    }

    /** One request and the state that makes its last callback happen once. */
    private final class Request {

        private final Source mSource;

        private final BitmapLoaderOptions mOptions;

        private final BitmapRequestListener mListener;

        private final Object mIdentifier;

        /**
         * This flag is shared with CachedBitmapLoader.getBitmap, which checks it before and after
         * decoding; here it is read and written while synchronized on itself.
         */
        private final MutableBoolean mIsCancelled = new MutableBoolean(false);

        /**
         * Set by the first of cancel, complete or fail through compareAndSet, so only that one
         * calls the listener.
         */
        private final AtomicBoolean mIsFinished = new AtomicBoolean(false);

        Request(Source source, BitmapLoaderOptions options, BitmapRequestListener listener,
                Object identifier) {
            mSource = source;
            mOptions = options;
            mListener = listener;
            mIdentifier = identifier;
        }

        /**
         * The flag is set first so that running work sees the cancellation. onRequestCancelled is
         * called only if no completion or failure was reported before.
         */
        void cancel() {
            synchronized (mIsCancelled) {
                mIsCancelled.set(true);
            }
            if (mIsFinished.compareAndSet(false, true)) {
                mListener.onRequestCancelled(mSource, mIdentifier);
            }
        }

        boolean isCancelled() {
            synchronized (mIsCancelled) {
                return mIsCancelled.value();
            }
        }

        /**
         * This runs only on the fallback pool, which exists only with a cache, so mCache is
         * non-null here.
         */
        void lookUpCache() {
            if (isCancelled()) {
                return;
            }
            try {
                Cache cache = mCache.getCache(mSource.getDomain());
                MutableBoolean isFallback = new MutableBoolean(false);
                Bitmap cached = cache.getBitmap(mSource, mOptions, new SourceInfo(), isFallback);
                // An exact cache hit is the final result, and no decode follows.
                if (cached != null && !isFallback.value()) {
                    deliver(cached);
                    return;
                }
                // A low-resolution hit is reported as a fallback without ending the request;
                // decoding still follows below.
                if (cached != null && mOptions.getUseFallback() && !isCancelled()) {
                    mListener.onRequestResult(cached, cached.getWidth(), cached.getHeight(),
                            mSource, BitmapRequestResultType.LOW_RESOLUTION_FALLBACK,
                            mIdentifier);
                }
            } catch (Exception e) {
                // Decode from the source instead.
            }
            // Any exception from the cache lookup, including IllegalArgumentException for a domain
            // the controller doesn't know, falls through to decoding.
            submit(mDecodeExecutor, this, false);
        }

        void load() {
            if (isCancelled()) {
                return;
            }
            try {
                if (mOptions == null) {
                    SourceInfo info = mLoader.getSourceInfo(mSource);
                    if (!isCancelled()) {
                        mListener.onRequestResult(info, mSource,
                                BitmapRequestResultType.FINAL_RESULT, mIdentifier);
                    }
                    // complete runs even if a cancel arrived meanwhile; compareAndSet then makes
                    // it send no second callback.
                    complete();
                } else {
                    // getBitmap returns null when it sees the flag before decoding, and deliver
                    // then finds the request cancelled and only returns.
                    Bitmap bitmap = mLoader.getBitmap(mSource, mOptions, mIsCancelled);
                    deliver(bitmap);
                }
            } catch (Throwable t) {
                // Any Throwable, including errors thrown while decoding, ends the request through
                // fail.
                fail(t);
            }
        }

        void deliver(Bitmap bitmap) {
            if (isCancelled()) {
                // The cancellation was already reported.
                if (bitmap != null) {
                    // The cancellation was already reported, so the bitmap goes to no listener and
                    // is recycled here.
                    bitmap.recycle();
                }
                return;
            }
            if (bitmap == null) {
                // A null bitmap without a cancellation counts as a failure, so the request still
                // ends with one callback.
                fail(new OperationFailedException("No bitmap for " + mSource));
                return;
            }
            mListener.onRequestResult(bitmap, bitmap.getWidth(), bitmap.getHeight(), mSource,
                    BitmapRequestResultType.FINAL_RESULT, mIdentifier);
            complete();
        }

        void complete() {
            // The request is unregistered before the listener is called, and only if it is still
            // the one stored under its identifier.
            unregister(this);
            if (mIsFinished.compareAndSet(false, true)) {
                mListener.onRequestCompleted(mSource, mIdentifier);
            }
        }

        void fail(Throwable t) {
            unregister(this);
            if (mIsFinished.compareAndSet(false, true)) {
                mListener.onRequestFailed(t, mSource, mIdentifier);
            }
        }
    }
}
