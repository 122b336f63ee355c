package com.draratro.snei.np.android.common.net.http;

import com.draratro.snei.np.android.common.NpStreamUtils;
import com.draratro.snei.np.android.common.NpLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides {@link HttpURLConnection} like HTTP.
 * 
 * @see HttpURLConnection
 */
public class NpHttpClient {
    /** Constant for the default timeout. */
    public static final int DEFAULT_TIMEOUT_MILLIS = 60 * 1000;

    /**
     * Supported protocol.
     * http and https
     */
    private static final String[] SUPPORTED_PROTOCOL = {"http", "https"};

    /**
     * Supported header for EpochTime.
     * Date, Last-Modified, Expires
     */
    private static final String[] SUPPORTED_EPOCH_TIME_HEADER = {"Date", "Last-Modified", "Expires"};

    /** User-Agent. */
    private String mUserAgent;

    /** Connection timeout in milliseconds. */
    private int mConnectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;

    /** Socket read timeout in milliseconds. */
    private int mSocketTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;

    /** Constant for follow redirects. */
    private boolean mFollowRedirects = HttpURLConnection.getFollowRedirects();

    /**
     * Boolean value for ignore ssl certification validation.
     * <p>
     * If this is enabled, the connection is set up with the platform's default socket factory and
     * host name verifier, which perform the following;
     * <ul>
     * <li>host name validation.
     * <li>certificate chain validation.
     * <li>expired validation.
     * </ul>
     * <p>
     * <b>Note.</b>Don't use this method unless you have a special reason.
     */
    private boolean mIgnoreSslCertValidation = false;

    /**
     * Constructor.
     * 
     * @param userAgent User-Agent string.
     */
    private NpHttpClient(final String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Creates new instance.
     * 
     * @param userAgent User-Agent string.
     * @return an instance of {@link NpHttpClient}
     */
    public static NpHttpClient newInstance(final String userAgent) {
        return new NpHttpClient(userAgent);
    }

    /**
     * Sets the timeout in milliseconds used both when opening a connection and when reading from an
     * established connection. if you set 0 this client will not
     * time out. the default value is {@link #DEFAULT_TIMEOUT_MILLIS}.
     * 
     * @param timeoutMillis timeout each timeout value in milliseconds.
     */
    public void setTimeoutMillis(final int timeoutMillis) {
        // One value sets both timeouts. A negative value is accepted here, but
        // setConnectTimeout/setReadTimeout reject it with IllegalArgumentException when a
        // connection is set up.
        mConnectionTimeoutMillis = timeoutMillis;
        mSocketTimeoutMillis = timeoutMillis;
    }

    /**
     * Sets the timeout in milliseconds.
     * <ul>
     * <li>connectionTimeoutMillis is used when opening a connection.
     * <li>socketTimeoutMillis is used when reading from an established connection.
     * </ul>
     * if you set 0 this client will not time out. the default values is {@link #DEFAULT_TIMEOUT_MILLIS}.
     * 
     * @param connectionTimeoutMillis timeout in milliseconds connecting to server
     * @param socketTimeoutMillis timeout in milliseconds reading from server to data.
     */
    public void setTimeoutMillis(final int connectionTimeoutMillis, final int socketTimeoutMillis) {
        mConnectionTimeoutMillis = connectionTimeoutMillis;
        mSocketTimeoutMillis = socketTimeoutMillis;
    }

    /**
     * Gets the connection timeout in milliseconds.
     * 
     * @return connection timeout in milliseconds
     */
    public int getConnectionTimeoutMillis() {
        return mConnectionTimeoutMillis;
    }

    /**
     * Gets the socket read timeout in milliseconds.
     * 
     * @return socket read timeout in milliseconds
     */
    public int getSocketTimeoutMillis() {
        return mSocketTimeoutMillis;
    }

    /**
     * Specifies whether the redirect is executed, or not.
     * 
     * @param followRedirects If {@code true} the redirect of HTTP is executed automatically.
     *            Otherwise {@code false}.
     */
    public void setFollowRedirects(final boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    /**
     * Returns whether the redirect is executed or not.
     * 
     * @return {@code true} if redirects should be followed. Otherwise {@code false}.
     */
    public boolean isFollowRedirects() {
        return mFollowRedirects;
    }

    /**
     * Specifies whether the server certification is validated, or not.
     * 
     * @param ignoreSslCertValidation If {@code true} the server certification is validated by the
     *            platform's default socket factory and host name verifier. Otherwise {@code false}.
     */
    public void setIgnoreSslCertValidation(final boolean ignoreSslCertValidation) {
        mIgnoreSslCertValidation = ignoreSslCertValidation;
    }

    /**
     * Set User-Agent to specified string.
     * 
     * @param userAgent User-Agent string.
     */
    public void setUserAgent(final String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Returns User-Agent of this class.
     * 
     * @return User-Agent string.
     */
    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Executes specified HTTP request.
     * <p>
     * This method closes request body stream internally for dependability.
     * 
     * @param request A request to execute.
     * @return A response in case of success.
     * @throws IOException on error.
     */
    public NpHttpResponse execute(final NpHttpRequest request) throws IOException {
        NpLog.trace(NpHttpConstants.TAG, "Enter. url=%s", request.getUrl());
        final NpHttpResponse response = executeInternal(request);
        // This line is reached only on success; an exception propagates without the Leave log.
        NpLog.trace(NpHttpConstants.TAG, "Leave. statusCode=%d, url=%s", response.getStatusCode(), request.getUrl());
        return response;
    }

    /**
     * Executes specified HTTP request.
     * <p>
     * This method closes request body and response body stream internally for dependability.
     * 
     * @param <T> The type of return object of a handler.
     * @param request A request to execute.
     * @param responseHandler A handler to process a response object.
     * @return An object created by specified response handler.
     * @throws IOException on error.
     */
    public <T> T execute(final NpHttpRequest request, final NpHttpResponseHandler<T> responseHandler)
            throws IOException {
        NpLog.trace(NpHttpConstants.TAG, "Enter. url=%s", request.getUrl());
        // The handler runs after the inner call's finally block has already processed the
        // connection.
        final T response = executeInternal(request, responseHandler);
        NpLog.trace(NpHttpConstants.TAG, "Leave. url=%s", request.getUrl());
        return response;
    }

    /**
     * Closes this client.
     */
    public void close() {
        // This method does nothing.
    }

    /**
     * Judges specified connection protocol is supported or not.
     * 
     * @param protocol protocol to judge.
     * @return {@code true} if specified protocol is supported. Otherwise {@code false}.
     * @see #SUPPORTED_PROTOCOL
     */
    private static boolean isSupportedProtocol(final String protocol) {
		boolean isSupported = false;

		// This is an exact, case-sensitive match against "http" and "https".
		for(final String supportProtocol : SUPPORTED_PROTOCOL) {
			if(supportProtocol.equals(protocol)) {
				isSupported = true;
				break;
				}
			}

        return isSupported;
    }

    /**
     * Judges header name is supported as EpochTime or not.
     * 
     * @param headerName header name to judge.
     * @return {@code true} if supported. Otherwise {@code false}.
     * @see #SUPPORTED_EPOCH_TIME_HEADER
     */
    private static boolean isSupportedEpochTimeHeader(final String headerName) {
		boolean isSupported = false;

		// The match is case-sensitive, so a server sending "date" in lower case gets a plain
		// header, not a date header.
		for(final String epochTimeHeaderName: SUPPORTED_EPOCH_TIME_HEADER) {
			if(epochTimeHeaderName.equals(headerName)) {
				isSupported = true;
				break;
				}
			}

        return isSupported;
    }

    /**
     * Creates a {@link HttpURLConnection} with specified URL.
     * 
     * @param url URL to connect.
     * @return a connection object of {@link HttpURLConnection} or {@link HttpsURLConnection}.
     * @throws IOException if an I/O exception occurs.
     */
    private static HttpURLConnection createConnection(final URL url) throws IOException {
        // The cast holds because only http and https URLs reach here. No network traffic happens
        // yet.
        return (HttpURLConnection)url.openConnection();
    }

    /**
     * Closes the input stream of a connection. Exception occurred on closing operation will be ignored.
     * 
     * @param connection {@link HttpURLConnection}.
     */
    private static void disconnectSafety(final HttpURLConnection connection) {
        // The connection is still null when openConnection threw before assigning it.
        if (connection != null) {
            try {
                // IOException is ignored so this finally step never replaces the original
                // exception or the returned response.
                NpStreamUtils.closeQuietly(NpHttpUtils.getAvailableInputStream(connection));
            } catch (final IOException error) {
                // Nothing to do.
            }
        }
    }

    /**
     * Executes a HTTP request.
     * 
     * @param <T> The type of return object of a handler.
     * @param request A request to execute.
     * @param responseHandler A handler to process a response object.
     * @return An object created by specified response handler.
     * @throws IOException on error.
     */
    private <T> T executeInternal(final NpHttpRequest request, final NpHttpResponseHandler<T> responseHandler)
            throws IOException {
        final NpHttpResponse response = executeInternal(request);
        // Handler exceptions propagate as is; the connection has already been processed by then.
        return responseHandler.handleResponse(response);
    }

    /**
     * Executes a HTTP request.
     * 
     * @param request A request to execute.
     * @return A response.
     * @throws IOException on error.
     */
    private NpHttpResponse executeInternal(final NpHttpRequest request) throws IOException {
        // The request is dumped before the URL is parsed, so it is logged even when the URL is
        // malformed.
        request.dump();
        HttpURLConnection connection = null;
        try {
            // Only failures while opening, sending and connecting are logged here.
            try {
                connection = openConnection(request);

                // This reflects request.doOutput(), which was applied in openConnection. A body is
                // written only when this is true and an entity is set.
                if (connection.getDoOutput()) {
                    final NpHttpEntity entity = request.getEntity();
                    if (entity != null) {
                        OutputStream outputStream = null;
                        try {
                            // getOutputStream implicitly connects, so the timeouts, method and
                            // headers must all be set beforehand, as openConnection does.
                            outputStream = connection.getOutputStream();
                            entity.writeTo(outputStream);

                        } finally {
                            NpStreamUtils.closeQuietly(outputStream);
                        }
                    }
                }
                // This does nothing more if getOutputStream already connected.
                connection.connect();

            } catch (IOException e) {
                // The exception is logged here and rethrown unchanged; the response-reading steps
                // below do not log in this handler.
                NpLog.warn(NpHttpConstants.TAG, "Connection error. exception=%s, msg=%s", e.getClass().getSimpleName(), e.getMessage());
                throw e;
            }

            // This must precede the getters below, which may fail after a first-step error.
            prepareResponseSafety(connection);

            final int statusCode = connection.getResponseCode();
            final String reasonPhrase = connection.getResponseMessage();
            final NpHttpEntity entity = NpHttpUtils.createEntityFromConnection(connection);
            final NpHttpResponse response = new NpHttpResponse(statusCode, reasonPhrase, entity);
            // The null key holds the status line, which is skipped.
            for (final Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                final String name = entry.getKey();
                if (name == null) {
                    continue;
                }
                boolean epochTime = false;
                if (isSupportedEpochTimeHeader(name)) {
                    // -1 is returned when the value does not parse. The >= 0 check also sends
                    // dates before 1970 to the plain-header path.
                    final long epochTimeMillis = connection.getHeaderFieldDate(name, -1);
                    if (epochTimeMillis >= 0) {
                        // getHeaderField returns only the last value for the name, so a repeated
                        // date header yields one entry and the other values are dropped.
                        final String value = connection.getHeaderField(name);
                        response.addHeaderDate(name, value, epochTimeMillis);
                        epochTime = true;
                    }
                }
                if (!epochTime) {
                    for (final String value : entry.getValue()) {
                        response.addHeader(name, value);
                    }
                }
            }
            response.dump();
            return response;

        } finally {
            disconnectSafety(connection);
        }
    }

    /**
     * Opens a connection internally.
     * 
     * @param request A request to send.
     * @return a connection object of {@link HttpURLConnection} or {@link HttpsURLConnection}.
     * @throws IOException if an I/O exception occurs.
     */
    private HttpURLConnection openConnection(final NpHttpRequest request) throws IOException {
        HttpURLConnection connection = null;
        URL url = null;
        try {
            // A malformed URL is logged and the MalformedURLException is rethrown unchanged.
            url = new URL(request.getUrl());
        } catch (final MalformedURLException e) {
            NpLog.warn(NpHttpConstants.TAG, "URL is malformed. url=%s", request.getUrl());
            throw e;
        }
        final String protocol = url.getProtocol();
        if (isSupportedProtocol(protocol)) {
            connection = createConnection(url);

            // Client settings go first and request settings second. A request header named
            // User-Agent therefore replaces the client's value through setRequestProperty.
            setupConnection(connection);
            request.setupConnection(connection);
        } else {
            NpLog.warn(NpHttpConstants.TAG, "Protocol is not supported. protocol=%s", protocol);
            // This is unchecked, so callers catching only IOException will not see it. For
            // example, an "ftp" URL ends here.
            throw new IllegalArgumentException(protocol + " protocol is not supported.");
        }

        return connection;
    }

    /**
     * Setups a specified connection.
     * 
     * @param connection connection to setup.
     * @throws IOException if an I/O exception occurs.
     */
    private void setupConnection(final HttpURLConnection connection) throws IOException {
        // A value of 0 means no timeout.
        connection.setConnectTimeout(getConnectionTimeoutMillis());
        connection.setReadTimeout(getSocketTimeoutMillis());
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(isFollowRedirects());

        // With a null User-Agent this client adds no header.
        if (mUserAgent != null) {
            connection.addRequestProperty(NpHttpConstants.HEADER_USER_AGENT, mUserAgent);
        }

        // This applies to https connections only; for http the flag has no effect. When it
        // applies, the connection gets the process-wide default socket factory and host name
        // verifier.
        if (mIgnoreSslCertValidation && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection)connection).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            ((HttpsURLConnection)connection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
    }

    /**
     * Reads the response code once, retrying once on failure before rethrowing the first error.
     * 
     * @param connection connection to prepare.
     * @throws IOException if the response cannot be obtained.
     */
    private static void prepareResponseSafety(final HttpURLConnection connection) throws IOException {
        try {
            // If some error occurs, next operations "connection.getXXX()" may failed.
            // To ignore exceptions, following operation performed.
            connection.getResponseCode();

        } catch (final IOException e) {
            // A successful second call below means the first exception is swallowed and the
            // request proceeds.
            NpLog.warn(NpHttpConstants.TAG, "An error has occurred in the first step. (exception=%s, msg=%s)",
                    e.getClass().getSimpleName(), e.getMessage());

            try {
                final int statusCode = connection.getResponseCode();
                // A negative code (-1) is returned when the response is not valid HTTP.
                if (statusCode < 0) {
                    NpLog.warn(NpHttpConstants.TAG,
                            "Failed to recovery, throw the first step's exception. (statusCode=%d)", statusCode);
                    // This throw is caught by the Throwable handler below, so both
                    // recovery-failure lines are logged before e is rethrown.
                    throw e;
                }
            } catch (final Throwable t) {
                NpLog.warn(NpHttpConstants.TAG, "An error has occurred in the recovery step. (exception=%s, msg=%s)",
                        t.getClass().getSimpleName(), t.getMessage());
                NpLog.warn(NpHttpConstants.TAG, "Failed to recovery, throw the first step's exception.");
                throw e;
            }
        }
    }
}
