package com.sonyericsson.album.online.http;

import java.util.HashMap;
import java.util.Map;

/**
 * A http request with OAuth2 header.
 *
 */
public class HttpOAuth2Request extends HttpRequest {

    /**
     * Returned by reference from getHeaders, so headers set after the request is handed over still
     * reach the stack. Each setter replaces an earlier value for the same header name.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    /**
     * Null until setParameters is called, and getParams then returns null.
     */
    private Map<String, String> mParams;

    /**
     * Creates new http request object with headers and params.
     *
     * @param httpMethod The http method.
     * @param url The url.
     */
    public HttpOAuth2Request(final HttpMethod httpMethod, final String url) {
        super(httpMethod, url);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    /**
     * Sets the token for authorization header.
     *
     * @param token The token.
     */
    public void setAuthorizationHeaderToken(final String token) {
        // The token is stored as the whole header value; no scheme prefix is added here.
        mHeaders.put(HttpHeader.AUTHORIZATION, token);
    }

    /**
     * Sets if-none-match header.
     *
     * @param value The header value.
     */
    public void setIfNoneMatch(final String value) {
        mHeaders.put(HttpHeader.IF_NONE_MATCH, value);
    }

    /**
     * Sets query parameters.
     *
     * @param parameters The map with query parameters.
     */
    public void setParameters(final Map<String, String> parameters) {
        mParams = parameters;
    }

}
