/*
 * Carries the outcome of a stream request: an int code from FAIL, GOT_STREAM or NOT_MODIFIED, the
 * response headers, and the pipe writer that produces the data.
 */
package com.sonyericsson.album.online;

import android.content.ContentProvider;

import java.io.InputStream;

import org.apache.http.Header;

public class MediaStreamResult {

    public static final int FAIL = 0;
    public static final int GOT_STREAM = 1;
    public static final int NOT_MODIFIED = 2;

    private final int mResult;
    private final ContentProvider.PipeDataWriter<InputStream> mPipeWriter;
    private final Header[] mResponseHeaders;

    public MediaStreamResult(final int result, final Header[] responseHeaders, final ContentProvider.PipeDataWriter<InputStream> pipeWriter) {
        mResult = result;
        mPipeWriter = pipeWriter;
        // The header array is cloned here and again in getResponseHeaders, so neither side can
        // change the stored array, and null stays null. The pipe writer is kept as given.
        if (responseHeaders != null) {
            mResponseHeaders = responseHeaders.clone();
        } else {
            mResponseHeaders = null;
        }
    }

    public int getResult() {
        return mResult;
    }

    public Header[] getResponseHeaders() {
        return mResponseHeaders != null ? mResponseHeaders.clone() : null;
    }

    public ContentProvider.PipeDataWriter<InputStream> getPipeWriter(){
        return mPipeWriter;
    }

}
