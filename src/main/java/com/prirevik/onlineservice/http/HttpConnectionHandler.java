package com.prirevik.onlineservice.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Interface for handler classes of HTTP connections used in the context of an {@link com.prirevik.onlineservice.OnlineService}.
 * The classes implementing this interface are responsible for creating HTTP connections for a given URL as well as reusing
 * or closing them after the request was handled.
 */
public interface HttpConnectionHandler {

	/**
	 * Returns a connection for the given URL.
	 *
	 * @param url The URL for which the connection should be opened.
	 * @return The HTTP connection for the given URL.
	 */
    HttpURLConnection openConnection(URL url) throws IOException;

	/**
	 * Called when a connection is no longer needed for a request. The connection may then be
	 * put into a connection pool or closed.
	 *
	 * @param connection The connection object of the request, as previously retrieved
	 * via {@link com.prirevik.onlineservice.http.HttpConnectionHandler#openConnection(java.net.URL)}.
	 * @param url The URL of the connection.
	 */
    void closeConnection(HttpURLConnection connection, URL url) throws IOException;
}
