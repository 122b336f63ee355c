package com.sonyericsson.album.online.http;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs each request on a new HttpURLConnection. The returned HttpResponse keeps that connection,
 * so it is not disconnected here.
 */
public class HttpUrlConnectionStack implements HttpStack {

    private static final String USER_AGENT = "User-Agent";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Read buffer for copying a streamed body, 1024 bytes per read.
     */
    private static final int BUFFER_SIZE = 1024;

    // A good default chunk size chosen mostly from that it probably should fit
    // in the upload stream in the modem.
    private static final int STREAM_CHUNK_SIZE = 16 * BUFFER_SIZE;

    // How often we measure progress.
    private static final int PROGRESS_INTERVAL_MS = 500;

    /**
     * Default User-Agent for every request; a User-Agent header set on the request replaces it in
     * the header map.
     */
    private final String mUserAgent;

    public HttpUrlConnectionStack(final String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public HttpResponse performRequest(final HttpRequest httpRequest) throws IOException {

        String urlString = httpRequest.getUrl();

        // The default goes in first and putAll runs after it, so request headers win on duplicate
        // names.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", mUserAgent);

        headers.putAll(httpRequest.getHeaders());

        // A malformed URL throws MalformedURLException, an IOException, before any connection is
        // opened.
        URL url = new URL(urlString);

        Logger.d(LogCat.HTTP, "-> url: " + urlString);

        HttpURLConnection connection = openConnection(url, httpRequest);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // Method and body must be set after the headers and before getResponseCode. That call
        // sends the request, and request properties cannot change once connected.
        int responseCode;
        try {
            setConnectionParametersForRequest(connection, httpRequest);

            // HTTP error statuses come back as codes here rather than exceptions; callers check them,
            // for example with HttpStatusCodeHelper.
            responseCode = connection.getResponseCode();
            if (responseCode == -1) { // -1 is returned by getResponseCode() on failure.
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        } catch (RuntimeException e) {
            connection.disconnect();
            throw e;
        }

        Logger.d(LogCat.HTTP, "<- responseCode: " + responseCode);
        HttpResponse response = new HttpResponse(connection);

        return response;
    }

    private HttpURLConnection createConnection(final URL url) throws IOException {
        return (HttpURLConnection)url.openConnection();
    }

    private HttpURLConnection openConnection(final URL url, final HttpRequest httpRequest) throws IOException {
        HttpURLConnection connection = createConnection(url);

        // The same value, in milliseconds, is used for both connect and read; 0 means no timeout
        // for HttpURLConnection.
        int timeoutMs = httpRequest.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // With caches off, each request reaches the server; conditional fetches use If-None-Match
        // instead.
        connection.setUseCaches(false);
        connection.setDoInput(true);

        connection.setRequestProperty(USER_AGENT, mUserAgent);

        return connection;
    }

    private static void setConnectionParametersForRequest(final HttpURLConnection connection,
            final HttpRequest request) throws IOException {

        // Set before the switch, so an unknown method value has already been applied when the
        // exception below is thrown.
        connection.setRequestMethod(request.getMethod().toString());

        // Only POST and PUT carry a body. GET and DELETE send none.
        switch (request.getMethod()) {
            case POST:
                addBodyIfExists(connection, request);
                break;
            case PUT:
                addBodyIfExists(connection, request);
                break;
            case GET:
                break;
            case DELETE:
                break;
            default:
                throw new IllegalArgumentException("Unknown method type " + request.getMethod());
        }
    }

    /**
     * Adds the body to the given connection if there is one.
     *
     * @param connection - The connection to write the data to.
     * @param request - The request to write the data from.
     * @throws IOException if an error occurred writing the body.
     */
    private static void addBodyIfExists(final HttpURLConnection connection, final HttpRequest request)
            throws IOException {

        // Try to send a byte array first
        byte[] body = request.getBodyAsBytes();

        // A byte body takes precedence, and the stream is used only when bytes are null.
        // setDoOutput must come before getOutputStream.
        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getBodyContentType());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(body);
            out.close();
        } else {
            // Else, send an input stream if that has been set
            InputStream inputStream = request.getBodyAsStream();
            long streamLength = request.getStreamLength();

            // If both bytes and stream are null, the request is sent without a body.
            if (inputStream != null) {
                connection.setDoOutput(true);

                /*
                 * Note: this payload will use chunked encoding to upload. A too big chunk size means the client
                 * will send large chunks which may be a problem in poor bandwidth environments.
                 */
                connection.setChunkedStreamingMode(STREAM_CHUNK_SIZE);
                // Content-Type must be added before getOutputStream, which connects.
                connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getBodyContentType());
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                HttpUrlConnectionStack.copyStream(inputStream, out, streamLength, request.getListener());
                // Closing the output ends the chunked body. The input stream is not closed here.
                out.close();
            }
        }
    }

    /**
     * Copies the complete data from the input stream into the output stream.
     *
     * @param inputStream - The input stream
     * @param outputStream - The output stream
     * @param max - The maximum size in bytes if known, otherwise -1.
     * @return the total number of copied bytes.
     * @throws IOException - Exception when reading or writing the stream.
     */
    private static long copyStream(final InputStream inputStream, final OutputStream outputStream, final long max,
            final HttpRequestProgressListener listener) throws IOException {
        // Copies until the input reports end of stream; max is only passed to the listener and
        // never limits the copy.
        byte[] buf = new byte[BUFFER_SIZE];
        int c = 0;
        long totalSize = 0;
        long lastTime = System.currentTimeMillis();

        while ((c = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, c);
            totalSize += c;

            // Progress is reported at most once every 500 ms, and only after more than 500 ms have
            // passed since the copy began. A fast upload may report nothing, and no final 100%
            // report is guaranteed.
            if (listener != null && (System.currentTimeMillis() > lastTime + PROGRESS_INTERVAL_MS)) {
                lastTime = System.currentTimeMillis();
                Logger.d(LogCat.HTTP, "Uploading progress: " + totalSize + "/" + max);
                listener.setProgress(totalSize, max);
            }
        }

        return totalSize;
    }
}
