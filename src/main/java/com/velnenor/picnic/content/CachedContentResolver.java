/*
 * Opens a URI as a DataReadLock under a cache key, checks whether a cached item has expired, and
 * releases resources on close.
 */
package com.velnenor.picnic.content;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;

public interface CachedContentResolver {
    DataReadLock openUri(final String uri, final String cacheKey) throws PicnicException;

    void close();

    boolean isExpired(final String uri, final String cacheKey, final long expiresAt);
}
