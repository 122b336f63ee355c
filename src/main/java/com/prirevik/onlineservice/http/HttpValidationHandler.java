package com.prirevik.onlineservice.http;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Interface for validation handlers to be used with {@link com.prirevik.onlineservice.http.HttpOnlineService}.
 * Implementations of this interface can intercept requests to validate whether data exists already or
 * is still valid.
 */
public interface HttpValidationHandler extends Closeable {

	/**
     * Checks whether the content for the given URL is still valid.
     *
     * @return true if the data is still valid, false otherwise.
     */
	boolean isContentValid(HttpURLConnection connection, String url) throws IOException;
	/**
     * Updates the validation information after a request has been performed.
     *
     * @param connection The connection that was requested.
     * @param url The URL of the request.
     */
	void updateValidationInfo(HttpURLConnection connection, String url);

	/**
	 * Gives the handler the connection for the URL to adjust; an IOException from here must be
	 * handled by the caller.
	 */
	void configureConnection(HttpURLConnection connection, String url) throws IOException;
	
	boolean isExpired(String url);
	
	/**
	 * The unit of the returned time and the value for an unknown URL are defined by the
	 * implementation.
	 */
	long getExpireTime(String url);
}
