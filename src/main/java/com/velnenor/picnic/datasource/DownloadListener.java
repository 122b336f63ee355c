package com.velnenor.picnic.datasource;

/**
 * Download completion listener class.
 * <p>
 * The DownloadListener class allows a class running a DownloadRequest
 * to be notified of the completions of the requests, either in a
 * failed or successful state.
 * </p>
 */
public interface DownloadListener {

    /**
     * The download request was completed. The data can be accessed
     * using getDownloadedData().
     *
     * @param completed The download request that completed.
     * @param completedBlocking True if completed in a blocking call.
     */
    void onDownloadRequestCompleted(DownloadRequest completed,
            boolean completedBlocking);

    /**
     * The download request has failed.
     *
     * @param request The download request that failed.
     * @param error The error describing what failed.
     */
    void onDownloadRequestFailed(DownloadRequest request, Exception error);
}
