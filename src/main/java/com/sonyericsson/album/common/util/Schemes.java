package com.sonyericsson.album.common.util;

/**
 * Defines static strings for URI schemes.
 *
 */
public interface Schemes {
    String CONTENT = "content";
    /**
     * LOCAL is a leading slash, not a scheme name like the others.
     */
    String LOCAL = "/";
    String HTTP = "http";
    String HTTPS = "https";
    String PACKAGE = "package";
}
