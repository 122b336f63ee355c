package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Source data reader interface.
 * <p>
 * The SourceDataReader is the general class used to read external or
 * source data.
 * </p>
 */
public interface SourceDataReader {

    /** The source data state is pending. Not resolved yet. */
    public static final int PENDING = 1;
    /** The source data state has been validated as good. */
    public static final int VALID = 2;
    /** The source data has been validated as invalid. */
    public static final int INVALID = 3;

    /**
     * Listener notified when source data was found to be invalid.
     */
    interface SourceDataUpdateListener {
        /**
         * Called when previously retrieved source data was invalidated.
         *
         * @param remoteLocation The uri associated to the photo data.
         * @param pathLocation The path location associated to the photo data.
         */
        void onSourceInvalidated(String remoteLocation, String pathLocation);
    }

    /**
     * Read a data source into a DataReadLock.
     *
     * @param url The url parameter.
     * @param cachePath The path to the cached data.
     * @param cancellation A cancellation object queried to cancel the source
     *     reading.
     * @param parameters A RequestParameterList for any further parameters.
     *     Might be null.
     * @return The source location as a DataReadLock, containing a stream to
     *     the data and its Mime-type.
     * @throws PicnicException If the source can't be read.
     */
    DataReadLock read(String url, String cachePath, Cancellation cancellation,
            RequestParameterList parameters) throws IOException, PicnicException;

    /**
     * Get a stream from the data source reader. A stream received from this
     * method must be closed.
     *
     * @param url The url to the data stream.
     * @param cachePath The cache path.
     * @param parameters A RequestParameterList for any further parameters.
     *     Might be null.
     * @return The source data as an InputStream.
     * @throws PicnicException If the stream can't be opened.
     */
    InputStream getSourceStream(String url, String cachePath,
            RequestParameterList parameters) throws PicnicException;

    /**
     * Validation of the source data.
     * <p>
     * This method checks whether or not the state of a previously cached file
     * matches the current source state.
     * </p>
     *
     * @param inputUrl The full url (with query parameters) for a specific file.
     * @param cachePath The cache file path.
     * @param metadata Metadata gotten from the cache.
     * @param listener A listener for completed validation jobs.
     * @param cancellation A Cancellation object queried for cancellation of the source
     *     reading.
     * @param parameters A RequestParameterList for any further parameters.
     *     Might be null.
     * @return PENDING, VALID or INVALID.
     */
    int validateSourceData(String inputUrl, String cachePath, Map<String, String> metadata,
            SourceDataUpdateListener listener, Cancellation cancellation,
            RequestParameterList parameters);

    /**
     * Get whether there is an online connection.
     *
     * @return True if connected online, false if not.
     */
    boolean isOnline();

    /**
     * Does the instance support drm.
     *
     * @return True if drm support provided, false if not.
     */
    boolean supportsDrm();

    /**
     * Get whether or not this path is supported by this SourceDataReader.
     *
     * @param cachePath The cached file path.
     * @return True if the source file is supported by this SourceDataReader.
     */
    boolean supportsPath(String cachePath);

    /**
     * Close running threads and connections held by the instance.
     */
    void close();
}
