package com.prirevik.onlineservice.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection handler used when the caller gives none: every request gets its own
 * {@link HttpURLConnection}, which is disconnected when the request is done.
 */
class DefaultHttpConnectionHandler implements HttpConnectionHandler {

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        return (HttpURLConnection) connection;
    }

    @Override
    public void closeConnection(HttpURLConnection connection, URL url) throws IOException {
        connection.disconnect();
    }
}
