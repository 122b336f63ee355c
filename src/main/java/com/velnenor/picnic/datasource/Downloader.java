package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.util.Cancellation;

import java.io.InputStream;
import java.util.Map;

/**
 * Main interface for accessing downloader implementations.
 */
public interface Downloader {

    /**
     * Request a download. This method doesn't necessarily download the data,
     * but requests it to be downloaded.
     *
     * @param url The url to request to download. Can be null.
     * @param cacheIdentifier The cache identifier or resource for the
     *     downloaded data.
     * @param completeCallback A listener receiving a callback when a
     *     download is complete.
     * @param runsInBackground Whether or not the download runs in the
     *     background.
     * @param parameters A RequestParameterList containing parameters
     *     to the downloader.
     * @param cancellation A Cancellation object, which can be used for
     *     cancellation, if checked by the downloader.
     * @param metadata Additional user metadata (MIME types, encodings
     *     and such).
     * @return A DownloadRequest queueable object. Might be null.
     * @throws PicnicException If the downloader failed to get the given
     *     source data, or if the resource wasn't available.
     */
    DownloadRequest requestDownload(String url, String cacheIdentifier,
            DownloadListener completeCallback, boolean runsInBackground,
            RequestParameterList parameters, Cancellation cancellation,
            Map<String, String> metadata) throws PicnicException;

    /**
     * Perform a direct blocking download. The returned DataReadLock must be
     * closed manually.
     *
     * @param url The url to download. Might be null.
     * @param cacheIdentifier The cache identifier or resource to download.
     * @param parameterList A RequestParameterList containing parameters
     *     to the downloader.
     * @param cancellation A Cancellation object, which can be used for
     *     cancellation, if checked by the downloader.
     * @param metadata Additional user metadata (MIME types, encodings
     *     and such).
     * @return A DataReadLock containing a stream to the data and its Mime-type.
     * @throws PicnicException If the downloader failed to get the given
     *     source data, or if the resource wasn't available.
     */
    DataReadLock performDownload(String url, String cacheIdentifier,
            RequestParameterList parameterList, Cancellation cancellation,
            Map<String, String> metadata) throws PicnicException;

    /**
     * Get a stream to the resource that it is expected to download.
     *
     * @param url The url to download.
     * @param cacheIdentifier The cache identifier or resource to download.
     * @param parameterList A RequestParameterList containing parameters
     *     to the downloader.
     * @param cancellation A Cancellation object, which can be used for
     *     cancellation, if checked by the downloader.
     * @param metadata Additional user metadata (MIME types, encodings
     *     and such).
     * @return An InputStream.
     * @throws PicnicException If the downloader failed to get the given
     *     source data, or if the resource wasn't available.
     */
    InputStream getSourceStream(String url,
            String cacheIdentifier, RequestParameterList parameterList,
            Cancellation cancellation, Map<String, String> metadata)
                throws PicnicException;

    /**
     * Check whether or not a protocol is supported.
     *
     * @param protocol The protocol string, the name before the ':' in the URL.
     * @return Whether or not the given protocol is supported for downloads from
     *   the downloader.
     */
    boolean isProtocolSupported(String protocol);

    /**
     * Close the downloader.
     */
    void close();
}
