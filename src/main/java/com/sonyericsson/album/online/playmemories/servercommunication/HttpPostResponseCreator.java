/*
 * Sends an input stream as the body of a POST request and passes upload progress on to a caller's
 * listener. It reuses the base class's request, retry and response handling and changes only the
 * request that gets built. getRequest wraps the stream, its length and its MIME type, and
 * registers this object for progress callbacks, which setProgress then relays.
 */
package com.sonyericsson.album.online.playmemories.servercommunication;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpPostDataRequest;
import com.sonyericsson.album.online.http.HttpRequest;
import com.sonyericsson.album.online.http.HttpRequestProgressListener;
import com.sonyericsson.album.online.http.HttpStack;

import java.io.InputStream;

public class HttpPostResponseCreator extends HttpResponseCreator implements HttpRequestProgressListener {
    private final String mMimeType;
    private final InputStream mInputStream;
    private final long mStreamLength;
    private final ResponseProgressListener mListener;

    public HttpPostResponseCreator(Context context, HttpStack httpStack, InputStream inputStream, long streamLength,
            String mimeType, ResponseProgressListener listener) {
        super(context, httpStack, HttpMethod.POST);
        mInputStream = inputStream;
        mStreamLength = streamLength;
        mMimeType = mimeType;
        mListener = listener;
    }

    @Override
    protected HttpRequest getRequest(String url, String etag) {
        // The etag argument is not passed to this request, so no If-None-Match header is set here.
        HttpPostDataRequest request = new HttpPostDataRequest(url, mInputStream, mStreamLength, mMimeType);
        request.setListener(this);
        return request;
    }

    @Override
    public void setProgress(long progress, long size) {
        // The listener is optional; when it is null, progress updates are dropped.
        if (mListener != null) {
            mListener.setProgress(progress, size);
        }
    }
}
