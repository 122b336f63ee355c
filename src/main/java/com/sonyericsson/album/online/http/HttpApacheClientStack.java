/*
 * Runs HttpRequest objects over an AndroidHttpClient and wraps the outcome in an HttpReply.
 * performRequest builds the Apache request for the method, which may attach a body, then copies
 * the caller's headers and applies the timeout to both connecting and reading. The response entity
 * goes into the reply unread. The client lives as long as this object, and close releases it.
 */
package com.sonyericsson.album.online.http;

import android.net.http.AndroidHttpClient;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpApacheClientStack implements HttpStack {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * A negative length tells InputStreamEntity the size is unknown, so the stream is sent until
     * it ends.
     */
    private static final int READ_TO_EOF = -1;

    /**
     * Created once with the user agent and shared by every request, so it must not be used after
     * close.
     */
    private final AndroidHttpClient mClient;

    public HttpApacheClientStack(String userAgent) {
        mClient = AndroidHttpClient.newInstance(userAgent);
    }

    @Override
    public HttpReply performRequest(HttpRequest reqest) throws IOException {
        Logger.d(LogCat.HTTP, "-> url: " + reqest.getUrl());
        HttpEntity entity = reqest.getEntity();
        HttpUriRequest httpRequest = createHttpRequest(reqest, entity);
        // Headers are copied after the request is built, and setHeader replaces a header of the
        // same name, so a caller's Content-Type overrides the one taken from the body.
        addHeaders(httpRequest, reqest.getHeaders());
        HttpParams httpParams = httpRequest.getParams();
        int timeoutMs = reqest.getTimeoutMs();
        // One value serves as both the connect timeout and the socket read timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);

        HttpResponse response = mClient.execute(httpRequest);
        // The entity is handed over without being read; the caller must read or release it, for
        // example through HttpReply.consumeContent.
        HttpReply httpReply = new HttpReply(response.getStatusLine().getStatusCode(),
                response.getEntity(),
                response.getAllHeaders());
        Logger.d(LogCat.HTTP, "<- responseCode: " + response.getStatusLine().getStatusCode());
        return httpReply;
    }

    @Override
    public void close() {
        mClient.close();
    }

    /**
     * Each entry uses setHeader, so it replaces an existing header with that name instead of
     * adding a second one; an empty map changes nothing.
     */
    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpRequest.setHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * GET and DELETE never carry a body; POST and PUT may, depending on the request.
     */
    private static HttpUriRequest createHttpRequest(HttpRequest request, HttpEntity entity) {
        HttpUriRequest httpRequest;

        switch (request.getMethod()) {
            case GET:
                httpRequest = new HttpGet(request.getUrl());
                break;
            case DELETE:
                httpRequest = new HttpDelete(request.getUrl());
                break;
            case POST:
                httpRequest = new HttpPost(request.getUrl());
                // For POST a ready entity wins over the byte or stream body, and no Content-Type
                // is set for it here.
                if (entity != null) {
                    ((HttpPost)httpRequest).setEntity(entity);
                } else {
                    setEntityIfNonEmptyBody((HttpEntityEnclosingRequestBase) httpRequest, request);
                }
                break;
            case PUT:
                httpRequest = new HttpPut(request.getUrl());
                // PUT gets a Content-Type even without a body; when a body exists,
                // setEntityIfNonEmptyBody's setHeader replaces this header rather than duplicating
                // it.
                httpRequest.addHeader(HEADER_CONTENT_TYPE, request.getBodyContentType());
                setEntityIfNonEmptyBody((HttpEntityEnclosingRequestBase) httpRequest, request);
                break;
            default:
                // A method outside GET, DELETE, POST and PUT aborts before anything is sent.
                throw new IllegalStateException("Unknown request method.");
        }

        return httpRequest;
    }

    /**
     * A byte body is preferred over a stream body; with neither, the request gets no entity and no
     * Content-Type.
     */
    private static void setEntityIfNonEmptyBody(HttpEntityEnclosingRequestBase httpRequest,
            HttpRequest request) {
        byte[] body = request.getBodyAsBytes();
        if (body != null) {
            httpRequest.setHeader(HEADER_CONTENT_TYPE, request.getBodyContentType());
            HttpEntity entity = new ByteArrayEntity(body);
            httpRequest.setEntity(entity);
        } else {
            InputStream inputStream = request.getBodyAsStream();
            if (inputStream != null) {
                httpRequest.setHeader(HEADER_CONTENT_TYPE, request.getBodyContentType());
                HttpEntity entity = new InputStreamEntity(inputStream, READ_TO_EOF);
                httpRequest.setEntity(entity);
            }
        }
    }
}
