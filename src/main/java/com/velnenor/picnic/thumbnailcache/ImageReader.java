/*
 * Runs thumbnail retrieval requests on three execution domains: domain 0 reads the thumbnail
 * cache, and domains 1 and 2 read from the request's source data reader. read queues a request on
 * its domain and submits a pooled ReaderDelegate to that domain's executor. The delegate then
 * polls whichever request that domain's queue yields next, so delegates and requests are matched
 * only by count. A cache miss, or a disabled cache domain, re-queues the request on a source
 * domain, and a source read that yields nothing falls back to the cache without validation.
 * Results go to the single Listener, and shutdown or completeAndShutdown end all three executors.
 */
package com.velnenor.picnic.thumbnailcache;

import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ReadableThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.imageio.BitmapConverter;
import com.velnenor.picnic.imageio.ImageCacheIO;
import com.velnenor.picnic.imageio.ImageFileInput;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.BackgroundThreadPoolExecutor;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.ObjectPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ImageReader implements SourceDataReader.SourceDataUpdateListener {

    /** The maximum amount of delegate objects to keep in the object pool. */
    private static final int MAX_OBJECTS_IN_POOL = 500;

    /**
     * Each of the three executors is awaited in turn for this long, so either shutdown method can
     * wait up to three times this value.
     */
    private static final int SHUTDOWN_TIMEOUT_MS = 5000;

    /** Current index, used for naming the reader threads. */
    private static int sIndex = 1;

    /**
     * Nulled by both shutdown methods; every reader of it copies it into a local first, so a
     * concurrent nulling cannot lead to a call on null.
     */
    private volatile Listener mListener;

    /**
     * Set only by shutdown and checked under this object's monitor in read; once set, new requests
     * are ignored without any callback.
     */
    private boolean mIsShutdown;

    /**
     * Indexed by domain id: domain 0 is served by readFromCache, the others by readFromSource, and
     * sendToNextDomain picks 2 for online source readers and 1 otherwise.
     */
    private ExecutionDomain[] mDomains = new ExecutionDomain[3];

    /** The interface through which the image cache is used. */
    private final ReadableThumbnailArea mCache;

    private final ImageCacheIO mImageCacheIO;

    private final ImageFileInput mImageFileInput;

    /**
     * Nulled at shutdown; upscale reads it once into a local and allocates a new image when it is
     * null.
     */
    private volatile DecodedImageImplMemoryPool mImagePool;

    /**
     * Reuses ReaderDelegate objects: read takes one for each queued request, and complete returns
     * it after the run.
     */
    private final ObjectPool<ReaderDelegate> mReaderPool = new AmountLimitedObjectPool<>(
            new ObjectPool.Factory<ReaderDelegate>() {
                @Override
                public ReaderDelegate create() {
                    return new ReaderDelegate();
                }
            }, MAX_OBJECTS_IN_POOL);

    /**
     * Creates a new image reader.
     *
     * @param cache
     *            the cache storage.
     * @param imageCacheIO
     *            the cache image read/writer.
     * @param imageFileInput
     *            the image input to use when reading image data.
     * @param imagePool
     *            the image pool.
     * @param priority
     *            the thread priority to use in the reader thread pools.
     * @param order
     *            the order of handling the retrieve events.
     * @param localThreads
     *            the core thread count of each reader thread pool.
     * @param threads
     *            the maximum thread count of each reader thread pool.
     */
    public ImageReader(ReadableThumbnailArea cache,
            ImageCacheIO imageCacheIO,
            ImageFileInput imageFileInput,
            DecodedImageImplMemoryPool imagePool,
            int priority,
            RequestOrder order,
            int localThreads,
            int threads) {

        mCache = cache;
        mImageCacheIO = imageCacheIO;
        mImageFileInput = imageFileInput;
        mImagePool = imagePool;
        // Each domain gets its own queue from order.create(), so the request order applies per
        // domain. Each also gets its own executor with the same pool sizes, priority, a 60 second
        // keep-alive and an unbounded work queue.
        mDomains[0] = new ExecutionDomain(order.create(), new BackgroundThreadPoolExecutor(
                localThreads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ReaderThreadFactory()).setPriority(priority));
        mDomains[1] = new ExecutionDomain(order.create(), new BackgroundThreadPoolExecutor(
                localThreads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ReaderThreadFactory()).setPriority(priority));
        mDomains[2] = new ExecutionDomain(order.create(), new BackgroundThreadPoolExecutor(
                localThreads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ReaderThreadFactory()).setPriority(priority));
    }

    /**
     * Cancels a request.
     *
     * @param request
     *            the request.
     * @return True if canceled, false otherwise.
     */
    public synchronized boolean cancel(final RetrievalRequest request) {

        // Removes the request only while it still waits in its domain queue; once a delegate has
        // polled it, this returns false. The delegate submitted for a removed request later polls
        // the next queued request, or finds none and returns at once.
        return mDomains[request.getDomainId()].getQueue().remove(request);
    }

    /**
     * Enables or disables a domain.
     *
     * @param domain
     *            the domain.
     * @param enabled
     *            {@code true} if enabled, {@code false} otherwise.
     */
    public synchronized void setDomainEnabled(int domain, boolean enabled) {

        // Requests already queued stay queued; delegates still poll them, and ReaderDelegate.run
        // decides what a disabled domain does with them.
        mDomains[domain].setEnabled(enabled);
    }

    /**
     * Queues a read request, ready for execution.
     *
     * @param request
     *            the read request.
     */
    public synchronized void read(RetrievalRequest request) {

        if (!mIsShutdown) {
            addRequest(request);

            // The delegate is not tied to this request: it polls whatever its domain queue gives
            // next, so each queued request is matched by one submitted task.
            ReaderDelegate delegate = mReaderPool.get();
            delegate.mDomainId = request.getDomainId();
            try {
                mDomains[delegate.mDomainId].getExecutor().submit(delegate);
            } catch (RejectedExecutionException e) {
                // The executor is already stopped by completeAndShutdown, so the request is
                // processed on the calling thread instead.
                delegate.run();
            }
        }
    }

    /**
     * Decodes a thumbnail using data from the given reader, applying the settings in the given
     * thumbnail request.
     *
     * @param request
     *            the request.
     * @param lock
     *            the lock to perform the read with.
     * @return the image decoded.
     * @throws PicnicException
     *             if an error occured during read or decoding.
     */
    public DecodedImageImpl decodeThumbnailFromSource(ImageThumbnailRequest request,
            DataReadLock lock) throws PicnicException {

        DecodedImageImpl image;
        try {
            // A mime type set on the request wins; otherwise the lock supplies it.
            String sMimeType = request.getMimeType();
            if (sMimeType == null) {
                sMimeType = lock.getMimeType();
            }
            String sourceFileName = lock.getFileName();
            ImageRequestConfig config = request.getImageRequestConfig();
            boolean useSomcMetadata = config.getUseSomcMetadata();

            // A file name is preferred over the lock's input stream; when the lock gives neither,
            // a DATABASE_ERROR is thrown. The lock is not closed here, so closing it stays with
            // the caller.
            if (sourceFileName != null) {
                image = mImageFileInput.read(sourceFileName, sMimeType, config.getWidth(),
                        config.getHeight(), config.getConfig(), request.getRotation(),
                        false, false, useSomcMetadata);
            } else {
                InputStream inputStream = lock.getInput();
                if (inputStream != null) {
                    image = mImageFileInput.read(inputStream, sMimeType, config.getWidth(),
                            config.getHeight(), config.getConfig(), request.getRotation());
                } else {
                    throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                            "The database read lock does not provide a path or input stream."));
                }
            }

            // upscale returns the decoded image unchanged unless both requested sides exceed it.
            if (request.getImageRequestConfig().isUpscalingEnabled()) {
                image = upscale(request.getImageRequestConfig(), image);
            }

        } catch (IOException e) {
            // Only IOException is wrapped here; the DATABASE_ERROR thrown above propagates
            // unchanged.
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Decoding " + request.getPath(), e));
        }
        return image;
    }

    /**
     * Decodes a thumbnail using data from the given reader, applying the settings in the given
     * thumbnail request.
     *
     * @param request
     *            the request.
     * @param lock
     *            the lock to perform the read with.
     * @param cancellation
     *            the cancelation indicator.
     * @return the image decoded.
     * @throws PicnicException
     *             if an error occured during read or decoding.
     */
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request, ThumbnailReadLock lock,
            Cancellation cancellation) throws PicnicException {

        DecodedImageImpl image;
        try {
            ImageRequestConfig config = request.getImageRequestConfig();
            int width = config.getWidth();
            int height = config.getHeight();
            Bitmap.Config bitmapConfig = config.getConfig();
            // Value 2 is chosen when thumbnail alpha is requested and 0 otherwise, the same
            // mapping readCacheItem uses.
            int transparentColor =
                    config.getUseThumbnailAlpha() ? 2 : 0;
            InputStream inputStream = lock.getInput();

            // When the lock exposes no stream, its file is opened here, and only this locally
            // opened stream is closed in the finally block; a stream from the lock is left open.
            InputStream localInputStream = null;
            if (inputStream == null) {
                localInputStream = PicnicIO.openRead(lock.getFileName());
                inputStream = localInputStream;
            }

            try {
                // Read from the image cache.
                image = mImageCacheIO.read(inputStream, width, height, bitmapConfig,
                        request.getRotation(), transparentColor, lock.getFileMetadata());
                if (request.getImageRequestConfig().isUpscalingEnabled()) {
                    image = upscale(request.getImageRequestConfig(), image);
                }
            } finally {
                if (localInputStream != null) {
                    localInputStream.close();
                }
            }
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Decoding thumbnail", e));
        }
        return image;
    }

    /**
     * Upscale the bitmap to the size specified by the request.
     *
     * @param request
     *            the request.
     * @param image
     *            the image to manipulate.
     * @return the manipulated image.
     */
    public DecodedImageImpl upscale(ImageRequestConfig request, DecodedImageImpl image) {
        int width = request.getWidth();
        int height = request.getHeight();
        DecodedImageImpl scaledImage = image;

        /*
         * If the original image and the requested dimensions differs in orientation, the requested
         * dimensions are changed to match the original image.
         */
        if (image.getWidth() < image.getHeight() && width > height) {
            int swap = width;
            width = height;
            height = swap;
        }

        // Scales only when both requested sides exceed the image, keeping the aspect ratio.
        // Example: a 200x100 image with 800x600 gets height 100*800/200 = 400, so 800x400. A
        // 100x200 image with 600x800 gets width 100*800/200 = 400, so 400x800. Square images take
        // the second branch.
        if (width > image.getWidth() && height > image.getHeight()) {
            if (image.getWidth() > image.getHeight()) {
                height = (image.getHeight() * width) / image.getWidth();
            } else {
                width = (image.getWidth() * height) / image.getHeight();
            }

            // Read once into a local because shutdown may null the field concurrently; without a
            // pool a fresh DecodedImageImpl is constructed.
            DecodedImageImplMemoryPool imagePool = mImagePool;
            if (imagePool != null) {
                scaledImage = imagePool.get(width, height, request.getConfig());
            } else {
                scaledImage = new DecodedImageImpl(null, width, height, request.getConfig());
            }
            // Stretches the whole source bitmap over the full width x height target.
            BitmapConverter.blit(image.getData(), 0, 0, image.getWidth(), image.getHeight(), 0,
                    scaledImage.getData(), 0, 0, width, height, true);

            // init records the new size while carrying over the source size and rotation of the
            // original decode.
            BitmapUtil.copyProperties(image.getData(), scaledImage.getData());
            scaledImage.init(width, height, image.getSourceWidth(), image.getSourceHeight(),
                    image.getSourceRotation());

            // The original is recycled, so callers must use only the returned image; when no
            // scaling happens, the same object is returned and nothing is recycled.
            image.recycle();
        }
        return scaledImage;
    }

    /**
     * Completes pending requests and shuts down.
     */
    public void completeAndShutdown() {

        // shutdownNow stops the executors and returns the delegates that had not started. Running
        // them here on the calling thread processes the queued requests instead of failing them.
        // mIsShutdown stays false, so a cache miss forwarded meanwhile is still queued, and its
        // rejected submit runs it inline in read.
        List<Runnable> tasks = new ArrayList<>();
        for (ExecutionDomain domain : mDomains) {
            tasks.addAll(domain.getExecutor().shutdownNow());
        }

        for (Runnable task : tasks) {
            task.run();
        }

        try {
            // Waits for delegates already running on worker threads; an interrupt stops the
            // waiting and is only logged.
            for (ExecutionDomain domain : mDomains) {
                domain.getExecutor().awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.w("PICNIC", "Got exception during image reader shutdown.", e);
        }

        // After this, completion callbacks are dropped and upscale allocates without the pool.
        mListener = null;
        mImagePool = null;
    }

    /**
     * Shuts down.
     */
    public void shutdown() {

        // The queues are drained under the monitor together with setting mIsShutdown, so no
        // request can be queued after this snapshot is taken.
        ArrayList<RetrievalRequest> pending = new ArrayList<>();
        synchronized (this) {
            mIsShutdown = true;
            for (ExecutionDomain domain : mDomains) {
                pending.addAll(domain.getQueue());
                domain.getQueue().clear();
            }
        }

        // Running delegates are signalled through their Cancellation objects. Delegates not yet
        // started are discarded by shutdownNow; they would find empty queues anyway.
        for (ExecutionDomain domain : mDomains) {
            domain.cancelActive();
            domain.getExecutor().shutdownNow();
        }

        // Only non-prefetch requests get a SHUTDOWN_PENDING failure through their own image
        // listener; prefetch requests are dropped silently. These callbacks run outside the
        // monitor.
        for (int i = 0; i < pending.size(); i++) {
            RetrievalRequest request = pending.get(i);
            if (!request.isPrefetch()) {
                request.getRequestImageListener().onImageRetrieveFail(new ErrorInfo(
                        ErrorInfo.ErrorTypes.SHUTDOWN_PENDING,
                        "Shutdown is pending so failing oustanding requests"),
                        request.getRequestObject());
            }
        }

        try {
            for (ExecutionDomain domain : mDomains) {
                domain.getExecutor().awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.w("PICNIC", "Got exception during image reader shutdown.", e);
        }

        // Clearing the listener also lets setListener be called again.
        mListener = null;
        mImagePool = null;
    }

    @Override
    public void onSourceInvalidated(String path, String cacheKey) {

        // Reached through validateSourceData, which readFromCache passes this reader to; the path
        // is ignored and only the cache key reaches the listener.
        notifyCacheInvalid(cacheKey);
    }

    /**
     * Sets the listener for this object.
     *
     * @param listener
     *            the listener.
     */
    public void setListener(Listener listener) {

        // A second listener can be set only after a shutdown method has cleared the first.
        if (mListener != null) {
            throw new IllegalStateException("Listener already set.");
        }
        mListener = listener;
    }

    /**
     * Polling and registering the delegate's Cancellation happen under the same monitor shutdown
     * uses to drain the queues, so shutdown finds each request either still queued or with its
     * cancellation registered.
     */
    private synchronized RetrievalRequest getNextRequest(int domainId, Cancellation cancellation) {

        RetrievalRequest nextRequest = mDomains[domainId].getQueue().poll();
        if (nextRequest != null) {
            mDomains[domainId].addActive(cancellation);
        }
        return nextRequest;
    }

    /**
     * Every access to the domain queues (here, cancel, getNextRequest and shutdown) goes through
     * this object's monitor.
     */
    private synchronized void addRequest(RetrievalRequest request) {

        mDomains[request.getDomainId()].getQueue().offer(request);
    }

    private void notifyCacheInvalid(String cacheKey) {

        Listener listener = mListener;
        if (listener != null) {
            listener.onCacheInvalidated(cacheKey);
        }
    }

    /**
     * Like notifyCacheInvalid, copies the volatile listener first and drops the event when none is
     * set.
     */
    private void notifyCacheReadComplete(RetrievalRequest request) {

        Listener listener = mListener;
        if (listener != null) {
            listener.onCacheReadRequestComplete(request);
        }
    }

    /** Thread factory used by the image reader. */
    private static final class ReaderThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {

            return new ImageReaderThread(runnable);
        }
    }

    /** Extension of {@link Thread} used by the image reader. */
    private static final class ImageReaderThread extends Thread {

        /**
         * Creates a new reader thread.
         *
         * @param runnable
         *            the runnable to run in this thread.
         */
        public ImageReaderThread(Runnable runnable) {

            super(runnable);
            // Numbered from one static counter shared by all ImageReader instances.
            setName(ImageReaderThread.class.getSimpleName() + "_"
                    + (sIndex++));
        }
    }

    /**
     * Delegate class picking up requests on a certain domain, either reading in the image cache,
     * or fetching from source.
     */
    class ReaderDelegate implements Runnable {

        /**
         * Written by read before the submit and read on the worker thread, hence volatile;
         * sendToNextDomain changes the request's domain, not this field.
         */
        public volatile int mDomainId;

        /**
         * Reset at the start of each run and listed as active in its domain while a request runs,
         * so shutdown can cancel it.
         */
        private final Cancellation mCancellation = new Cancellation();

        /**
         * Reused by readFromCache for every lookup this delegate makes.
         */
        private final ThumbnailSearchValue mSearch = new ThumbnailSearchValue();

        @Override
        public void run() {

            mCancellation.reset();
            // A null result means the request this delegate was submitted for was cancelled or
            // already taken by another delegate.
            RetrievalRequest request = getNextRequest(mDomainId, mCancellation);
            if (request == null) {
                return;
            }

            try {
                if (mDomains[mDomainId].isEnabled()) {

                    SourceDataReader dataReader = request.getRequestSourceDataReader();
                    // -1 marks that no result has been produced yet.
                    request.setResultStatus(-1);
                    request.setResultSourceType(-1);

                    // On a cache miss the status stays -1, the request is re-queued on a source
                    // domain, and this return skips notification; the finally block still releases
                    // this delegate.
                    if (mDomainId == 0) {
                        readFromCache(request, true);
                        if (request.getResultStatus() == -1) {
                            sendToNextDomain(request);
                            return;
                        }
                    } else {
                        readFromSource(request, dataReader);
                    }
                    // Status 0 means image data was set. Upscaling happens here for both cache and
                    // source results because readCacheItem and readFromSource do not upscale.
                    // Status 1, from a matching prefetch, carries no data and is reported as is.
                    if (request.getResultStatus() == 0) {
                        DecodedImageImpl item = request.getResultData();
                        if (request.getRequestImageConfig().isUpscalingEnabled()) {
                            item = upscale(request.getRequestImageConfig(), item);
                            request.setResultData(item);
                        }
                        item.setCacheKey(request.getRequestCacheKey());
                    }
                    notifyCacheReadComplete(request);

                } else if (mDomainId == 0) {
                    // A disabled cache domain hands the request on by source type, just as on a
                    // cache miss.
                    sendToNextDomain(request);
                } else {
                    // A disabled source domain has nowhere to hand the request on, so it fails.
                    request.setResultStatus(-1);
                    request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                            "The source domain is disabled."));
                    notifyCacheReadComplete(request);
                }
            } catch (final OutOfMemoryError e) {
                // An OutOfMemoryError becomes an OUTOFMEMORY failure and the worker thread carries
                // on, while a RuntimeException is logged and rethrown to the executor; in both
                // cases complete still runs.
                request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.OUTOFMEMORY, "Out of memory.", e));
                notifyCacheReadComplete(request);
            } catch (final RuntimeException e) {
                Log.w("PICNIC", "Got exception during image read.", e);
                throw e;
            } finally {
                complete();
            }
        }

        /**
         * Called on cache miss and forwards the request to the next domain.
         *
         * @param request
         *            the forwarded request.
         */
        private void sendToNextDomain(RetrievalRequest request) {

            // Domain 2 serves online sources, domain 1 the others.
            if (request.getRequestSourceDataReader().isOnline()) {
                request.setDomainId(2);
            } else {
                request.setDomainId(1);
            }
            // read queues the request on the chosen domain and submits another pooled delegate for
            // it, while this delegate is released by its own finally block.
            read(request);
        }

        private void readFromSource(RetrievalRequest request, SourceDataReader dataReader) {

            String cacheKey = request.getRequestCacheKey();
            String path = request.getRequestPath();
            int width = request.getRequestImageConfig().getWidth();
            int height = request.getRequestImageConfig().getHeight();
            Bitmap.Config config = request.getRequestImageConfig().getConfig();
            String sMimeType = request.getRequestMimeType();
            int rotation = request.getRequestRotation();
            RequestParameterList parameters = request.getRequestParameters();
            boolean useExifThumbnail = request.getRequestImageConfig().getUseExifThumbnail();

            DataReadLock lock = null;
            try {
                // A null lock leaves the status at -1 with no error set. Only the file-name path
                // passes useExifThumbnail; the stream path takes no such flag.
                lock = dataReader.read(path, cacheKey, mCancellation, parameters);
                if (lock != null) {
                    if (sMimeType == null) {
                        sMimeType = lock.getMimeType();
                    }
                    String sourceFileName = lock.getFileName();
                    if (sourceFileName != null) {
                        boolean useSomcMetadata = request.getRequestImageConfig()
                                .getUseSomcMetadata();
                        request.setResultData(mImageFileInput.read(sourceFileName, sMimeType,
                                width, height, config, rotation, false, useExifThumbnail,
                                useSomcMetadata));
                    } else {
                        InputStream inputStream = lock.getInput();
                        if (inputStream != null) {
                            request.setResultData(mImageFileInput.read(inputStream, sMimeType,
                                    width, height, config, rotation));
                        } else {
                            throw new PicnicException(new ErrorInfo(
                                    ErrorInfo.ErrorTypes.DATABASE_ERROR,
                                    "The database read lock does not provide a path or input stream."));
                        }
                    }
                    // Status 0 and source type 2 are set only after decoding succeeds, so any
                    // throw leaves the status at -1.
                    request.setResultMetadata(lock.getFileMetadata());
                    request.setResultStatus(0);
                    request.setResultSourceType(2);
                }
            } catch (IOException e) {
                // Errors are stored on the request, not thrown, and stay there even if the cache
                // fallback below then supplies an image.
                request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, e.getMessage(), e));
            } catch (PicnicException e) {
                request.setError(e.getError());
            } finally {
                if (lock != null) {
                    // The lock is always closed.
                    lock.close();
                }
            }

            // Any source failure falls back to the cache with verifyCache false, so a cached
            // thumbnail is used without checking it against the source.
            if (request.getResultStatus() == -1) {
                readFromCache(request, false);
            }
        }

        private void readFromCache(RetrievalRequest request, boolean verifyCache) {

            // Read and validation failures are caught below and only leave the status at -1;
            // coming from domain 0, that sends the request on to a source domain.
            try {
                String key = request.getRequestCacheKey();
                ImageRequestConfig requestConfig = request.getRequestImageConfig();
                mSearch.reset(key, requestConfig.getConfig(), requestConfig.getWidth(),
                        requestConfig.getHeight());
                // A null lock is a cache miss and leaves the status at -1.
                ThumbnailReadLock lock = mCache.findAndLock(mSearch);
                if (lock != null) {
                    try {
                        Map<String, String> metadata = lock.getFileMetadata();
                        // Without verification the code defaults to 2, one of the two accepted
                        // values; any other validation result leaves the status at -1.
                        int errorCode = 2;
                        if (verifyCache) {
                            SourceDataReader dataReader = request.getRequestSourceDataReader();
                            errorCode = dataReader.validateSourceData(request.getRequestPath(),
                                    key, metadata, ImageReader.this, mCancellation,
                                    request.getRequestParameters());
                        }
                        if (errorCode == 2 || errorCode == 1) {
                            // A prefetch whose cached entry matches the request config gets status
                            // 1 and source type 1 without decoding; otherwise the entry is decoded
                            // as for a normal request.
                            if (request.isPrefetch()) {
                                if (CacheUtil.isCacheMatch(
                                        request.getRequestImageConfig(), lock)) {
                                    request.setResultSourceType(1);
                                    request.setResultStatus(1);
                                } else {
                                    request.setResultSourceType(3);
                                    readCacheItem(mImageCacheIO, request, lock);
                                }
                            } else {
                                readCacheItem(mImageCacheIO, request, lock);
                            }
                            // The access time is updated only for accepted entries, before the
                            // lock is released in the finally block.
                            mCache.updateLastAccess(lock);
                        }
                    } finally {
                        lock.close();
                    }
                }
            } catch (IOException e) {
                // Cache read error so keep result as unknown.
            } catch (PicnicException e) {
                // Cache read error so keep result as unknown.
            }
        }

        private void readCacheItem(ImageCacheIO imageCache, RetrievalRequest request,
                ThumbnailReadLock lock) throws IOException {
            InputStream inputStream;
            int width;
            int height;
            Bitmap.Config bitmapConfig;

            ImageRequestConfig config = request.getRequestImageConfig();
            width = config.getWidth();
            height = config.getHeight();
            bitmapConfig = config.getConfig();

            // Same mapping as in decodeThumbnail: 2 with thumbnail alpha, 0 without.
            int transparentColor = (config.getUseThumbnailAlpha()
                    ? 2
                    : 0);

            // A locally opened file stream is closed in the finally block; a stream supplied by
            // the lock is left to the lock.
            inputStream = lock.getInput();
            InputStream localInputStream = null;
            if (inputStream == null) {
                localInputStream = PicnicIO.openRead(lock.getFileName());
                inputStream = localInputStream;
            }
            try {
                request.setResultData(imageCache.read(inputStream, width, height,
                        bitmapConfig, request.getRequestRotation(), transparentColor,
                        lock.getFileMetadata()));
                request.setResultMetadata(lock.getFileMetadata());
                // Source type 1 marks an entry that CacheUtil.isCacheMatch accepts for the request
                // config, 3 one it does not.
                if (CacheUtil.isCacheMatch(request.getRequestImageConfig(), lock)) {
                    request.setResultSourceType(1);
                } else {
                    request.setResultSourceType(3);
                }
                // Set last, so a failed decode or metadata read leaves the status at -1.
                request.setResultStatus(0);
            } finally {
                if (localInputStream != null) {
                    localInputStream.close();
                }
            }
        }

        private void complete() {

            // Removing the Cancellation keeps a later cancelActive from touching this delegate
            // once it is back in the pool, which holds at most MAX_OBJECTS_IN_POOL delegates.
            mDomains[mDomainId].removeActive(mCancellation);
            ImageReader.this.mReaderPool.recycle(this);
        }
    }

    /**
     * Holds one domain's request queue, executor, active cancellations and enabled flag. The queue
     * is guarded by the ImageReader monitor, while the active list and the flag are guarded by
     * this object's own monitor.
     */
    private static class ExecutionDomain {

        private final Queue<RetrievalRequest> mQueue;

        private final ExecutorService mExecutor;

        private final List<Cancellation> mActive = new ArrayList<>();

        /**
         * Domains start enabled; only setDomainEnabled changes this.
         */
        private boolean mEnabled = true;

        public ExecutionDomain(Queue<RetrievalRequest> queue, ExecutorService executor) {

            mQueue = queue;
            mExecutor = executor;
        }

        public ExecutorService getExecutor() {

            return mExecutor;
        }

        public Queue<RetrievalRequest> getQueue() {

            return mQueue;
        }

        public synchronized void addActive(Cancellation cancellation) {

            mActive.add(cancellation);
        }

        public synchronized void removeActive(Cancellation cancellation) {

            mActive.remove(cancellation);
        }

        public synchronized void cancelActive() {

            // Cancels every active request and clears the list, so the delegates' later
            // removeActive calls find nothing to remove.
            for (Cancellation cancellation : mActive) {
                cancellation.cancel();
            }
            mActive.clear();
        }

        public synchronized void setEnabled(boolean enabled) {

            mEnabled = enabled;
        }

        public synchronized boolean isEnabled() {

            return mEnabled;
        }
    }

    /** Listener interface for supporting classes. */
    interface Listener {

        /**
         * Called from a reader thread, or from the thread running completeAndShutdown, with the
         * result status, data, metadata or error already set on the request.
         */
        void onCacheReadRequestComplete(RetrievalRequest request);

        /**
         * Receives the cache key of a source that reported itself invalidated while its cached
         * entry was validated.
         */
        void onCacheInvalidated(String cacheKey);
    }
}
