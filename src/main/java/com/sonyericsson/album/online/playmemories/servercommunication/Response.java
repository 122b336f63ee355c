package com.sonyericsson.album.online.playmemories.servercommunication;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;

import java.io.InputStreamReader;

/**
 * Response.
 */
public class Response {
    /**
     * A mutable holder filled through chained setters that return this, as in new
     * Response().setMethod(m).setUrl(u).
     */
    private HttpMethod mMethod;
    private int mStatusCode;
    /**
     * HttpResponseCreator never sets this, so it stays null unless another caller sets it.
     */
    private ErrorResponse mError;
    private String mUrl;
    /**
     * The ETag is null when the status was not 200, ETags are disabled, the server sent no ETag,
     * or the server's ETag matches the one sent.
     */
    private String mEtag;
    /**
     * From HttpResponseCreator this wraps an in-memory copy of the body, decoded as UTF-8. It is
     * non-null but may be empty.
     */
    private InputStreamReader mReader;

    /**
     * @return the HTTP response body.
     */
    public InputStreamReader getReader() {
        return mReader;
    }

    /**
     * @param reader The HTTP response body as a {@link InputStreamReader}.
     */
    public Response setReader(InputStreamReader reader) {
        mReader = reader;
        return this;
    }

    /**
     * @return the HTTP status code.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * @param statusCode The HTTP status code.
     */
    public Response setStatusCode(int statusCode) {
        mStatusCode = statusCode;
        return this;
    }

    /**
     * @return the error response or null if no error.
     */
    public ErrorResponse getError() {
        return mError;
    }

    /**
     * @param error The {@link ErrorResponse}.
     */
    public Response setError(ErrorResponse error) {
        mError = error;
        return this;
    }

    /**
     * @return The ETag for this resource.
     */
    public String getEtag() {
        return mEtag;
    }

    /**
     * @param etag The ETag.
     */
    public Response setEtag(String etag) {
        mEtag = etag;
        return this;
    }

    /**
     * @return the HTTP method.
     */
    public HttpMethod getMethod() {
        return mMethod;
    }

    /**
     * @param method The {@link HttpMethod}.
     */
    public Response setMethod(HttpMethod method) {
        mMethod = method;
        return this;
    }

    /**
     * @return The URL.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @param url The URL.
     */
    public Response setUrl(String url) {
        mUrl = url;
        return this;
    }

}
