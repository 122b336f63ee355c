package com.sonyericsson.album.amazon.download;

import android.support.annotation.WorkerThread;

/**
 * Listener for getting download result information.
 */
public interface OnDownloadStateResultListener {
    /**
     * The callback method when the download result is retrieved.
     * @param hasResult The retrieved result flag
     */
    @WorkerThread
    void onDownloadResultRetrieved(boolean hasResult);
}
