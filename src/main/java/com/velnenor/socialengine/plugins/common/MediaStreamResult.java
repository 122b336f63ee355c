package com.velnenor.socialengine.plugins.common;

import android.content.ContentProvider;

import java.io.InputStream;

import org.apache.http.Header;

/**
 * Static result data from fetching a media stream.
 */
public class MediaStreamResult {

    /**
     * Media stream was successfully downloaded
     */
    public static final int GOT_STREAM = 1;

    /**
     * Media stream did not get modified
     */
    public static final int NOT_MODIFIED = 2;

    /**
     * Failed to download media stream
     */
    public static final int FAIL = 0;

    /**
     * Not checked against the three constants; any int is stored.
     */
    private final int mResult;
    private final Header[] mResponseHeaders;
    /**
     * Stored as given; the constructor does not check it against mResult.
     */
    private final ContentProvider.PipeDataWriter<InputStream> mPipeWriter;

    /**
     * Constructs a new immutable result data container
     *
     * @param result          One of the constants {@link #GOT_STREAM}, {@link #NOT_MODIFIED} or
     *                        {@link #FAIL}
     * @param responseHeaders headers
     * @param pipeWriter      pipedatawriter
     */
    public MediaStreamResult(int result, Header[] responseHeaders,
            ContentProvider.PipeDataWriter<InputStream> pipeWriter) {
        // The header array is copied on the way in and on every read, so neither the caller's
        // array nor a returned one can change the stored headers. The Header objects themselves
        // are shared.
        mResult = result;
        mPipeWriter = pipeWriter;
        if (responseHeaders != null) {
            mResponseHeaders = responseHeaders.clone();
        } else {
            mResponseHeaders = null;
        }
    }

    /**
     * Returns either GOT_STREAM, NOT_MODIFIED or FAIL
     */
    public int getResult() {
        return mResult;
    }

    /**
     * Returns the response headers from the http connection, may be null for some responses
     */
    public Header[] getResponseHeaders() {
        if (mResponseHeaders != null) {
            return mResponseHeaders.clone();
        } else {
            return null;
        }
    }

    /**
     * Returns a {@link android.content.ContentProvider.PipeDataWriter} containing a stream of data,
     * or null if {@link #getResult()} returns anything other than GOT_STREAM
     */
    public ContentProvider.PipeDataWriter<InputStream> getPipeWriter() {
        return mPipeWriter;
    }
}
