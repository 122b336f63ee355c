/*
 * Holds the identifying data of one request, its URL, ETag and method, each set through a setter
 * that returns the same instance so calls can be chained.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

/**
 * A holder for request identification data.
 */
public class Request {

    private String mUrl;
    private String mEtag;
    private String mMethod;

    public Request(){
        //Default empty constructor
    }

    public String getUrl() {
        return mUrl;
    }

    public Request setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getEtag() {
        return mEtag;
    }

    public Request setEtag(String etag) {
        mEtag = etag;
        return this;
    }

    public String getMethod() {
        return mMethod;
    }

    public Request setMethod(String method) {
        mMethod = method;
        return this;
    }

    /**
     * Only the ETag and URL appear in this text, so two requests that differ only in method print
     * the same.
     */
    @Override
    public String toString() {
        return "ETag: " + mEtag + ", URL: " + mUrl;
    }
}
