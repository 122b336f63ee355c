package com.prirevik.downloader;

/**
 * Public interface which defines the callbacks needed for download requests.
 * 
 */
public interface DownloadRequestListener {
	/**
	 * Called when the request has completed.
	 * @param request The original {@link DownloadRequest}.
	 * @param result The result of the download.
	 */
	public void onRequestCompleted(DownloadRequest request, DownloadResult result);
	
	/**
	 * Called when the request has failed.
	 * @param request The original {@link DownloadRequest}.
	 * @param throwable The cause of failure.
	 */
	public void onRequestFailed(DownloadRequest request, Throwable throwable);

	/**
	 * Called when the request has been cancelled.
	 * @param request The original {@link DownloadRequest}.
	 */
	public void onRequestCancelled(DownloadRequest request);
	
	/**
	 * Called to report the progress of the request.
	 * @param request The original {@link DownloadRequest}.
	 * @param downloadSize The current download size.
	 * @param expectedSize The expected file size.
	 */
	public void onRequestProgress(DownloadRequest request, long downloadSize, long expectedSize);

}
