package com.sonyericsson.album.online.http;

/**
 * Notifies listeners on the progress of uploading an image.
 *
 */
public interface HttpRequestProgressListener {

    /**
     * Update progress.
     *
     * @param progress - the progress
     * @param max - The total
     */
    void setProgress(long progress, long max);
}
