package com.prirevik.onlineservice;

import java.io.IOException;

/**
 * Listener receiving the results of an online request from an Online Service.
 */
public interface OnlineRequestListener {
	/**
	 * Called when the request starts.
	 * @param request
	 * @param contentType
	 * @param contentLength
	 */
	public void onOnlineRequestStarted(OnlineRequest request, String contentType, long contentLength) throws IOException;
	/**
	 * Called when the request has completed.
	 * @param request
	 * @param contentLength
	 */
	public void onOnlineRequestCompleted(OnlineRequest request, long contentLength);
	/**
	 * Called if a request failed.
	 */
	public void onOnlineRequestFailed(OnlineRequest request, Throwable t);
	/**
	 * Called with a chunk of received data.
	 * @param request
	 * @param data
	 * @param length
	 * @throws IOException
	 */
	public void onOnlineRequestData(OnlineRequest request, byte[] data, int length) throws IOException;
	/**
	 * Called when the request has been cancelled.
	 */
	public void onOnlineRequestCancelled(OnlineRequest request);
}
