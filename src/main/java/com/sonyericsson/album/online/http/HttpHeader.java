package com.sonyericsson.album.online.http;

/**
 * Http header constants.
 *
 */
public interface HttpHeader {

    /** The user-agent header. */
    public static final String USER_AGENT = "User-Agent";

    /** The authorization header. */
    public static final String AUTHORIZATION = "Authorization";

    /** The conditional value header. */
    public static final String IF_NONE_MATCH = "If-None-Match";
}
