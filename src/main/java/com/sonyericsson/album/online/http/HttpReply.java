/*
 * Holds one HTTP result: the status code, the response entity as received and a private copy of
 * the headers.
 */
package com.sonyericsson.album.online.http;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Simple plain data class that stores Http response data. Main usage is
 * for returning reply data from HttpStack.performRequest.
 */
public class HttpReply {

    private final int mResponseCode;
    private final HttpEntity mEntity;
    private final Header[] mHeaders;

    public HttpReply(int responseCode, HttpEntity entity, Header[] headers) {
        mResponseCode = responseCode;
        mEntity = entity;
        // The array is cloned so later changes to the caller's array don't reach the reply; a null
        // array throws here.
        mHeaders = headers.clone();
    }

    public HttpEntity getEntity() {
        return mEntity;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public Header[] getHeaders() {
        // A fresh copy is returned each time, so callers cannot change the stored headers.
        return mHeaders.clone();
    }

    /**
     * Releases the entity's content; a null entity is skipped, and an IOException is only logged,
     * never rethrown.
     */
    public void consumeContent() {
        if (mEntity != null) {
            try {
                mEntity.consumeContent();
            } catch (IOException e) {
                Logger.d(LogCat.HTTP, "Exception while consuming content", e);
            }
        }
    }

    /**
     * Matches names ignoring case, so "content-type" finds "Content-Type"; returns the first match
     * in array order, or null when none matches.
     */
    public Header getFirstHeader(String key) {
        Header firstHeader = null;

        if (mHeaders != null) {
            for (int i = 0; i < mHeaders.length; i++) {
                Header header = mHeaders[i];
                if (header.getName().equalsIgnoreCase(key)) {
                    firstHeader = header;
                    break;
                }
            }

        }

        return firstHeader;
    }

}
