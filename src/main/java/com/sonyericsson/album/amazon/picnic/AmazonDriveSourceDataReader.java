/*
 * Adapts the Amazon Drive downloader to Picnic's SourceDataReader interface. Reads and stream
 * requests are forwarded straight to the downloader, while validation queues a download and tells
 * Picnic the source is invalidated once that download yields data. A shared closed flag, set by
 * close, makes later reads and stream requests throw a shutdown-pending PicnicException and makes
 * validation return early. Only paths starting with the picnic album_amazon URI are claimed.
 */
package com.sonyericsson.album.amazon.picnic;

import com.sonyericsson.album.amazon.picnic.downloader.AmazonDriveDownloader;
import com.sonyericsson.album.amazon.picnic.downloader.AmazonDriveDownloaderListener;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A SourceDataReader for Amazon Drive.
 */
class AmazonDriveSourceDataReader implements SourceDataReader {

    private final AmazonDriveDownloader mDownloader;
    /**
     * Set once by close and never cleared; being atomic, the flag is seen by other threads without
     * locking.
     */
    private final AtomicBoolean mIsClosed = new AtomicBoolean(false);

    /**
     * Constructor.
     * @param downloader the downloader used by this reader
     */
    AmazonDriveSourceDataReader(AmazonDriveDownloader downloader) {
        mDownloader = downloader;
    }

    @Override
    public void close() {
        // The flag is set before the downloader closes, so calls that check it after this point
        // are rejected instead of reaching a closing downloader.
        mIsClosed.set(true);
        mDownloader.close();
    }

    @Override
    public InputStream getSourceStream(String uri, String dataKey, RequestParameterList params)
            throws PicnicException {
        ensureNotClosed();

        return mDownloader.getSourceStream(uri, dataKey, null, null);
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public DataReadLock read(String uri, String dataKey, Cancellation cancellation, RequestParameterList params)
            throws IOException, PicnicException {
        ensureNotClosed();

        return mDownloader.performDownload(uri, dataKey, cancellation, null);
    }

    @Override
    public boolean supportsDrm() {
        return false;
    }

    @Override
    public boolean supportsPath(String path) {
        return (path != null) && path.startsWith(AmazonDrivePicnicUtils.URI.toString());
    }

    @Override
    public int validateSourceData(final String uri, final String dataKey, Map<String, String> cacheInfo,
            final SourceDataUpdateListener listener, Cancellation cancellation, RequestParameterList params) {
        // Returns the same value as a successfully queued download; only a PicnicException from
        // requestDownload yields the other value.
        if (mIsClosed.get()) {
            return 1;
        }

        try {
            // The listener is told of an invalidated source once a new download has completed
            mDownloader.requestDownload(uri, dataKey, cancellation, cacheInfo, new AmazonDriveDownloaderListener() {
                @Override
                public void onCompleted(String uri, String dataKey, DataReadLock lock) {
                    // Without a lock the listener is not notified; with one, the lock is closed
                    // right after notifying because nothing here reads from it.
                    if (lock != null) {
                        listener.onSourceInvalidated(uri, dataKey);
                        lock.close();
                    }
                }

                // Failures are dropped, so the listener is never told about them.
                @Override
                public void onFailed(String uri, String dataKey, PicnicException picnicException) {
                }
            });
        } catch (PicnicException pe) {
            return 2;
        }

        return 1;
    }

    /**
     * Shared guard for read and getSourceStream.
     */
    private void ensureNotClosed() throws PicnicException {
        if (mIsClosed.get()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        }
    }
}
