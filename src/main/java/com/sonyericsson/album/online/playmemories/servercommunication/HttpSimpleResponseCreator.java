package com.sonyericsson.album.online.playmemories.servercommunication;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpRequest;
import com.sonyericsson.album.online.http.HttpRequestProgressListener;
import com.sonyericsson.album.online.http.HttpStack;

/**
 * Simple HTTP request with no listener.
 */
public class HttpSimpleResponseCreator extends HttpResponseCreator implements HttpRequestProgressListener {

    /**
     * HttpSimpleResponseCreator constructor.
     *
     * @param context The {@link Context}
     * @param httpStack The HTTP stack
     * @param httpMethod The HTTP method
     */
    public HttpSimpleResponseCreator(Context context, HttpStack httpStack,
                                     HttpMethod httpMethod) {
        super(context, httpStack, httpMethod);
    }

    @Override
    protected HttpRequest getRequest(String url, String etag) {
        // Neither an authorization header nor If-None-Match is set, so useAuthentication and
        // stored ETags have no effect here.
        return new HttpRequest(mHttpMethod, url);
    }

    /**
     * Progress callbacks are ignored on purpose.
     */
    @Override
    public void setProgress(long written, long max) {
        //No listener
    }
}
