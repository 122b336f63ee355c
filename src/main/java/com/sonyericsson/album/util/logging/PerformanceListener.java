package com.sonyericsson.album.util.logging;

/**
 * Interface for listening when the performance ended.
 */
public interface PerformanceListener {

    /**
     * Called when done.
     */
    void onDone();

    /**
     * The tag that the listener is listing.
     *
     * @return the tag.
     */
    public String getTag();
}
