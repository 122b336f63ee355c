package com.sonyericsson.album.online.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * A request handed to an {@link HttpStack}: the method, the URL and, through the overridable
 * getters, headers, form parameters or a streamed body. Sub-classes override what they carry.
 */
public class HttpRequest {

    /** Connect and read timeout used unless changed with {@link #setTimeoutMs(int)}. */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    private final HttpMethod mMethod;

    private final String mUrl;

    private int mTimeoutMs = DEFAULT_TIMEOUT_MS;

    private HttpRequestProgressListener mListener;

    /**
     * Creates a request.
     *
     * @param method the HTTP method
     * @param url the full URL
     */
    public HttpRequest(final HttpMethod method, final String url) {
        mMethod = method;
        mUrl = url;
    }

    /**
     * @return the HTTP method
     */
    public HttpMethod getMethod() {
        return mMethod;
    }

    /**
     * @return the URL of the request
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return the extra headers of this request; none for a plain request
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /**
     * @return the form parameters sent as body of a POST or PUT, or null for none
     */
    protected Map<String, String> getParams() {
        return null;
    }

    /**
     * @return the charset used to encode the form parameters
     */
    protected String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    /**
     * @return the content type of the body
     */
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * Returns the body as bytes: the form parameters, url-encoded, or null when there are none.
     *
     * @return the body or null
     */
    public byte[] getBodyAsBytes() {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        String encoding = getParamsEncoding();
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), encoding));
                encoded.append('=');
                encoded.append(URLEncoder.encode(entry.getValue(), encoding));
            }
            return encoded.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Encoding not supported: " + encoding, e);
        }
    }

    /**
     * @return a stream to send as body when {@link #getBodyAsBytes()} gives none, or null
     */
    public InputStream getBodyAsStream() {
        return null;
    }

    /**
     * @return the length of the stream body, or -1 when unknown
     */
    public long getStreamLength() {
        return -1;
    }

    /**
     * @return the connect and read timeout in milliseconds
     */
    public int getTimeoutMs() {
        return mTimeoutMs;
    }

    /**
     * Sets the connect and read timeout.
     *
     * @param timeoutMs the timeout in milliseconds, 0 for none
     */
    public void setTimeoutMs(final int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    /**
     * @return the listener told about upload progress, or null
     */
    public HttpRequestProgressListener getListener() {
        return mListener;
    }

    /**
     * Sets the listener told about upload progress of a stream body.
     *
     * @param listener the listener, or null
     */
    public void setListener(final HttpRequestProgressListener listener) {
        mListener = listener;
    }
}
