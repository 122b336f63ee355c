/*
 * Keeps the registered readers in the order they were added, each paired with an optional cache
 * domain, and maps a request path to the first reader that accepts it.
 */
package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * From a path returns the previously defined {@link SourceDataReader}.
 */
class SourceDataReaderSet {

    private List<SourceAndCache> mSourceAndCache = new ArrayList<SourceAndCache>();

    public void add(SourceDataReader source, ImageCacheDomain cache) {
        mSourceAndCache.add(new SourceAndCache(source, cache));
    }

    public void add(SourceDataReader source) {
        mSourceAndCache.add(new SourceAndCache(source, null));
    }

    /**
     * The first match wins, so more specific readers must be added before broader ones. Returns
     * null when nothing matches, including when the set is empty.
     */
    public SourceDataReader findSource(String requestPath, boolean drmNeeded) {
        for (int i = 0; i < mSourceAndCache.size(); ++i) {
            SourceDataReader source = mSourceAndCache.get(i).mReader;

            // When DRM is required, a reader without DRM support is skipped even if it accepts the
            // path.
            if (drmNeeded && !source.supportsDrm()) {
                continue;
            }

            if (source.supportsPath(requestPath)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Closes every registered reader but keeps them in the list.
     */
    public void close() {
        for (SourceAndCache source : mSourceAndCache) {
            source.mReader.close();
        }
    }

    private static class SourceAndCache {
        private SourceDataReader mReader;
        private ImageCacheDomain mCache;

        public SourceAndCache(SourceDataReader source, ImageCacheDomain cache) {
            super();
            mReader = source;
            mCache = cache;
        }
    }
}
