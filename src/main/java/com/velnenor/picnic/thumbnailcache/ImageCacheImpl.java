/*
 * Coordinates image retrieval across an in-memory decoded-image cache, a disk cache, source data
 * readers, an asynchronous reader and a cache writer. Public calls take pooled RetrievalRequest
 * objects, register them in a shared in-progress list and post messages to a Handler.
 * handleMessage works through those messages on the handler's thread: it opens the disk cache,
 * checks memory hits, resolves DRM status, MIME type and a source reader, then passes the request
 * to the reader. The reader and writer call back into this object, which delivers results to
 * listeners, queues cache writes under a memory budget and recycles images and requests. start
 * must be called first, and the blocking file and decode calls wait on a latch until the disk
 * cache open has been attempted.
 */
package com.velnenor.picnic.thumbnailcache;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.DrmRecognizer;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.imageio.pools.DecodedImageMemoryCache;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.ObjectPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The main implementation class of {@link ImageCache}.
 */
class ImageCacheImpl implements ImageReader.Listener, ImageCacheWriter.Listener, ImageCache,
        SourceDataReader.SourceDataUpdateListener {
    /**
     * In case the maximum write memory has been reached when a new cache write is requested:
     * write to cache synchronously on the calling thread.
     */
    public final static int CACHE_BUSY_WRITE_BLOCK = 0;
    /**
     * In case the maximum write memory has been reached when a new cache write is requested:
     * skip writing to cache.
     */
    public final static int CACHE_BUSY_WRITE_DISCARD = 1;

    /**
     * Upper bound handed to the request pool; it caps how many RetrievalRequest objects the pool
     * keeps for reuse.
     */
    private static final int MAX_REQUESTS_IN_POOL = 100;
    /**
     * Message codes carried in Message.what and dispatched by handleMessage; each public operation
     * posts one of these instead of doing its work on the caller's thread.
     */
    private static final int REQUEST_QUIT = 0;
    private static final int REQUEST_RETRIEVE_IMAGE = 1;
    private static final int CACHE_INVALIDATED = 2;
    private static final int INIT_CACHE = 3;
    private static final int REQUEST_QUIT_SYNC = 4;
    private static final int REMOVE_FROM_CACHE = 5;
    private static final int PURGE_CACHE = 6;

    /**
     * Budget for image data held by queued asynchronous cache writes, compared against
     * mCurrentWriteMemory in writeToCache using the units returned by DecodedImage.getSize.
     */
    private final int mMaxWriteMemory;
    /**
     * One of CACHE_BUSY_WRITE_BLOCK or CACHE_BUSY_WRITE_DISCARD; a value matching neither behaves
     * like discard, because the switch in writeToCache has no default branch.
     */
    private final int mCacheWriteBusyRule;
    private final DecodedImageMemoryCache mDecodedImageMemoryCache;
    private final DecodedImageImplMemoryPool mDecodedImageMemoryPool;
    private final ImageAndThumbnailCache mDiskCache;
    private final SourceDataReaderSet mProtocolHandlers;
    private final ImageReader mReader;
    private final ImageCacheWriter mWriter;
    private final DrmRecognizer mDrmRecognizer;
    /**
     * Set in start and read from caller threads, so it is volatile; every method that posts
     * messages needs start to have run first.
     */
    private volatile Handler mHandler;
    /**
     * Running total of getSize values for images held by pending asynchronous writes; it is raised
     * before a write is queued and lowered in completeAsyncWriteRequest or when the budget check
     * fails.
     */
    private final AtomicInteger mCurrentWriteMemory = new AtomicInteger(0);
    /**
     * Released once the INIT_CACHE message has been handled, whether or not the disk cache opened,
     * so waiters must check mOpenSuccess afterwards.
     */
    private final CountDownLatch mStartLatch = new CountDownLatch(1);
    /**
     * Created anew by each doDestroy call and counted down at the end of handleRequestQuit, which
     * lets the closing thread block until shutdown on the handler thread has finished.
     */
    private volatile CountDownLatch mDestroyLatch;
    /**
     * Guarded by synchronized (this) in checkClosed, close, destroyWithCompletion, isReadOnly and
     * queryCache.
     */
    private boolean mIsDestroyed = false;
    private volatile boolean mOpenSuccess, mIsReadOnly;
    private final MimeTypeRecognition mMimeTypeRecognition = new MimeTypeRecognition();


    /**
     * Each created request receives this pool, so a recycled request can be handed out again by
     * later generate calls and constructAsyncWriteRequest.
     */
    private final ObjectPool<RetrievalRequest> mRetrievalRequestPool =
            new AmountLimitedObjectPool<>(new ObjectPool.Factory<RetrievalRequest>() {
                @Override
                public RetrievalRequest create() {
                    return new RetrievalRequest(mRetrievalRequestPool);
                }
            }, MAX_REQUESTS_IN_POOL);

    /**
     * Requests that may still deliver a result. Removing a request from this list works as a
     * claim: cancellation, an instant memory hit, read completion and the missing-reader error all
     * call removeRequestInProgress and act only if it returned true, so a listener is notified at
     * most once per claim.
     */
    private final ArrayList<RetrievalRequest> mRequestsInProgress =
            new ArrayList<RetrievalRequest>();
    private final Object mRequestLock = new Object();
    /**
     * Source of request ids; incrementAndGet makes the first id 1, so an id is never -1, the value
     * retrieveImage uses for no cancellable request.
     */
    private final AtomicLong mRequestCount = new AtomicLong(0);

    public ImageCacheImpl(ImageAndThumbnailCache cache, SourceDataReaderSet sourceDataHandlers,
            DrmRecognizer drmRecognizer, ImageReader reader,
            ImageCacheWriter writer, DecodedImageMemoryCache decodedImageMemoryCache,
            DecodedImageImplMemoryPool decodedImageMemoryPool, int maxWriteMemory,
            int cacheWriteBusyRule) {
        mDiskCache = cache;
        mDrmRecognizer = drmRecognizer;
        mMaxWriteMemory = maxWriteMemory;
        mCacheWriteBusyRule = cacheWriteBusyRule;
        mDecodedImageMemoryCache = decodedImageMemoryCache;
        mDecodedImageMemoryPool = decodedImageMemoryPool;
        mProtocolHandlers = sourceDataHandlers;
        mReader = reader;
        // The reader and writer report completions to this object, so the listeners are registered
        // before any request can reach them.
        mReader.setListener(this);
        mWriter = writer;
        mWriter.setListener(this);
    }

    /**
     * Must be called before any other method: it supplies the handler every request is posted to
     * and queues the disk cache open, whose completion releases mStartLatch.
     */
    public void start(Handler handler, TaskListener listener) {
        mHandler = handler;
        mHandler.obtainMessage(INIT_CACHE, listener).sendToTarget();
    }

    @Override
    public long retrieveImage(ImageRequest request) throws IllegalArgumentException {
        checkClosed();
        RetrievalRequest internalRequest = generateImageRequest(request);
        boolean instantResponseFound =
                request.getImageRequestConfig().isSynchronousResponseEnabled();
        if (instantResponseFound) {
            instantResponseFound = tryInstantResponse(internalRequest);
        }
        // -1 tells the caller nothing remains to cancel: either the answer was already delivered
        // or the remaining work is a refresh prefetch.
        long requestId = instantResponseFound || internalRequest.isPrefetch() ? -1 :
                internalRequest.getRequestId();
        if (!instantResponseFound) {
            mHandler.obtainMessage(REQUEST_RETRIEVE_IMAGE, internalRequest).sendToTarget();
        }
        return requestId;
    }

    @Override
    public long prefetch(ImageThumbnailRequest request) throws IllegalArgumentException {
        checkClosed();
        RetrievalRequest internalRequest = generatePrefetchRequest(request);
        long requestId = internalRequest.getRequestId();
        mHandler.obtainMessage(REQUEST_RETRIEVE_IMAGE, internalRequest).sendToTarget();
        return requestId;
    }

    @Override
    public boolean cancelRequest(long id) {
        checkClosed();
        synchronized (mRequestLock) {
            boolean isCanceled = false;
            int size = mRequestsInProgress.size();
            for (int i = 0; i < size; i++) {
                RetrievalRequest potentialMatch = mRequestsInProgress.get(i);
                if (potentialMatch.getRequestId() == id) {
                    removeRequestInProgress(potentialMatch);
                    mReader.cancel(potentialMatch);
                    isCanceled = true;
                    break;
                }
            }
            return isCanceled;
        }
    }

    @Override
    public void purgeItemWithKey(String key, TaskListener listener) {
        checkClosed();
        if (key == null) {
            throw new IllegalArgumentException("CacheKey may not be null.");
        }

        // Removal runs on the handler thread; the listener learns the outcome from the
        // REMOVE_FROM_CACHE branch of handleMessage.
        mHandler.obtainMessage(REMOVE_FROM_CACHE, new KeyAndListener(key, listener)).sendToTarget();
    }

    @Override
    public void purgeItemWithPath(String itemPath, TaskListener listener) {
        checkClosed();
        if (itemPath == null) {
            throw new IllegalArgumentException("Path may not be null.");
        }

        // Path-based purge differs from purgeItemWithKey only in deriving the key through
        // CacheUtil first.
        String key = CacheUtil.convertPathToCacheKey(itemPath);
        mHandler.obtainMessage(REMOVE_FROM_CACHE, new KeyAndListener(key, listener)).sendToTarget();
    }

    @Override
    public void purge(TaskListener listener) {
        checkClosed();
        mHandler.obtainMessage(PURGE_CACHE, listener).sendToTarget();
    }

    @Override
    public void close() {
        checkClosed();
        synchronized (this) {
            if (mIsDestroyed) {
                return;
            }
            mIsDestroyed = true;
        }
        doDestroy(REQUEST_QUIT);
    }

    @Override
    public void onCacheReadRequestComplete(RetrievalRequest internalRequest) {
        DecodedImage result = internalRequest.getResultData();
        boolean removed = removeRequestInProgress(internalRequest);
        if (removed && !isReadOnly()) {
            // Cache the image (if it didn't already originate from the cache, that is)
            writeToCache(internalRequest);
            // Re-read because writeToCache may have moved a prefetch's image to the asynchronous
            // write request and set the original's result to null; without this, the recycle below
            // could free an image the writer still holds.
            result = internalRequest.getResultData();
        }
        if (removed && !internalRequest.isPrefetch()) {
            // Result status 0 is success, -1 is failure
            if(internalRequest.getResultStatus() == 0) {
                internalRequest.getRequestImageListener().onImageRetrieveSuccess(result,
                        internalRequest.getRequestObject());
            } else if(internalRequest.getResultStatus() == -1) {
                internalRequest.getRequestImageListener().onImageRetrieveFail(
                        internalRequest.getError(), internalRequest.getRequestObject());
            }
        }
        if (!removed && result != null) {
            // Make sure the image is recycled if the request has been cancelled.
            result.recycle();
        }
        // Recycled in every path, including after a listener call; a listener that keeps the
        // request object beyond the callback would see it reused.
        internalRequest.recycle();
    }

    @Override
    public void onCacheWriteRequestComplete(RetrievalRequest internalRequest) {
        // Only requests built by constructAsyncWriteRequest go through the asynchronous writer, so
        // this always releases a copied or transferred image.
        completeAsyncWriteRequest(internalRequest);
    }

    @Override
    public void onCacheInvalidated(String path) {
        // Posted rather than run here so memory and disk cache changes happen on the handler
        // thread in order with other messages.
        mHandler.obtainMessage(CACHE_INVALIDATED, path).sendToTarget();
    }

    // SourceDataUpdateListener implementation for when clients change the source file data.
    @Override
    public void onSourceInvalidated(String path, String cacheKey) {
        // Currently handled exactly as a cache invalidation.
        onCacheInvalidated(cacheKey);
    }

    @Override
    public InputStream getSourceStream(ImageSourceRequest request)
            throws PicnicException {
        if (request == null) {
            throw new IllegalArgumentException("The request may not be null.");
        }

        awaitStartup();
        String path = request.getPath();
        String cacheKey = CacheUtil.getCacheKey(request.getCacheKey(), path);
        boolean isDrm = mDrmRecognizer != null && mDrmRecognizer.isDrm(path);
        SourceDataReader sourceReader = mProtocolHandlers.findSource(path, isDrm);
        return sourceReader != null ?
                sourceReader.getSourceStream(path, cacheKey, request.getRequestParameterList()) :
                null;
    }

    @Override
    public synchronized CacheQueryResult queryCache(CacheQuery cacheQuery)
            throws PicnicException {
        if (cacheQuery == null) {
            throw new IllegalArgumentException("CacheQuery may not be null");
        }
        CacheQueryResult result = null;
        if (!mIsDestroyed) {
            boolean started = false;
            //Instant queries do not wait for start-up
            boolean isInstant = cacheQuery.isInstant();
            try {
                if (!isInstant) {
                    mStartLatch.await();
                    started = true;
                } else {
                    // A zero timeout just checks the latch, so an instant query never blocks on
                    // startup.
                    started = mStartLatch.await(0, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Keep the interrupt status for the caller
                Thread.currentThread().interrupt();
            }
            if (started && (!isInstant || mDiskCache.isInMemory())) {
                result = mDiskCache.query(cacheQuery);
            }
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request)
            throws PicnicException {
        return getThumbnailFile(request, null);
    }

    @Override
    public ParcelFileDescriptor getSourceFile(ImageSourceRequest request)
            throws PicnicException {
        return getSourceFile(request, null);
    }

    @Override
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request)
            throws PicnicException {
        return decodeThumbnail(request, null);
    }

    @Override
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request,
            CancellationSignal cancellationSignal) throws PicnicException {
        // Startup must have succeeded because the lookup and decode go straight to the disk cache,
        // reader and writer on the calling thread.
        awaitStartup();
        SourceDataReader reader = CacheUtil.findSourceDataReader(mProtocolHandlers,
                request.getPath(), request.getDrmStatus(), mDrmRecognizer);
        Cancellation cancellation =
                cancellationSignal != null ? new Cancellation(cancellationSignal) : null;

        return CacheUtil.decodeThumbnail(mDiskCache, request, mReader, mWriter, reader,
                this, cancellation);
    }

    @Override
    public ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request,
            CancellationSignal cancellationSignal)
            throws PicnicException {
        awaitStartup();
        SourceDataReader reader = CacheUtil.findSourceDataReader(mProtocolHandlers,
                request.getPath(), request.getDrmStatus(), mDrmRecognizer);
        Cancellation cancellation =
                cancellationSignal != null ? new Cancellation(cancellationSignal) : null;

        ParcelFileDescriptor result = CacheUtil.getExistingThumbnailFile(mDiskCache,
                request, reader, this, cancellation);
        if (result != null) {
            return result;
        }
        if (!request.getImageRequestConfig().getUseCaching()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                    "The requested thumbnail is not in the cache, and caching is disabled."));
        }
        return CacheUtil.openFd(CacheUtil.compressToThumbnail(request,
                mReader, mWriter, reader, cancellation).getFile());
    }

    @Override
    public ParcelFileDescriptor getSourceFile(ImageSourceRequest request,
            CancellationSignal cancellationSignal)
            throws PicnicException {
        awaitStartup();
        // DRM status 3: unknown
        SourceDataReader reader = CacheUtil.findSourceDataReader(mProtocolHandlers,
                request.getPath(), 3, mDrmRecognizer);
        Cancellation cancellation =
                cancellationSignal != null ? new Cancellation(cancellationSignal) : null;

        DataReadLock sourceData = CacheUtil.getSourceLock(request, reader, cancellation);
        try {
            String fileWrapper = sourceData.getFileName();
            if (fileWrapper != null) {
                return CacheUtil.openFd(fileWrapper);
            } else {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                        "Could not access the underlying file."));
            }

        } finally {
            sourceData.close();
        }
    }

    /**
     * Same as close, except it posts REQUEST_QUIT_SYNC, so the reader and writer finish their
     * queued work before shutting down.
     */
    void destroyWithCompletion() {
        checkClosed();
        synchronized (this) {
            if (mIsDestroyed) {
                return;
            }
            mIsDestroyed = true;
        }
        doDestroy(REQUEST_QUIT_SYNC);
    }

    private void doDestroy(int code) {
        // A fresh latch per call; handleRequestQuit counts down whichever latch is current when it
        // runs.
        mDestroyLatch = new CountDownLatch(1);
        mHandler.obtainMessage(code).sendToTarget();
        try {
            mDestroyLatch.await();
        } catch (InterruptedException e) {
            // An interrupt only ends the wait; shutdown still continues on the handler thread.
            Log.e("PICNIC", "Got exception destroying image cache", e);
        }
    }

    /**
     * Runs on the handler thread. The reader and writer stop before sources, request records and
     * memory caches are released so no callback works on freed state; the disk cache is flushed
     * and closed last.
     */
    private void handleRequestQuit(int code) {
        //Shut down reader and writer, completing remaining tasks on a synchronous quit
        if (mReader != null) {
            if (code == REQUEST_QUIT_SYNC) {
                mReader.completeAndShutdown();
            } else {
                mReader.shutdown();
            }
        }
        if (mWriter != null) {
            if (code == REQUEST_QUIT_SYNC) {
                mWriter.completeAndShutdown();
            } else {
                mWriter.shutdown();
            }
        }
        //Close any readers
        mProtocolHandlers.close();

        //Remove all request references
        synchronized (mRequestLock) {
            mRequestsInProgress.clear();
        }

        //Clear image memory caching if it exists
        if (mDecodedImageMemoryCache != null) {
            mDecodedImageMemoryCache.purge();
        }
        if (mDecodedImageMemoryPool != null) {
            mDecodedImageMemoryPool.clear();
        }

        // Drops every queued message, so pending retrievals, purges or invalidations posted before
        // the quit are never processed.
        mHandler.removeCallbacksAndMessages(null);
        // Quits the looper of the current thread, which is the handler's looper since this runs
        // from handleMessage.
        Looper.myLooper().quit();

        if (mDiskCache != null) {
            mDiskCache.flush();
            mDiskCache.close();
        }

        mDestroyLatch.countDown();
    }

    /**
     * Handles each message code posted to mHandler; all disk cache, memory cache and reader
     * dispatch work in this class happens here.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case REQUEST_QUIT:
            case REQUEST_QUIT_SYNC:
                handleRequestQuit(msg.what);
                break;
            case REQUEST_RETRIEVE_IMAGE:
                doRetrieveImage((RetrievalRequest) msg.obj);
                break;
            case CACHE_INVALIDATED:
                String cacheKey = (String) msg.obj;
                if (mDecodedImageMemoryCache != null) {
                    mDecodedImageMemoryCache.invalidate(cacheKey);
                }
                try {
                    if (mDiskCache != null) {
                        mDiskCache.removeThumbnails(cacheKey);
                    }
                } catch (PicnicException e) {
                    // Invalidation failures are ignored
                }
                break;
            case INIT_CACHE:
                TaskListener listener = (TaskListener) msg.obj;
                // The listener is told success even when open fails; callers detect the failure
                // through awaitStartup, which throws when mOpenSuccess is false.
                mOpenSuccess = false;
                try {
                    mDiskCache.open();
                    mOpenSuccess = true;
                } catch (PicnicException e) {
                    //Picnic will be read only, and not do any caching
                    mIsReadOnly = true;
                    // In read-only mode onCacheReadRequestComplete skips writeToCache, so results
                    // are delivered but never stored.
                    mReader.setDomainEnabled(0, false);
                }
                if (listener != null) {
                    listener.onPicnicTaskSuccess();
                }
                // Counted down after the listener call so blocked callers resume only once
                // initialization has been reported.
                mStartLatch.countDown();
                break;
            case REMOVE_FROM_CACHE:
                KeyAndListener keyAndListener = (KeyAndListener) msg.obj;
                String key = keyAndListener.first;
                listener = keyAndListener.second;
                if (mDecodedImageMemoryCache != null) {
                    mDecodedImageMemoryCache.invalidate(key);
                }
                try {
                    if (mDiskCache != null) {
                        mDiskCache.remove(key);
                    }

                    if (listener != null) {
                        listener.onPicnicTaskSuccess();
                    }

                } catch (PicnicException e) {
                    if (listener != null) {
                        listener.onPicnicTaskFail(e.getError());
                    }
                }
                break;
            case PURGE_CACHE:
                listener = (TaskListener) msg.obj;

                if (mDecodedImageMemoryCache != null) {
                    mDecodedImageMemoryCache.purge();
                }

                try {
                    if (mDiskCache != null) {
                        mDiskCache.purge();
                    }

                    if (listener != null) {
                        listener.onPicnicTaskSuccess();
                    }
                } catch (PicnicException e) {
                    if (listener != null) {
                        listener.onPicnicTaskFail(e.getError());
                    }
                }
                break;
        }
    }

    /**
     * Runs on the handler thread. Synchronous requests already tried the memory cache in
     * retrieveImage, so only asynchronous non-prefetch requests try it here; a hit with refresh
     * enabled turns into a prefetch and continues to the reader.
     */
    private void doRetrieveImage(RetrievalRequest internalRequest) {
        boolean continueRequest = true;
        boolean isPrefetch = internalRequest.isPrefetch();
        boolean allowInstantResponse = !isPrefetch && !internalRequest.getRequestImageConfig().isSynchronousResponseEnabled();

        //Check if the request can get a memory cache hit, in that case
        //call listener. If cache refresh is not enabled, we are done.
        //Otherwise the request is turned into a prefetch request and
        // request processing continues
        if (allowInstantResponse) {
            continueRequest =
                    !tryInstantResponse(internalRequest);
        }

        if (continueRequest) {
            // DRM status: 1 is DRM, 2 is no DRM, 3 is unknown
            boolean isDrm = false;
            // An unknown status is resolved once and stored, so later steps see only protection or
            // no protection. Without a DrmRecognizer the path is treated as not protected.
            if (internalRequest.getRequestDrmStatus() == DRM_UNKNOWN) {
                isDrm = mDrmRecognizer != null &&
                        mDrmRecognizer.isDrm(internalRequest.getRequestPath());
                internalRequest.setRequestDrmStatus(isDrm ? DRM_PROTECTION : DRM_NO_PROTECTION);
            } else if (internalRequest.getRequestDrmStatus() == DRM_PROTECTION) {
                isDrm = true;
            }

            // A MIME type given by the caller is kept; otherwise DRM paths ask the recognizer and
            // all others use file name based recognition.
            if (internalRequest.getRequestMimeType() == null) {
                if (isDrm && mDrmRecognizer != null) {
                    internalRequest.setRequestMimeType(mDrmRecognizer.getMimeType(
                                    internalRequest.getRequestPath()));
                } else {
                    internalRequest.setRequestMimeType(mMimeTypeRecognition.getMimeType(
                                    internalRequest.getRequestPath()));
                }
            }

            internalRequest.setRequestSourceDataReader(mProtocolHandlers.findSource(
                    internalRequest.getRequestPath(), isDrm));

            //Start reading
            if (internalRequest.getRequestSourceDataReader() != null) {
                // executeReadRequest only reads if the request is still in progress, so a request
                // cancelled while queued is not read.
                executeReadRequest(internalRequest);
            } else {
                //Not prefetch and no protocol handler found, return error
                if (removeRequestInProgress(internalRequest) && !internalRequest.isPrefetch()) {
                    internalRequest.getRequestImageListener().onImageRetrieveFail(
                            new ErrorInfo(ErrorInfo.ErrorTypes.UNRECOGNIZED_PROTOCOL,
                                    "Could not find a source reader for path: "
                                            + internalRequest.getRequestPath()),
                            internalRequest.getRequestObject());
                }
            }
        }
    }

    /**
     * Writes only successful results that did not come from the disk cache, with caching enabled.
     * For example, a 4000x3000 source requested at 512x512 is written because the source exceeds
     * the requested size, while a 300x200 source requested at 512x512 is written only when
     * thumbnail caching is forced.
     */
    private void writeToCache(RetrievalRequest internalRequest) {
        //If error, never write
        if (internalRequest.getResultStatus() == 0 &&
                //Never write results that were read from the disk cache
                internalRequest.getResultSourceType() != 1 &&
                internalRequest.getRequestImageConfig().getUseCaching() && mWriter != null) {
            DecodedImage decodedImage = internalRequest.getResultData();
            ImageRequestConfig requestConfig = internalRequest.getRequestImageConfig();
            boolean sourceSizeApplied =
                    (decodedImage.getSourceWidth() > requestConfig.getWidth() ||
                            decodedImage.getSourceHeight() > requestConfig.getHeight()) ||
                            requestConfig.getForceThumbnailCaching();
            if (sourceSizeApplied) {
                RetrievalRequest asyncWriteRequest;
                int size = internalRequest.getResultData().getSize();
                // The size is added before the check so concurrent writers see the reservation.
                // For example, with a budget of 10 and 8 already pending, an image of size 3 gives
                // 11, which is not below 10, so the busy rule applies and the 3 is subtracted
                // again.
                if (mCurrentWriteMemory.addAndGet(size) < mMaxWriteMemory) {
                    asyncWriteRequest = constructAsyncWriteRequest(internalRequest);
                    mWriter.write(asyncWriteRequest);
                } else {
                    switch (mCacheWriteBusyRule) {
                        case CACHE_BUSY_WRITE_BLOCK:
                            // Writes synchronously with the original request, so no copy is made
                            // and no budget stays reserved.
                            mWriter.writeNow(internalRequest);
                            break;
                        case CACHE_BUSY_WRITE_DISCARD:
                            //Do nothing
                            break;
                    }
                    mCurrentWriteMemory.addAndGet(-size);
                }
            }
        }
    }

    /**
     * The size is released before recycling because getSize would no longer be meaningful once the
     * image and request are returned for reuse.
     */
    private void completeAsyncWriteRequest(RetrievalRequest request) {
        // Get the result first before we break the references to request
        mCurrentWriteMemory.addAndGet(-request.getResultData().getSize());

        request.getResultData().recycle();

        request.recycle();
    }

    private void convertToPrefetch(RetrievalRequest existingRequest) {
        // Convert the existing request to a prefetch since this is a cache refresh
        existingRequest.setPrefetch(true);
        existingRequest.setRequestId(mRequestCount.incrementAndGet());
        synchronized (mRequestLock) {
            //Remove and add again so the list order is maintained correctly
            mRequestsInProgress.remove(existingRequest);
            mRequestsInProgress.add(existingRequest);
        }
    }

    private RetrievalRequest constructAsyncWriteRequest(RetrievalRequest originalRequest) {
        // Prefetch results have no listener, so the image is moved to the write request and the
        // original's reference cleared; regular requests keep theirs for the listener and the
        // writer gets a copy.
        RetrievalRequest asyncRequest = mRetrievalRequestPool.get();
        asyncRequest.set(originalRequest);
        if (originalRequest.isPrefetch()) {
            asyncRequest.setResultData(originalRequest.getResultData());
            originalRequest.setResultData(null);
        } else {
            asyncRequest.setResultData(originalRequest.getResultData().copy());
        }
        return asyncRequest;
    }

    private void addRequestInProgress(RetrievalRequest request) {
        synchronized (mRequestLock) {
            mRequestsInProgress.add(request);
        }
    }

    /**
     * The contains check under mRequestLock makes cancellation and dispatch exclusive: a request
     * removed by cancelRequest before this point is never sent to the reader.
     */
    private void executeReadRequest(RetrievalRequest request) {
        synchronized (mRequestLock) {
            if (mRequestsInProgress.contains(request)) {
                mReader.read(request);
            }
        }
    }

    private boolean removeRequestInProgress(RetrievalRequest request) {
        synchronized (mRequestLock) {
            return mRequestsInProgress.remove(request);
        }
    }

    /**
     * Returns true only when the memory hit was delivered and no refresh is wanted. On a hit with
     * refresh enabled it returns false after the listener call, with the request re-registered as
     * a prefetch, so callers continue processing.
     */
    private boolean tryInstantResponse(RetrievalRequest request) {
        DecodedImage decodedImage = findImageInMemory(request.getRequestCacheKey(),
                request.getRequestImageConfig(), request.getRequestRotation());
        if (decodedImage != null && removeRequestInProgress(request)) {
            request.getRequestImageListener().onImageRetrieveSuccess(decodedImage,
                    request.getRequestObject());

            //If cache refresh is not enabled, we are done
            if (!request.getRequestImageConfig().isCacheRefreshEnabled()) {
                return true;
            }
            convertToPrefetch(request);
        }
        return false;
    }

    private DecodedImage findImageInMemory(String cacheKey, ImageRequestConfig requestConfig,
            int rotation) {
        // Only an exact match on key, rotation, size, pixel config and upscaling counts as a hit;
        // without a memory cache there are never hits.
        return mDecodedImageMemoryCache != null ? mDecodedImageMemoryCache.findExact(cacheKey,
                rotation, requestConfig.getWidth(), requestConfig.getHeight(),
                requestConfig.getConfig(), requestConfig.isUpscalingEnabled()) : null;
    }

    /**
     * Fills the fields shared by prefetch and image requests, including a fresh id;
     * generateImageRequest reuses it because ImageRequest is passed where an ImageThumbnailRequest
     * is expected.
     */
    private void fillPrefetchRequest(RetrievalRequest request, ImageThumbnailRequest picnicRequest) {
        request.setRequestPath(picnicRequest.getPath());
        request.setRequestMimeType(picnicRequest.getMimeType());
        request.setRequestDrmStatus(picnicRequest.getDrmStatus());
        request.setRequestConfig(picnicRequest.getImageRequestConfig());
        request.setRequestRotation(picnicRequest.getRotation());
        request.setRequestParameters(picnicRequest.getRequestParameterList());
        request.setRequestCacheKey(CacheUtil.getCacheKey(
                picnicRequest.getCacheKey(), picnicRequest.getPath()));
        request.setRequestId(mRequestCount.incrementAndGet());
    }

    private RetrievalRequest generatePrefetchRequest(ImageThumbnailRequest picnicRequest) {
        RetrievalRequest request = mRetrievalRequestPool.get();
        fillPrefetchRequest(request, picnicRequest);
        request.setPrefetch(true);
        // Registered before the request is posted, so cancelRequest can find it as soon as the id
        // is returned.
        addRequestInProgress(request);
        return request;
    }

    private RetrievalRequest generateImageRequest(ImageRequest picnicRequest) {
        // A listener is required because completion, error and instant-hit paths call it without a
        // null check.
        if (picnicRequest.getListener() == null) {
            throw new IllegalArgumentException("ImageListener may not be null");
        }

        RetrievalRequest request = mRetrievalRequestPool.get();
        fillPrefetchRequest(request, picnicRequest);
        request.setRequestObject(picnicRequest.getRequestObject());
        request.setRequestImageListener(picnicRequest.getListener());
        request.setPrefetch(false);
        addRequestInProgress(request);
        return request;
    }

    /**
     * Guards public entry points; a closed instance throws IllegalStateException rather than
     * posting to a handler whose looper has quit.
     */
    private synchronized void checkClosed() {
        if (mIsDestroyed) {
            throw new IllegalStateException(
                    "Picnic instance has already been closed.");
        }
    }

    private synchronized boolean isReadOnly() {
        // True if the disk cache failed to open at startup or reports itself read-only.
        return mIsReadOnly || mDiskCache.isReadOnly();
    }

    /**
     * Blocks until INIT_CACHE has run, then throws if the disk cache failed to open, so the
     * synchronous file and decode calls never run against an unopened cache.
     */
    private void awaitStartup() throws PicnicException {
        checkClosed();
        try {
            mStartLatch.await();
        } catch (InterruptedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                            "Got interrupted waiting for startup."));
        }
        if (!mOpenSuccess) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                            "Startup failed."));
        }
    }

    /**
     * Carries the key and optional listener for REMOVE_FROM_CACHE as a single Message object.
     */
    private static class KeyAndListener extends Pair<String, TaskListener> {
        public KeyAndListener(String key, TaskListener listener) {
            super(key, listener);
        }
    }
}
