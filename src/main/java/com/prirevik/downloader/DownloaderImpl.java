/*
 * Turns a URI into a DownloadResult and reports it to a listener. requestData looks up the
 * DownloadCache registered for the online service and creates a DownloadRequestImpl. Without a
 * service, that request reads a local file on the single-thread local executor. Otherwise it
 * starts an online request and acts as that request's listener: the start callback reserves a
 * cache entry, data callbacks write into it and report progress, and completion commits it and
 * serves the stored entry. One request manager tracks every request, keyed by online service, and
 * cancellation, awaitTermination and close rely on it; setCacheForService must run for a service
 * before any request for it.
 */
package com.prirevik.downloader;

import android.net.Uri;

import com.prirevik.downloader.cache.DownloadCache;
import com.prirevik.downloader.cache.DownloadCacheEntry;
import com.prirevik.downloader.cache.DownloadCacheReservation;
import com.prirevik.onlineservice.OnlineRequest;
import com.prirevik.onlineservice.OnlineRequestListener;
import com.prirevik.onlineservice.OnlineService;
import com.prirevik.request.AbstractAsyncRequest;
import com.prirevik.request.DefaultRequestManager;
import com.prirevik.request.RequestManager;
import com.prirevik.utils.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloader that fetches the data of a URI through its online service into the download cache
 * attached to that service, and hands out the cached file. A request that accepts the cached copy
 * lets the online service answer from it while it is valid; an {@link DownloadRequestMode#ALWAYS_RETURN}
 * request also falls back to the cached copy when the download fails. Without an online service
 * the URI names a local file, which is handed out as it is. All listener callbacks arrive on
 * other threads than the one that made the request.
 */
class DownloaderImpl implements Downloader {

    private static final String TAG = DownloaderImpl.class.getSimpleName();

    /**
     * Guarded by its own monitor, since services can be registered while requests look them up;
     * close empties it only after the requests have finished.
     */
    private final Map<OnlineService, DownloadCache> mCaches =
            new HashMap<OnlineService, DownloadCache>();
    /**
     * Every request registers here through init in start, with its online service as context, so
     * cancelling by service and waiting for completion reach all requests.
     */
    private final RequestManager mRequestManager = new DefaultRequestManager();
    /** Serves local files and cache failures off the caller's thread. */
    private final ExecutorService mLocalExecutor = Executors.newSingleThreadExecutor();
    /**
     * getAndSet in close lets only the first call shut things down; requestData reads it to refuse
     * new work afterwards.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    @Override
    public DownloadRequest requestData(String uri, OnlineService onlineService,
            DownloadRequestMode requestMode, DownloadRequestListener requestListener,
            Object userData) throws IllegalStateException, RejectedExecutionException {
        // Checked before anything is registered, so a bad call leaves no request in the manager.
        if (uri == null || requestListener == null || requestMode == null) {
            throw new IllegalArgumentException("uri, requestMode and requestListener are required");
        }
        if (mClosed.get()) {
            throw new IllegalStateException("The downloader is closed");
        }
        DownloadCache cache = null;
        // A null service means a local file, which needs no cache; a service without a cache is
        // refused, because its download would have nowhere to be stored.
        if (onlineService != null) {
            synchronized (mCaches) {
                cache = mCaches.get(onlineService);
            }
            if (cache == null) {
                throw new IllegalArgumentException("No cache is attached to the online service");
            }
        }
        DownloadRequestImpl request = new DownloadRequestImpl(uri, onlineService, cache, requestMode, requestListener);
        // start can throw RejectedExecutionException once close has shut the local executor; by
        // then the request has already been removed from the manager.
        request.start(userData);
        return request;
    }

    @Override
    public void setCacheForService(OnlineService onlineService, DownloadCache cache) {
        synchronized (mCaches) {
            mCaches.put(onlineService, cache);
        }
    }

    @Override
    public void cancelAllRequests() {
        mRequestManager.cancelAllRequests();
    }

    @Override
    public void cancelAllRequestsForService(OnlineService onlineService) {
        mRequestManager.cancelAllRequestsForContext(onlineService);
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return mRequestManager.awaitCompletion(timeout, unit);
    }

    @Override
    public void close() {
        // Only the first caller goes on; later calls return at once, even while the first is still
        // waiting.
        if (mClosed.getAndSet(true)) {
            return;
        }
        // Shutting down first makes further local work be rejected, while tasks already queued
        // still run.
        mLocalExecutor.shutdown();
        try {
            // Waits with no practical limit, so close blocks until every tracked request has
            // finished.
            mRequestManager.awaitCompletion(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the caches are still cleared below.
            Thread.currentThread().interrupt();
        }
        synchronized (mCaches) {
            mCaches.clear();
        }
    }

    /**
     * One download request. It is its online request's listener, and its own listener gets
     * exactly one of completed, failed or cancelled.
     */
    private final class DownloadRequestImpl extends AbstractAsyncRequest implements DownloadRequest,
            OnlineRequestListener {
        private final String mUri;
        private final OnlineService mService;
        private final DownloadCache mCache;
        private final DownloadRequestMode mMode;
        /**
         * releaseInstance sets this to null, so callbacks copy it into a local before use.
         */
        private DownloadRequestListener mListener;
        /**
         * Set by the start callback until it is committed or aborted; it stays null when the
         * service answered from the cached copy without sending data.
         */
        private DownloadCacheReservation mReservation;
        private OutputStream mOutput;
        /**
         * The length reported by the online service, passed unchanged as the total in progress
         * reports.
         */
        private long mExpectedSize;
        private long mDownloadedSize;
        /**
         * Set just before completion is reported; the completion handler hands it to the listener.
         */
        private DownloadResult mResult;

        DownloadRequestImpl(String uri, OnlineService service, DownloadCache cache, DownloadRequestMode mode,
                DownloadRequestListener listener) {
            mUri = uri;
            mService = service;
            mCache = cache;
            mMode = mode;
            mListener = listener;
        }

        void start(Object userData) {
            // Registers with the manager under the online service before any work starts, so the
            // request can be cancelled or awaited from the start.
            init(mRequestManager, mService, userData);
            // Without a service the request itself is the local task; see run.
            if (mService == null) {
                runLocally(this);
                return;
            }
            boolean acceptCachedCopy;
            try {
                // The first request that uses a cache opens it.
                if (!mCache.isOpen()) {
                    mCache.open();
                }
                if (mMode == DownloadRequestMode.INVALIDATE_CACHE) {
                    mCache.removeEntry(mUri);
                }
                // Example: ALWAYS_RETURN with a stored entry gives true, so the service may answer
                // from the cache; INVALIDATE_CACHE always gives false.
                acceptCachedCopy = mMode != DownloadRequestMode.INVALIDATE_CACHE
                        && mCache.containsEntry(mUri);
                // This request is passed as the listener, so the online request reports back
                // through the onOnlineRequest methods below.
                addSubRequest(mService.requestDownload(mUri, acceptCachedCopy, this, null));
            } catch (final IOException e) {
                // Cache errors still reach the listener on the local executor, so the caller never
                // gets a callback on its own thread.
                runLocally(new Runnable() {
                    @Override
                    public void run() {
                        handleRequestFailed(e);
                    }
                });
            }
        }

        /**
         * If the executor rejects the task, the request is first taken out of the manager, so
         * awaitTermination does not wait for a request that will never run.
         */
        private void runLocally(Runnable runnable) {
            try {
                mLocalExecutor.execute(runnable);
            } catch (RejectedExecutionException e) {
                mRequestManager.removeRequest(this);
                throw e;
            }
        }

        /**
         * Serves the local file named by the URI; runs on the local executor.
         */
        @Override
        public void run() {
            // A request cancelled while it was queued reports cancellation and does not touch the
            // file.
            if (isCancelled()) {
                handleRequestCancelled();
                return;
            }
            String path = Uri.parse(mUri).getPath();
            File file = new File(path != null ? path : mUri);
            // isFile is false for directories as well as for missing files; both cases fail with
            // FileNotFoundException.
            if (file.isFile()) {
                mResult = new FileResult(mUri, file);
                handleRequestCompleted();
            } else {
                handleRequestFailed(new FileNotFoundException(file.getPath()));
            }
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Override
        public OnlineService getOnlineService() {
            return mService;
        }

        @Override
        public DownloadRequestMode getRequestMode() {
            return mMode;
        }

        @Override
        public void onOnlineRequestStarted(OnlineRequest request, String contentType,
                long contentLength) throws IOException {
            // Reserves a new temporary entry; any existing cached entry stays usable until commit
            // replaces it.
            mReservation = mCache.reserveEntry(mUri, contentType);
            mOutput = mReservation.getOutputStream();
            mExpectedSize = contentLength;
        }

        @Override
        public void onOnlineRequestData(OnlineRequest request, byte[] data, int length)
                throws IOException {
            // Writes only the first length bytes, since the buffer may be only partly filled.
            mOutput.write(data, 0, length);
            // The count is cumulative: chunks of 4096 and 1000 bytes report 4096 and then 5096.
            mDownloadedSize += length;
            DownloadRequestListener listener = mListener;
            if (listener != null) {
                listener.onRequestProgress(this, mDownloadedSize, mExpectedSize);
            }
        }

        @Override
        public void onOnlineRequestCompleted(OnlineRequest request, long contentLength) {
            // A cancel that arrived during the download discards the partial data instead of
            // committing it.
            if (isCancelled()) {
                abortReservation();
                handleRequestCancelled();
                return;
            }
            try {
                // Null when no data was sent, meaning the service answered from the cached copy.
                if (mReservation != null) {
                    // The stream is closed before commit, so every written byte is in the file
                    // that commit renames.
                    mOutput.close();
                    // commit can fail, for example when a reader has locked the old entry; the
                    // reservation is then aborted and the failure is reported.
                    mReservation.commit();
                    mReservation = null;
                }
            } catch (IOException e) {
                abortReservation();
                handleRequestFailed(e);
                return;
            }
            // Either the new data was just stored, or the service found the cached copy valid.
            serveCachedEntry(new IOException("No data for " + mUri));
        }

        @Override
        public void onOnlineRequestFailed(OnlineRequest request, Throwable t) {
            // A failed download commits nothing, so the earlier cached entry is still intact for
            // the fallback below.
            abortReservation();
            // Example: ALWAYS_RETURN with an entry from an earlier download completes with that
            // entry; any other mode, or no entry, reports the original error.
            if (mMode == DownloadRequestMode.ALWAYS_RETURN && mCache.containsEntry(mUri)) {
                serveCachedEntry(t);
            } else {
                handleRequestFailed(t);
            }
        }

        @Override
        public void onOnlineRequestCancelled(OnlineRequest request) {
            // Partial data is thrown away before the listener hears of the cancellation.
            abortReservation();
            handleRequestCancelled();
        }

        private void serveCachedEntry(Throwable failure) {
            // With DownloadCacheImpl, getEntry also marks the entry as recently used, which moves
            // it later in the trim order.
            DownloadCacheEntry entry = mCache.getEntry(mUri);
            if (entry != null) {
                mResult = new CacheResult(mUri, entry);
                handleRequestCompleted();
            } else {
                handleRequestFailed(failure);
            }
        }

        private void abortReservation() {
            if (mReservation != null) {
                try {
                    // A failed abort is only logged, since the request is already ending with
                    // another outcome.
                    mReservation.abort();
                } catch (IOException e) {
                    Logging.w(TAG, "Could not abort cache reservation: ", e.getMessage());
                }
                // Cleared so that a later completion or cancellation callback does not abort it
                // again.
                mReservation = null;
            }
        }

        @Override
        protected void handleRequestCompleted() {
            // The listener and result are copied before the base-class call, because
            // releaseInstance sets both fields to null and may run during that call.
            DownloadRequestListener listener = mListener;
            DownloadResult result = mResult;
            super.handleRequestCompleted();
            listener.onRequestCompleted(this, result);
        }

        @Override
        protected void handleRequestCancelled() {
            DownloadRequestListener listener = mListener;
            super.handleRequestCancelled();
            listener.onRequestCancelled(this);
        }

        @Override
        protected void handleRequestFailed(Throwable problem) {
            DownloadRequestListener listener = mListener;
            super.handleRequestFailed(problem);
            listener.onRequestFailed(this, problem);
        }

        @Override
        protected void releaseInstance() {
            // Requests are not pooled; a finished request holds no listener or result.
            mListener = null;
            mResult = null;
            mOutput = null;
        }
    }

    /**
     * Result served from the download cache; the file stays in the cache while it is locked.
     */
    private static final class CacheResult implements DownloadResult {
        private final String mUri;
        private final DownloadCacheEntry mEntry;
        private final AtomicBoolean mRecycled = new AtomicBoolean(false);

        CacheResult(String uri, DownloadCacheEntry entry) {
            mUri = uri;
            mEntry = entry;
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Override
        public long getExpireTime() {
            // A fixed far-future time, so the result itself never expires.
            return Long.MAX_VALUE;
        }

        @Override
        public String getContentType() {
            return mEntry.getContentType();
        }

        @Override
        public File lock() {
            // With DownloadCacheImpl this returns null once the entry has been replaced or
            // removed; each successful lock needs its own unlock before the entry can be trimmed
            // again.
            return mEntry.lock();
        }

        @Override
        public void unlock() {
            mEntry.unlock();
        }

        @Override
        public boolean hasData() {
            // A cache entry counts as having data even when its file is empty.
            return true;
        }

        @Override
        public void recycle() {
            // Recycling only sets the flag; any lock is released through unlock.
            mRecycled.set(true);
        }

        @Override
        public boolean isRecycled() {
            return mRecycled.get();
        }
    }

    /**
     * Result that is a local file, handed out as it is.
     */
    private static final class FileResult implements DownloadResult {
        private final String mUri;
        private final File mFile;
        private final AtomicBoolean mRecycled = new AtomicBoolean(false);

        FileResult(String uri, File file) {
            mUri = uri;
            mFile = file;
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Override
        public long getExpireTime() {
            return Long.MAX_VALUE;
        }

        @Override
        public String getContentType() {
            // A local file carries no content type.
            return null;
        }

        @Override
        public File lock() {
            // Returns the file as stored, whether or not it still exists.
            return mFile;
        }

        @Override
        public void unlock() {
            // A local file is not held by anything, so there is nothing to release.
        }

        @Override
        public boolean hasData() {
            // An empty local file reports no data, and so does a file deleted since the request,
            // because its length reads as 0.
            return mFile.length() > 0;
        }

        @Override
        public void recycle() {
            mRecycled.set(true);
        }

        @Override
        public boolean isRecycled() {
            return mRecycled.get();
        }
    }
}
