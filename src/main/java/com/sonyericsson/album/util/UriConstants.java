package com.sonyericsson.album.util;

/**
 * Constants related to URIs.
 */
public interface UriConstants {
    /**
     * The resources URI prefix with the package name but without the resource name.
     */
    String RESOURCE_URI_WITH_PACKAGE_NAME = "android.resource://com.sonyericsson.album/";
}
