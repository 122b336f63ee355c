package com.sonyericsson.album.online.socialcloud.syncer;

/**
 * Contains information about an HTTP request.
 */
public class HttpRequest {

    /**
     * Plain mutable holder. The method is not checked against known HTTP verbs, and the URL is not
     * parsed.
     */
    private String mEtag;
    private String mUrl;
    private String mMethod;
    private String mAuthority;

    /**
     * Every field starts null. The setters accept any value, null included, without checks.
     */
    public HttpRequest() {
    }

    /**
     * Gets the associated URL.
     *
     * @return The URL.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Sets the associated URL.
     *
     * @param url The URL.
     * @return An instance of this for chaining.
     */
    public HttpRequest setUrl(String url) {
        mUrl = url;
        return this;
    }

    /**
     * @return The ETag string.
     */
    public String getEtag() {
        return mEtag;
    }

    /**
     * @param etag The ETag string.
     * @return An instance of this for chaining.
     */
    public HttpRequest setEtag(String etag) {
        mEtag = etag;
        return this;
    }

    /**
     * @return The HTTP method.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * @param method The HTTP method.
     * @return An instance of this for chaining.
     */
    public HttpRequest setMethod(String method) {
        mMethod = method;
        return this;
    }

    /**
     * Gets the server's authority.
     *
     * @return The authority.
     */
    public String getAuthority() {
        return mAuthority;
    }

    /**
     * Sets the server's authority.
     *
     * @param authority The authority.
     * @return An instance of this for chaining.
     */
    public HttpRequest setAuthority(String authority) {
        mAuthority = authority;
        return this;
    }

    @Override
    public String toString() {
        // Only the ETag and URL are printed; method and authority are left out. A null field
        // prints as "null".
        return "ETag: " + mEtag
                + ", URL: " + mUrl;
    }
}
