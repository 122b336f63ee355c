package com.sonyericsson.album.util;

/**
 * Constants for content schemes.
 */
public interface Schemes {

    /**
     * The scheme used to indicate a local android package URI.
     */
    String PACKAGE = "package";
    /**
     * The canonical HTTP scheme.
     */
    String HTTP = "http";
    /**
     * The canonical HTTPS scheme.
     */
    String HTTPS = "https";
    /**
     * The canonical local scheme.
     */
    String LOCAL = "/";

    /**
     * A content scheme used to indicate the android content provider URI.
     */
    String CONTENT = "content";
}
