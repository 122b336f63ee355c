package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DownloadListener;
import com.velnenor.picnic.datasource.DownloadRequest;
import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Implements {@link SourceDataReader} for online URLs, reading through a {@link Downloader}.
 */
class DownloaderSourceDataReader implements SourceDataReader {

    private final Downloader mDownloader;

    /**
     * Creates a reader.
     *
     * @param downloader the downloader fetching the data.
     */
    public DownloaderSourceDataReader(Downloader downloader) {
        mDownloader = downloader;
    }

    @Override
    public DataReadLock read(String url, String cacheKey, Cancellation cancellation,
            RequestParameterList parameters) throws IOException, PicnicException {
        return mDownloader.performDownload(url, cacheKey, parameters, cancellation, null);
    }

    @Override
    public InputStream getSourceStream(String url, String cacheKey,
            RequestParameterList parameters) throws PicnicException {
        return mDownloader.getSourceStream(url, cacheKey, parameters, null, null);
    }

    /**
     * Starts a background download that is validated against the cached copy's metadata. The
     * cached copy is used meanwhile; when the download brings new data the listener is told that
     * the source was invalidated. If no download can be started the cached copy is kept as valid.
     */
    @Override
    public int validateSourceData(final String url, final String cacheKey,
            Map<String, String> metadata, final SourceDataUpdateListener listener,
            Cancellation cancellation, RequestParameterList parameters) {
        try {
            mDownloader.requestDownload(url, cacheKey, new DownloadListener() {
                @Override
                public void onDownloadRequestCompleted(DownloadRequest completed,
                        boolean completedBlocking) {
                    // True means new data was saved, so the cached thumbnail is outdated.
                    if (completedBlocking && listener != null) {
                        listener.onSourceInvalidated(url, cacheKey);
                    }
                }

                @Override
                public void onDownloadRequestFailed(DownloadRequest request, Exception error) {
                    // The cached copy stays in use.
                }
            }, false, parameters, cancellation, metadata);
        } catch (PicnicException e) {
            return VALID;
        } catch (RuntimeException e) {
            return VALID;
        }
        return PENDING;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean supportsDrm() {
        return false;
    }

    @Override
    public boolean supportsPath(String url) {
        return mDownloader.isProtocolSupported(url);
    }

    @Override
    public void close() {
        mDownloader.close();
    }
}
