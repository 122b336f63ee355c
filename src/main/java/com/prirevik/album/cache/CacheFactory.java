package com.prirevik.album.cache;

import com.prirevik.album.Cache;

import java.io.IOException;

/**
 * Opens caches by directory name.
 */
public interface CacheFactory {

    /**
     * Opens the cache kept in a directory, creating it when needed.
     *
     * @param cacheDir the directory name, relative to the factory's root.
     * @param maxSize the maximum size of the cache in bytes.
     * @return the cache.
     * @throws IOException if the cache can't be opened.
     */
    Cache open(String cacheDir, int maxSize) throws IOException;
}
