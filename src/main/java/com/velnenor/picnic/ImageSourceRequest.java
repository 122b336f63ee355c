/*
 * Holds the inputs for one image request: a source path, which setPath refuses to set to null, an
 * optional cache key and an optional list of request parameters. Each setter returns the same
 * object, so calls can be chained.
 */
package com.velnenor.picnic;

public class ImageSourceRequest {
    private String mPath;
    private String mCacheKey;
    private RequestParameterList mRequestParameters;

    public ImageSourceRequest(final String path) {
        setPath(path);
    }

    /**
     * The cache key may be null; setCacheKey stores whatever it is given.
     */
    public ImageSourceRequest(final String path, final String cacheKey) {
        this(path);
        setCacheKey(cacheKey);
    }

    public ImageSourceRequest setPath(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Invalid path, may not be null.");
        }

        this.mPath = path;
        return this;
    }

    public ImageSourceRequest setCacheKey(final String cacheKey) {
        this.mCacheKey = cacheKey;
        return this;
    }

    public ImageSourceRequest setRequestParameterList(final RequestParameterList parameters) {
        this.mRequestParameters = parameters;
        return this;
    }

    public String getPath() {
        return mPath;
    }

    public String getCacheKey() {
        return mCacheKey;
    }

    public RequestParameterList getRequestParameterList() {
        return mRequestParameters;
    }
}
