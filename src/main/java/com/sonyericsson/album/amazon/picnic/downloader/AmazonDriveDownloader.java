package com.sonyericsson.album.amazon.picnic.downloader;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.picnic.AmazonDriveCacheConfig;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.ReadLockInputStream;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.UriHash;

import java.io.InputStream;
import java.util.Map;

/**
 * Downloads Amazon Drive data and keeps it in a local cache.
 */
public class AmazonDriveDownloader {
    private final Context mContext;
    private final AmazonDriveDownloadTaskExecutorService mExecutor;
    private final AmazonDriveCacheDomain mCacheDomain;

    private final AmazonDriveCacheConfig mCacheConfig;

    /**
     * Read and written only under the instance lock, since both ensureNotClosed and close are
     * synchronized. Once set it is never cleared.
     */
    private boolean mIsClosed;

    /**
     * The Picnic downloader constructor.
     *
     * @param context the context
     * @param domain the domain for local cache
     * @param cacheConfig the cache configuration
     */
    public AmazonDriveDownloader(@NonNull Context context,
            @NonNull ImageCacheDomain domain, @NonNull AmazonDriveCacheConfig cacheConfig) {
        mContext = context;
        mCacheDomain = new AmazonDriveCacheDomain(domain, cacheConfig);
        mCacheConfig = cacheConfig;
        mExecutor = new AmazonDriveDownloadTaskExecutorService();
    }

    /**
     * Callers run this before doing anything else, so no task is obtained or submitted after
     * close() has completed.
     */
    private synchronized void ensureNotClosed() throws PicnicException {
        if (mIsClosed) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        }
    }

    /**
     * Opens the cache domain before every lookup. Returns null on a cache miss. A non-null lock
     * must be closed by whoever ends up holding it.
     */
    @Nullable
    private DataReadLock getLocalCache(@NonNull String cacheKey)
            throws PicnicException {
        mCacheDomain.open();
        return mCacheDomain.getReadStream(cacheKey);
    }

    /**
     * Never returns null. In offline mode a cache miss becomes an IO_ERROR instead of falling back
     * to a download.
     */
    @NonNull
    private DataReadLock getOfflineCache(@NonNull String cacheKey)
            throws PicnicException {
        DataReadLock cache = getLocalCache(cacheKey);
        if (cache == null) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                            "Offline mode is enabled; the file could not be found in the cache"));
        }

        return cache;
    }

    /**
     * Close the downloader, stopping the executor and closing the cache domain.
     */
    public synchronized void close() {
        // Makes close idempotent, so a repeated call does nothing. The executor is stopped before
        // the cache domain is closed, because download tasks are built with that domain and write
        // into it.
        if (!mIsClosed) {
            mExecutor.shutdownNow();
            mCacheDomain.close();
            mIsClosed = true;
        }
    }

    /**
     * Return an input stream for the specified data URI, downloading it if needed and using the
     * provided cache key for storing. If none is provided, a default cache key based on the
     * provided URI is used. This method will block until access to the stream has been granted.
     * It is not thread safe, so the caller must make sure not to call this method and the
     * close-method concurrently.
     * <p/>
     * The returned stream keeps a read lock on the cache entry, so the caller must make sure to
     * close it once done.
     *
     * @param url the url
     * @param cacheKey the key to use for caching; or null
     * @param cancellation a cancellation token
     * @param headers the headers
     * @return an input stream to read the contents of the URI
     * @throws PicnicException if the downloader has closed or something else has prevented
     * downloading, opening or caching the data from the provided URI
     */
    public InputStream getSourceStream(@NonNull String url, @Nullable String cacheKey,
            @Nullable Cancellation cancellation, @Nullable Map<String, String> headers)
            throws PicnicException {
        ensureNotClosed();

        // A null key is replaced by a hash of the url string. The same url therefore reaches the
        // same cache entry through all three public methods.
        if (cacheKey == null) {
            cacheKey = UriHash.hash(url);
        }

        if (mCacheConfig.isOfflineModeEnabled()) {
            // If offline, only use pre-made cache entries
            DataReadLock cache = getOfflineCache(cacheKey);
            return new ReadLockInputStream(cache, cache.getInput());
        }

        // A cache hit returns without creating a download task.
        DataReadLock cacheStream = getLocalCache(cacheKey);
        if (cacheStream != null) {
            return new ReadLockInputStream(cacheStream, cacheStream.getInput());
        }

        AmazonDriveDownloadTask downloadTask =
                AmazonDriveDownloadTask.obtain(mContext, mCacheConfig, mCacheDomain);
        downloadTask.setParameters(Uri.parse(url), cacheKey, headers);
        downloadTask.setCancellation(cancellation);

        // A null lock from the task is not yet a failure. The cache is read once more before
        // giving up.
        cacheStream = mExecutor.submitAndAwait(downloadTask);
        if (cacheStream == null) {
            cacheStream = getLocalCache(cacheKey);
        }
        if (cacheStream == null) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                            "Could not download.")
            );
        }
        // The wrapper holds the read lock until the returned stream is closed.
        return new ReadLockInputStream(cacheStream, cacheStream.getInput());
    }

    /**
     * Perform a download and return the cached result. Returned DataReadLockStream
     * must be closed eventually, using {@link DataReadLock#close()} to prevent resource leakage.
     *
     * @param url the url of the data to download
     * @param cacheKey the key to use for caching; or null to use the URI as the cache key
     * @param cancellation a cancellation token to abort the download
     * @param headers optional headers to extra HTTP headers passed to the service when
     * downloading images form the web
     * @return a read lock to the cached data stream
     * @throws PicnicException if the downloader has closed or something else has prevented
     * downloading, opening or caching the data from the provided URI
     */
    public DataReadLock performDownload(@NonNull String url, @Nullable String cacheKey,
            @Nullable Cancellation cancellation, @Nullable Map<String, String> headers)
            throws PicnicException {
        ensureNotClosed();

        if (cacheKey == null) {
            cacheKey = UriHash.hash(url);
        }

        if (mCacheConfig.isOfflineModeEnabled()) {
            // If offline, only use pre-made cache entries
            return getOfflineCache(cacheKey);
        }

        // Unlike getSourceStream, there is no cache lookup before the first download task.
        AmazonDriveDownloadTask downloadTask =
                AmazonDriveDownloadTask.obtain(mContext, mCacheConfig, mCacheDomain);
        downloadTask.setParameters(Uri.parse(url), cacheKey, headers);
        downloadTask.setCancellation(cancellation);

        DataReadLock cacheStream = mExecutor.submitAndAwait(downloadTask);
        if (cacheStream != null) {
            return cacheStream;
        }

        // The first task returned nothing, so try whatever is already in the cache.
        cacheStream = getLocalCache(cacheKey);
        if (cacheStream != null) {
            return cacheStream;
        }

        // Last resort: a new task in force mode. A task object is never resubmitted. Only a null
        // result from this task raises an error.
        AmazonDriveDownloadTask forceTask =
            AmazonDriveDownloadTask.obtain(mContext, mCacheConfig, mCacheDomain);
        forceTask.setParameters(Uri.parse(url), cacheKey, headers);
        forceTask.setCancellation(cancellation);
        forceTask.setForceMode(true);
        cacheStream = mExecutor.submitAndAwait(forceTask);
        if (cacheStream == null) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Could not download.")
            );
        }
        return cacheStream;
    }

    /**
     * Request an asynchronous download of the specified URI. The listener will receive the
     * lock to the cached data and be responsible for closing it when done. Will not
     * work if the downloader is in offline mode.
     *
     * @param url the web source uri
     * @param cacheKey the cache key or null
     * @param cancellation a cancellation token
     * @param headers the optional http headers to use for the connection
     * @param listener the listener
     * @throws PicnicException if the downloader has closed, is in off-line mode or
     * other error occurs
     */
    public void requestDownload(@NonNull String url, @Nullable String cacheKey,
            @Nullable Cancellation cancellation, @Nullable Map<String, String> headers,
            @NonNull AmazonDriveDownloaderListener listener) throws PicnicException {
        ensureNotClosed();

        // Checked before the key is hashed. The asynchronous path has no cache-only fallback.
        if (mCacheConfig.isOfflineModeEnabled()) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Offline mode enabled.")
            );
        }

        if (cacheKey == null) {
            cacheKey = UriHash.hash(url);
        }

        AmazonDriveDownloadTask downloadTask =
                AmazonDriveDownloadTask.obtain(mContext, mCacheConfig, mCacheDomain);
        downloadTask.setParameters(Uri.parse(url), cacheKey, headers);
        downloadTask.setCancellation(cancellation);
        // The result goes only to the listener, which must close the lock. This method returns
        // without waiting for the download.
        downloadTask.setListener(listener);

        mExecutor.submit(downloadTask);
    }
}
