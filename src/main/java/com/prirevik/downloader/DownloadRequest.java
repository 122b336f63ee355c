package com.prirevik.downloader;

import com.prirevik.onlineservice.OnlineService;
import com.prirevik.request.Request;

/**
 * Public interface for the download requests.
 * 
 */
public interface DownloadRequest extends Request {
	/**
	 * Returns the URI of the data to download.
	 * @return An URI string.
	 */
	public String getUri();
	
	/**
	 * Returns the Online Service of this request.
	 * @return The Online Service of this request.
	 */
	public OnlineService getOnlineService();
	
	/**
	 * Returns the request mode of this request.
	 * @return The request mode of this request.
	 */
	public DownloadRequestMode getRequestMode();
}
