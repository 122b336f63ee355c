package com.prirevik.album;

/**
 * Data arrives as a stream or as a local file. For a file, call lock() before using the path and
 * unlock() when done.
 */
public interface SourceDataRequestListener {

    /**
     * Called when a stream of data has been retrieved successfully.
     * 
     * @param source the source that data was requested for
     * @param stream
     */
    void onRequestResult(Source source, StreamDataResource stream);

    /**
     * Called when a local file has been retrieved successfully.
     * @param source
     * @param dataResource
     */
    void onRequestResult(Source source, FileDataResource dataResource);

    /**
     * Called when data retrieval has completed.
     * @param source the source that data was requested for
     */
    void onRequestCompleted(Source source);

    /**
     * Called when data retrieval has failed.
     * @param source the source that data was requested for
     * @param t
     */
    void onRequestFailed(Source source, Throwable t);

}
