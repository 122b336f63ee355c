/*
 * Integer constants for the library version, the cache and thumbnail format numbers, and two cache
 * encoder identifiers.
 */
package com.velnenor.picnic;

public class PicnicVersion {
    public static final int MAJOR = 1;
    public static final int MINOR = 1;
    
    public static final int CACHE_VERSION = 6;
    public static final int THUMBNAIL_FORMAT = 4;
    
    public static final int NATIVE_CACHE_ENCODER = 1;
    public static final int BITMAPFACTORY_CACHE_ENCODER = 2;
}
