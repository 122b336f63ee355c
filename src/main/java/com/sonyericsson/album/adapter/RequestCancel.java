package com.sonyericsson.album.adapter;

/**
 * Interface to be used when the ImageDecoder should be able to cancel a loading request.
 */
public interface RequestCancel {

    /**
     * Called when requested to cancel a loading request.
     *
     * @param requestId The id to cancel.
     * @return true if request was found
     */
    boolean cancel(long requestId);
}
