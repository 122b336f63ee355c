/*
 * Inherits all reading from ContentSourceDataReader and overrides only path matching, so it claims
 * just android.resource URIs.
 */
package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.content.CachedContentResolver;

/**
 * Implements {@link com.velnenor.picnic.datasource.SourceDataReader} for android.resource
 * URIs.
 */
class ResourcesSourceDataReader extends ContentSourceDataReader {

    public ResourcesSourceDataReader(CachedContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public boolean supportsPath(String uri) {
        return uri.startsWith("android.resource://");
    }
}
