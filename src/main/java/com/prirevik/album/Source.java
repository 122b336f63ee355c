package com.prirevik.album;

/**
 * A SourceFactory creates sources from URIs; Indexer and Cache use them with BitmapLoaderOptions
 * to look up and store bitmaps.
 */
public interface Source {

    /**
     * Returns a long which represents the uniquely identifying properties of
     * this data source.
     */
    long getIdentifier();

    /**
     * Requests data from the data source. The result is delivered through
     * {@link SourceDataRequestListener#onRequestResult(Source, FileDataResource)}
     * or {@link SourceDataRequestListener#onRequestResult(Source, StreamDataResource)}.
     * 
     * @param listener
     * @param async whether to fetch data asynchronously
     * @param requestIdentifier an identifier for the request
     */
    void requestData(SourceDataRequestListener listener, boolean async, Object requestIdentifier);

    /**
     * Cancels an ongoing request.
     */
    void cancelRequest();

    /**
     * Specifies which {@link Domain} the Source belongs to.
     */
    Domain getDomain();

    /**
     * Retrieves the local file name.
     */
    String getLocalFileName();
    
    /**
     * Returns the MIME type of the source.
     */
    String getMimeType();

    /**
     * Returns the expiry time of the source.
     */
    long getExpiryTime();

    /**
     * Recycles all or parts of the source.
     */
    void recycle();
    
    /**
     * Returns whether this source has been recycled.
     */
    boolean isRecycled();

}
