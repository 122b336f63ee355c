package com.sonyericsson.album.online.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer of an {@link HttpStack} request. It keeps the open connection: the body is read from
 * it and the caller ends it with {@link #disconnect()}.
 */
public class HttpResponse {

    private static final int BUFFER_SIZE = 1024;

    /** Status codes from this value on carry their body on the error stream. */
    private static final int FIRST_ERROR_CODE = 400;

    private final HttpURLConnection mConnection;

    /**
     * Creates a response around a connection that has received its status line.
     *
     * @param connection the connection
     */
    public HttpResponse(final HttpURLConnection connection) {
        mConnection = connection;
    }

    /**
     * @return the HTTP status code, or -1 when it cannot be read
     */
    public int getStatusCode() {
        try {
            return mConnection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @param name the header name
     * @return the value of the named response header, or null
     */
    public String getHeaderField(final String name) {
        return mConnection.getHeaderField(name);
    }

    /**
     * @return the body length the server declared, or -1 when unknown
     */
    public int getContentLength() {
        return mConnection.getContentLength();
    }

    /**
     * Returns the body: the input stream for a success, the error stream for an error status.
     *
     * @return the body stream, or null when there is none
     * @throws IOException when the body cannot be opened
     */
    public InputStream getResponseAsStream() throws IOException {
        if (getStatusCode() >= FIRST_ERROR_CODE) {
            return mConnection.getErrorStream();
        }
        return mConnection.getInputStream();
    }

    /**
     * Reads the whole body as UTF-8 text and closes the body stream.
     *
     * @return the body text, empty when there is no body
     * @throws IOException when reading fails
     */
    public String getResponseAsString() throws IOException {
        InputStream in = getResponseAsStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Ends the connection.
     */
    public void disconnect() {
        mConnection.disconnect();
    }
}
