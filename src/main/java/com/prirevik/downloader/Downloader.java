package com.prirevik.downloader;

import com.prirevik.downloader.cache.DownloadCache;
import com.prirevik.onlineservice.OnlineService;

import java.io.Closeable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Public interface for downloading data.
 * 
 */
public interface Downloader extends Closeable {
	/**
	 * Requests the data resource.
	 * @param uri The URI which specifies the data resource, cannot be {@code null}.
	 * @param onlineService The online service which is associated with the URI. If the URI is file based, that is {@code onlineService} is {@code null}, 
	 * the supplied data is expected to be in a local file. The specified file will be used.
	 * @param requestMode The mode which that defines what types of data can be accepted.
	 * @param requestListener A listener which will be notified of the request related events, cannot be {@code null}.
	 * @param userData A user-supplied object that can be attached to the request, can be {@code null}.
	 * @return A {@link DownloadRequest} which represents this request. 
	 * @throws IllegalArgumentException If certain arguments are missing or invalid.
	 * @throws IllegalStateException If this {@code Downloader} has been closed.
	 * @throws RejectedExecutionException If the request could not be enqueued. Happens for example (but not limited to)
	 * if the {@code ExecutorService} has been terminated.
	 */
	public DownloadRequest requestData(String uri, OnlineService onlineService, 
			DownloadRequestMode requestMode, DownloadRequestListener requestListener, Object userData) 
			throws IllegalStateException, RejectedExecutionException;
	
	/**
	 * Attaches a {@link DownloadCache} to a specific {@link OnlineService}.
	 * @param onlineService The online service to attach the cache to.
	 * @param cache {@link DownloadCache} object.
	 */
	public void setCacheForService(OnlineService onlineService, DownloadCache cache);
	
	/**
	 * Attempts to cancel all unfinished requests. Notifies the listener with {@link DownloadRequestListener#onRequestCancelled} after cancellation of all requests.
	 */
	public void cancelAllRequests();
	
	/**
	 * Attempts to cancel all unfinished requests for the specified service. Cancels only the requests that have not been started yet.
	 * Notifies the listener with {@link DownloadRequestListener#onRequestCancelled} for the canceled requests.
	 * @param onlineService The service for which the requests are to be cancelled.
	 */
	public void cancelAllRequestsForService(OnlineService onlineService);
	
	/**
	 * Awaits completion of all unfinished tasks.
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
	
	/**
	 * Closes this Downloader. Awaits completion of all unfinished tasks.
	 */
	@Override
	public void close();
}
