package com.velnenor.picnic.downloader.http;

import android.text.TextUtils;
import android.util.Log;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DownloadListener;
import com.velnenor.picnic.datasource.DownloadRequest;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.ObjectPool;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A HttpRequest encapsulates a download operation for a specific Url.
 * It is responsible for going to the server and determine if a cache hit can be returned or if
 * the file should be updated with new information from the server.
 * Its run() method performs the whole request and notifies the listener.
 */
final class HttpRequest implements DownloadRequest, Callable<DataReadLock> {

    /**
     * At most four redirects can be followed: the fifth redirected connection reaches the limit
     * check before its response code is read.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_OBJECTS_IN_POOL = 50;

    /**
     * Instances are reused. obtain() takes one from this pool and recycle() returns it after
     * deinit().
     */
    private static final ObjectPool<HttpRequest> sFreeStack =
            new AmountLimitedObjectPool<>(new ObjectPool.Factory<HttpRequest>() {

        @Override
        public HttpRequest create() {
            return new HttpRequest();
        }
    }, MAX_OBJECTS_IN_POOL);

    /**
     * Volatile because a request is set up on one thread and run on another, possibly an executor
     * thread.
     */
    private volatile HttpValidator mValidator = null;
    private volatile DownloadListener mReqListener = null;
    private volatile boolean mForceDownload = false;
    private volatile String mUrlString = null;
    private volatile String mKey = null;
    private volatile RequestParameterList mParams = null;

    /**
     * mCancel is the caller's token. mCallCancel is the one checked inside call(); the two are the
     * same object unless doDownload() hands the work to an executor.
     */
    private volatile Cancellation mCancel;
    private volatile Cancellation mCallCancel;

    private volatile Map<String, String> mMetadata;

    /**
     * Creates a http request.
     * @param urlString Url in string format to the data.
     * @param uniqueKey Key used to determine uniqueness in the digest.
     * @param httpValidator The Http validator which handles validation of http
     *        responses.
     * @param forceDownload If true, it will download data regardless of
     *        freshness.
     * @param listener Event listener - can be null.
     * @param params Http header request parameters, can be null.
     * @param cancel Token that allows canceling the downloading of the file.
     * @param metadata Metadata associated with the download.
     * @return HttpRequest A http request instance.
     * @throws IllegalArgumentException thrown if the specified url is null.
     */
    public static HttpRequest obtain(String urlString, String uniqueKey,
            HttpValidator httpValidator, boolean forceDownload,
            DownloadListener listener, RequestParameterList params,
            Cancellation cancel, Map<String, String> metadata) {
        // Checked before taking from the pool, so a bad argument never takes an instance out of
        // it.
        if (urlString == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        HttpRequest request = sFreeStack.get();
        request.init(urlString, uniqueKey, httpValidator, forceDownload,
                listener, params, cancel, metadata);
        return request;
    }

    private HttpRequest() {

    }

    /**
     * Enables forced download.
     */
    public void setForcedDownload() {
        mForceDownload = true;
    }

    @Override
    public void run() {
        ThreadUtil.setAsBackgroundThread();
        try {
            boolean fileSaved;
            DataReadLock readLock;
            try {
                readLock = doDownload(null);
                // Null means the content was still fresh or still valid; this is reported as
                // completed with downloaded=false.
                fileSaved = readLock != null;
            } catch (Exception e) {
                handleRequestFailed(e);
                return;
            }
            if (fileSaved) {
                // run() does not use the data, so the lock is released at once; listeners fetch
                // the data through getDownloadedData().
                readLock.close();
            }
            handleRequestCompleted(fileSaved);
        } catch (Throwable e) {
            Log.w("PICNIC", "Exception from listener caught - " + "execution will continue.", e);
        } finally {
            // Always clears and pools this instance. Listeners must not keep using the request
            // after their callback returns.
            recycle();
        }
    }

    @Override
    public void recycle() {
        deinit();
        sFreeStack.recycle(this);
    }

    @Override
    public DataReadLock getDownloadedData() throws PicnicException {
        // Valid only before recycle(); mValidator is null afterwards.
        return mValidator.getDownloadedStream(mKey);
    }

    @Override
    public String toString() {
        return "HttpRequest:\n   Url: " + mUrlString + "\n   Key: " + mKey;
    }

    /**
     * Run the download operation and wait for it to finish, either directly
     * in the calling thread or, if an ExecutorService is given, on that
     * executor.
     *
     * This method might do blocking IO, and throw an exception, so you must
     * make sure you are prepared for this.
     *
     * Calling this method is intended for download threads to run some download
     * requests directly.
     * @param exec The ExecutorService to use to execute the request, or null
     * to execute it in the calling thread.
     * @return DataReadLock object from which the downloaded data may be read,
     * or null if nothing was downloaded.
     * @throws PicnicException If some error occurred while downloading the
     * resource.
     */
    protected DataReadLock doDownload(ExecutorService exec) throws PicnicException {
        if (!mForceDownload) {
            Long expiryTime = mMetadata != null ? ValidationKey.getExpiryTime(mMetadata) : null;
            boolean expired = mValidator.isExpired(mKey, expiryTime);
            if (!expired) {
                // No need to proceed - the expiry time has not been reached yet.
                return null;
            }
        }

        DataReadLock readLock = null;
        Future<DataReadLock> future = null;
        try {
            if (exec == null) {
                readLock = this.call();
            } else {
                try {
                    if (mCancel != null) {
                        // While this thread blocks in get(), a cancel interrupts it; the
                        // InterruptedException surfaces as SHUTDOWN_PENDING.
                        mCancel.setInterruptThread();
                        mCancel.throwIfCancelled();
                        // The executing call gets its own token, which is cancelled in the finally
                        // below only if mCancel was.
                        mCallCancel = new Cancellation();
                    }
                    // The cast selects submit(Callable). This class is also run as a Runnable, and
                    // that overload would make get() return null.
                    future = exec.submit((Callable<DataReadLock>) this);
                    readLock = future.get();
                } finally {
                    // Pass a cancellation on to the executing call and stop interrupting this thread.
                    if (mCancel != null) {
                        if (mCancel.isCancelled()) {
                            mCallCancel.cancel();
                        }
                        mCancel.clearInterruptThread();
                    }
                }
            }
        } catch (InterruptedException ie) {
            // The lock the executing call may still return is closed once it is done.
            if (future != null) {
                closeWhenDone(exec, future);
            }
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        } catch (ExecutionException e) {
            // Unwraps executor failures so callers see the same PicnicException as in direct
            // execution.
            Throwable cause = e.getCause();
            if (cause instanceof PicnicException) {
                throw (PicnicException) cause;
            } else {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                        "Download error", cause));
            }
        }

        return readLock;
    }

    private static void closeWhenDone(ExecutorService exec, final Future<DataReadLock> future) {
        try {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataReadLock lock = future.get();
                        if (lock != null) {
                            lock.close();
                        }
                    } catch (Exception ignored) {
                        // No lock to close.
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down.
        }
    }

    @Override
    public DataReadLock call() throws PicnicException {
        if (mCallCancel != null) {
            mCallCancel.throwIfCancelled();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrlString).openConnection();

            // Freshness is handled by HttpValidator and the persistent cache, not by the platform
            // HTTP cache.
            conn.setUseCaches(false);

            // Go through redirects automatically if detected.
            conn.setInstanceFollowRedirects(true);

            if (!mForceDownload) {
                // Conditional headers are skipped on forced downloads, so the server sends the
                // full body.
                mValidator.configureConnection(conn, mKey);
            }

            if (mParams != null) {
                for (HttpHeaderRequestParameter param : mParams
                        .getHttpHeaderRequestParameters()) {
                    // Set after the validator's headers, so a caller parameter with the same name
                    // replaces the validator's value.
                    conn.setRequestProperty(param.getKey(), param.getValue());
                }
            }

            // Throw an exception if cancelled before any blocking download
            // calls.
            if (mCallCancel != null) {
                mCallCancel.throwIfCancelled();
            }

            // Connections opened for a redirect get the same settings and headers as above.
            conn = getRedirectConnection(conn);
            if (!mForceDownload) {
                if (mValidator
                        .isContentValid(conn, mKey, mMetadata)) {
                    // Null tells doDownload() and run() that the cached copy is still valid.
                    return null;
                }
            }

            // On forced downloads the connection goes straight to the validator once redirects
            // have been followed.
            return mValidator.updateValidationInfo(mUrlString, conn, mKey, mCallCancel);

        } catch (MalformedURLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.BAD_PATH,
                    e.getMessage(), e));
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    e.getMessage(), e));
        } finally {
            if (conn != null) {
                // conn is the last connection in the redirect chain; the earlier ones were
                // disconnected in getRedirectConnection().
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection getRedirectConnection(HttpURLConnection conn)
            throws MalformedURLException, PicnicException, IOException {
        return getRedirectConnection(conn, 0);
    }

    private HttpURLConnection getRedirectConnection(HttpURLConnection conn, int redirects)
            throws PicnicException, MalformedURLException, IOException {
        if (redirects >= MAX_REDIRECTS) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                    "Only supports " + MAX_REDIRECTS + " redirects."));
        } else if (isRedirect(conn.getResponseCode())) {
            // Read before disconnect(), which releases the response.
            String location = conn.getHeaderField("Location"); // new Url
            conn.disconnect();
            if (TextUtils.isEmpty(location)) {
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                        "Got redirect, but no location was found in header."));
            }
            // Location is parsed as an absolute URL; a relative one throws MalformedURLException,
            // reported as BAD_PATH.
            HttpURLConnection newConn = (HttpURLConnection) new URL(location).openConnection();
            newConn.setUseCaches(false);
            newConn.setInstanceFollowRedirects(true);
            if (!mForceDownload) {
                mValidator.configureConnection(newConn, mKey);
            }
            if (mParams != null) {
                for (HttpHeaderRequestParameter param : mParams
                        .getHttpHeaderRequestParameters()) {
                    newConn.setRequestProperty(param.getKey(), param.getValue());
                }
            }
            return getRedirectConnection(newConn, redirects + 1);
        }
        return conn;
    }

    private void handleRequestFailed(Exception e) {
        if (mReqListener != null) {
            mReqListener.onDownloadRequestFailed(this, e);
        }
    }

    private void handleRequestCompleted(boolean downloaded) {
        if (mReqListener != null) {
            mReqListener.onDownloadRequestCompleted(this, downloaded);
        }
    }

    private void init(String url, String key, HttpValidator httpValidator,
            boolean forceDownload, DownloadListener reqListener,
            RequestParameterList params, Cancellation cancel, Map<String, String> metadata) {
        mKey = key;
        mReqListener = reqListener;
        mValidator = httpValidator;
        mForceDownload = forceDownload;
        mUrlString = url;
        mParams = params;
        mCancel = cancel;
        mCallCancel = cancel;
        mMetadata = metadata;
    }

    /**
     * Drops references so a pooled instance does not keep listeners, validators or metadata
     * reachable.
     */
    private void deinit() {
        mValidator = null;
        mReqListener = null;
        mForceDownload = false;
        mUrlString = null;
        mMetadata = null;
        mKey = null;
        mParams = null;
        mCancel = null;
        mCallCancel = null;
    }

    private boolean isRedirect(int responseCode) {
        // Only 302, 301 and 303 are followed here; any other response code is returned as-is to
        // the validator.
        return (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
                (responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
                (responseCode == HttpURLConnection.HTTP_SEE_OTHER);
    }
}
