package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;

/**
 * A download async job.
 * <p>
 * The DownloadRequest represents a single asynchronous download.
 * </p>
 */
public interface DownloadRequest extends Runnable {

    /**
     * Get the downloaded data if the download currently is complete.
     *
     * @return The resulting DataReadLock.
     * @throws PicnicException If the download hasn't completed, or an error
     *   occurred.
     */
    DataReadLock getDownloadedData() throws PicnicException;

    /**
     * Recycle the DownloadRequest.
     */
    void recycle();
}
