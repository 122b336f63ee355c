/*
 * Turns item URLs into image data over HTTP or HTTPS, using a shared HttpValidator for cache
 * lookups and a fixed-size thread pool for the network work. requestDownload is asynchronous: it
 * builds a pooled HttpRequest, queues it on the executor and returns it at once, and the listener
 * gets the result. performDownload and getSourceStream block the caller and fall back between
 * cached data and a remote fetch. In offline mode nothing is fetched: only data the validator
 * already holds is returned. close shuts the pool and the validator once, and requestDownload
 * refuses new work after that.
 */
package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DownloadListener;
import com.velnenor.picnic.datasource.DownloadRequest;
import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.datasource.ReadLockInputStream;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.UriHash;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloader that downloads images from a remote resource using a HTTP or HTTPS connection.
 */
class HttpDownloader implements Downloader {

    private final boolean mOfflineMode;
    private final HttpValidator mValidator;
    /**
     * Volatile so that a close on one thread is seen by requestDownload on other threads; it is
     * set only after the executor and validator have been shut down.
     */
    private volatile boolean mIsClosed = false;
    private final ExecutorService mExecutor;

    /**
     * Creates a new instance of this Downloader.
     *
     * @param informationHandler provides information about already downloaded data.
     * @param downloadThreadAmount number of allowed downloading threads at one time.
     * @param threadPriority defines used threads priority (range -20(Highest) to 19(Lowest)).
     * @param offlineMode True to use only cache and not fetch anything.
     */
    public HttpDownloader(HttpValidator informationHandler, int downloadThreadAmount,
                          int threadPriority, boolean offlineMode) {

        mOfflineMode = offlineMode;

        if (informationHandler == null) {
            throw new IllegalArgumentException("HttpValidationHandler must not be null.");
        } else if (downloadThreadAmount < 1) {
            throw new IllegalArgumentException("At least one processing thread is required.");
        } else if (threadPriority < -20 || threadPriority > 19) {
            // The accepted range -20 to 19 matches Android thread priorities, where lower numbers
            // mean higher priority.
            throw new IllegalArgumentException(
                    "The threadPriority must be between -20 and 19");
        }
        // The validator is kept and the pool is built only after every argument check passes. Core
        // and maximum sizes are equal and the queue is unbounded, so extra requests wait in the
        // queue instead of being rejected while the pool is running.
        mValidator = informationHandler;

        // Thread pool processing the incoming download requests.
        mExecutor = new ThreadPoolExecutor(downloadThreadAmount, downloadThreadAmount, 0l,
                TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(),
                new PriorityThreadFactory(threadPriority, "HttpDownloader"));
    }

    @Override
    public DownloadRequest requestDownload(String itemUrl, String itemKey,
            DownloadListener downListener, boolean isValueRequiredInListener,
            RequestParameterList httpHeaders, Cancellation cancellation,
            Map<String, String> outputHttpHeaders)
            throws PicnicException {

        // The checks run in this order, so a closed downloader fails with IllegalStateException
        // even for an unsupported URL or while in offline mode.
        if (mIsClosed) {
            throw new IllegalStateException("Downloader is closed.");
        }
        if (downListener == null) {
            throw new IllegalArgumentException("The OnlineRequestListener must not be null.");
        }
        if (!isProtocolSupported(itemUrl)) {
            throw new RuntimeException("The protocol is not supported by this OnlineService.");
        }
        // Offline mode is reported as a checked PicnicException with an IO error, unlike the
        // argument problems above, which are runtime exceptions.
        if (mOfflineMode) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Offline mode enabled."));
        }

        // A null key is replaced by a hash of the URL, so the same URL always maps to the same
        // cache key.
        String key = itemKey;
        if (itemKey == null) {
            key = urlToKey(itemUrl);
        }

        DownloadRequest request = obtainRequest(itemUrl, key, mValidator,
                isValueRequiredInListener, downListener, httpHeaders, cancellation,
                outputHttpHeaders);
        try {
            mExecutor.execute(request);
        } catch (RejectedExecutionException ree) {
            // The request never reaches the caller, so it is recycled here before the rejection,
            // for example after shutdownNow, is rethrown.
            request.recycle();
            throw ree;
        }

        return request;
    }

    @Override
    public DataReadLock performDownload(String itemUrl, String itemKey,
            RequestParameterList httpHeaders, Cancellation cancellation,
            Map<String, String> outputHttpHeaders)
                throws PicnicException {

        DataReadLock data;

        String key = itemKey;
        if (itemKey == null) {
            key = urlToKey(itemUrl);
        }

        // Three attempts run in turn: a normal download, then whatever data the request already
        // holds, then a forced remote download. Only when all three give null is an IO error
        // thrown.
        if (!mOfflineMode) {
            HttpRequest request = obtainRequest(itemUrl, key, mValidator, false, null, httpHeaders,
                    cancellation, outputHttpHeaders);
            data = request.doDownload(mExecutor);
            if (data == null) {
                data = request.getDownloadedData();
                if (data == null) {
                    // Nothing available, force a remote download.
                    request.setForcedDownload();
                    data = request.doDownload(mExecutor);
                    if (data == null) {
                        throw new PicnicException(new ErrorInfo(
                                ErrorInfo.ErrorTypes.IO_ERROR, "Could not get downloaded stream."));

                    }
                }
            }
        } else {
            // In offline mode only the validator's cache is consulted, and a miss is an error.
            data = mValidator.getDownloadedStream(key);
            if (data == null) {
                throw new PicnicException(new ErrorInfo(
                            ErrorInfo.ErrorTypes.IO_ERROR,
                            "Could not get downloaded stream: Offline mode is enabled,"
                            + " and the file "
                            + " could not be found in the cache."));
            }
        }

        return data;
   }

    @Override
    public void close() {
        // Repeated calls do nothing after the first. shutdownNow interrupts running downloads and
        // drops queued ones.
        if (!mIsClosed) {
            mExecutor.shutdownNow();
            mValidator.destroy();
            mIsClosed = true;
        }
    }

    @Override
    public InputStream getSourceStream(String url, String itemKey,
            RequestParameterList httpHeaders, Cancellation cancellation,
            Map<String, String> outputHttpHeaders) throws PicnicException {
        String key = itemKey;
        if (itemKey == null) {
            key = urlToKey(url);
        }

        // Unlike performDownload, the cache is checked first, and a download is tried only on a
        // miss while not offline.
        DataReadLock data = mValidator.getDownloadedStream(key);
        if (data == null && !mOfflineMode) {
            HttpRequest request = obtainRequest(url, key, mValidator, false, null, httpHeaders,
                    cancellation, outputHttpHeaders);
            data = request.doDownload(mExecutor);
            if (data == null) {
                data = request.getDownloadedData();
            }
        }
        if (data == null) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR, "Could not get downloaded stream."));
        }
        // The read lock and its input are handed to the caller together as one stream.
        return new ReadLockInputStream(data, data.getInput());
    }

    /**
     * Checks if HTTP or HTTPS protocol is used on url. Any other URLs will be ignored.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean isProtocolSupported(String itemUrl) {
        boolean supported = false;
        int index = itemUrl.indexOf(':');

        if (index != -1) {
            String protocolPart = itemUrl.substring(0, index);
            if (protocolPart != null) {
                if (protocolPart.equalsIgnoreCase("http")
                        || protocolPart.equalsIgnoreCase("https")) {
                    supported = true;
                }
            }
        }
        return supported;
    }

    /**
     * Create a DownloadRequest object.
     *
     * @param itemUrl url for the requested item.
     * @param itemKey key to access at the received data.
     * @param validationHandler used validation handler.
     * @param isValueRequiredInListener false = only Info in listener.
     * @param downListener final call-back upon download completion.
     * @param connectionParameters parameters forwarded into the connection.
     * @param cancellation cancellation used during data processing.
     * @param metadata key-value mapping of the HTTP response header fields.
     * @return a download request.
     */
    protected HttpRequest obtainRequest(String itemUrl, String itemKey,
            HttpValidator validationHandler, boolean isValueRequiredInListener,
            DownloadListener downListener, RequestParameterList connectionParameters,
            Cancellation cancellation, Map<String, String> metadata) {

        // Every request passes through this protected method, so a subclass can supply a different
        // HttpRequest.
        return HttpRequest.obtain(itemUrl, itemKey, validationHandler, isValueRequiredInListener,
                downListener, connectionParameters, cancellation, metadata);
    }

    private static String urlToKey(String url) {
        return UriHash.hash(url);
    }

    /**
     * Thread factory handling threads with defined priority.
     */
    private static final class PriorityThreadFactory implements ThreadFactory {

        public static final int HIGHEST_ANDROID_THREAD_PRIORITY = -20;
        public static final int LOWEST_ANDROID_THREAD_PRIORITY = 19;

        private final int mThreadPriority;
        private final String mThreadName;

        public PriorityThreadFactory(int threadPriority, String threadName) {
            mThreadPriority = threadPriority;
            mThreadName = threadName;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            final Runnable runnableToBeExecuted = runnable;
            // android.os.Process.setThreadPriority with one argument changes the calling thread.
            // The priority is therefore set inside run, on the pool thread, before the task itself
            // runs.
            Thread threadResult = new Thread(new Runnable() {

                @Override
                public void run() {
                    android.os.Process.setThreadPriority(mThreadPriority);
                    runnableToBeExecuted.run();
                }
            }, mThreadName);

            return threadResult;
        }
    }
}
