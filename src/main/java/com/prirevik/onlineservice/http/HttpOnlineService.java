package com.prirevik.onlineservice.http;

import com.prirevik.onlineservice.OnlineRequest;
import com.prirevik.onlineservice.OnlineRequestListener;
import com.prirevik.onlineservice.OnlineService;
import com.prirevik.request.AbstractBlockingRequest;
import com.prirevik.request.DefaultRequestManager;
import com.prirevik.request.RequestManager;
import com.prirevik.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Online service that downloads over HTTP on a fixed number of worker threads. Requests wait in a
 * queue in the order they were made. The data is handed to the request listener in chunks as it
 * arrives.
 * <p>
 * When the caller accepts an offline copy, content that the validation handler still holds as
 * fresh is not fetched at all, and expired content is revalidated with a conditional request. In
 * both cases, when the copy is still valid, the request completes without any
 * {@link OnlineRequestListener#onOnlineRequestStarted} or data callback.
 */
class HttpOnlineService implements OnlineService {

    private static final String TAG = HttpOnlineService.class.getSimpleName();
    private static final int BUFFER_SIZE = 8192;

    private final HttpConnectionHandler mConnectionHandler;
    private final HttpValidationHandler mValidationHandler;
    private final ThreadPoolExecutor mExecutor;
    private final RequestManager mRequestManager = new DefaultRequestManager();
    private final AtomicLong mSequence = new AtomicLong();

    /**
     * Creates an HTTP online service.
     *
     * @param connectionHandler opens and closes the connections
     * @param validationHandler validates the content
     * @param threadCount the number of worker threads
     * @param requestQueueSize the initial capacity of the queue of waiting requests
     */
    HttpOnlineService(HttpConnectionHandler connectionHandler,
            HttpValidationHandler validationHandler, int threadCount, int requestQueueSize) {
        mConnectionHandler = connectionHandler;
        mValidationHandler = validationHandler;
        mExecutor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(Math.max(1, requestQueueSize),
                        new Comparator<Runnable>() {
                            @Override
                            public int compare(Runnable lhs, Runnable rhs) {
                                long l = ((HttpRequest) lhs).mSequenceNumber;
                                long r = ((HttpRequest) rhs).mSequenceNumber;
                                return l < r ? -1 : (l == r ? 0 : 1);
                            }
                        }));
    }

    @Override
    public OnlineRequest requestDownload(String url, boolean allowOfflineResourcesIfAvailable,
            OnlineRequestListener listener, Object userdata) throws IOException {
        if (url == null || listener == null) {
            throw new IllegalArgumentException("url and listener must not be null");
        }
        HttpRequest request = new HttpRequest(new URL(url), allowOfflineResourcesIfAvailable,
                listener, mSequence.getAndIncrement());
        request.start(mRequestManager, userdata);
        try {
            mExecutor.execute(request);
        } catch (RejectedExecutionException e) {
            mRequestManager.removeRequest(request);
            throw new IOException("The online service is closed", e);
        }
        return request;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return mExecutor.awaitTermination(timeout, unit);
    }

    /**
     * Cancels all requests, stops taking new ones and closes the validation handler.
     */
    @Override
    public void close() throws IOException {
        mRequestManager.cancelAllRequests();
        mExecutor.shutdown();
        mValidationHandler.close();
    }

    /**
     * One download. It runs on a worker thread and reports to its listener.
     */
    private final class HttpRequest extends AbstractBlockingRequest implements OnlineRequest {
        private URL mUrl;
        private OnlineRequestListener mListener;
        private final boolean mAllowOffline;
        private final long mSequenceNumber;
        /** The number of bytes downloaded, reported on completion. */
        private long mTotal;

        HttpRequest(URL url, boolean allowOffline, OnlineRequestListener listener,
                long sequenceNumber) {
            mUrl = url;
            mAllowOffline = allowOffline;
            mListener = listener;
            mSequenceNumber = sequenceNumber;
        }

        void start(RequestManager manager, Object userData) {
            init(manager, null, userData);
        }

        @Override
        protected void call() throws Exception {
            String url = mUrl.toString();
            if (mAllowOffline && !mValidationHandler.isExpired(url)) {
                // The offline copy is still fresh.
                return;
            }
            HttpURLConnection connection = mConnectionHandler.openConnection(mUrl);
            try {
                if (mAllowOffline) {
                    mValidationHandler.configureConnection(connection, url);
                }
                connection.connect();
                if (mAllowOffline && mValidationHandler.isContentValid(connection, url)) {
                    mValidationHandler.updateValidationInfo(connection, url);
                    return;
                }
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + url);
                }
                mValidationHandler.updateValidationInfo(connection, url);
                long contentLength = connection.getContentLength();
                mListener.onOnlineRequestStarted(this, connection.getContentType(), contentLength);
                long total = 0;
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while (!isCancelled() && (read = in.read(buffer)) != -1) {
                        mListener.onOnlineRequestData(this, buffer, read);
                        total += read;
                    }
                } finally {
                    in.close();
                }
                mTotal = total;
            } finally {
                mConnectionHandler.closeConnection(connection, mUrl);
            }
        }

        @Override
        protected void handleRequestCompleted() {
            OnlineRequestListener listener = mListener;
            long total = mTotal;
            super.handleRequestCompleted();
            listener.onOnlineRequestCompleted(this, total);
        }

        @Override
        protected void handleRequestCancelled() {
            OnlineRequestListener listener = mListener;
            super.handleRequestCancelled();
            listener.onOnlineRequestCancelled(this);
        }

        @Override
        protected void handleRequestFailed(Throwable problem) {
            OnlineRequestListener listener = mListener;
            Logging.d(TAG, "Download failed: ", problem);
            super.handleRequestFailed(problem);
            listener.onOnlineRequestFailed(this, problem);
        }

        @Override
        protected void releaseInstance() {
            // Requests are not pooled; the references are dropped so a finished request holds
            // no listener.
            mListener = null;
            mUrl = null;
        }
    }
}
