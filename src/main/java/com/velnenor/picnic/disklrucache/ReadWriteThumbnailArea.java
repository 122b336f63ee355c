package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.disklrucache.cachepolicy.PolicyControlledImageCache;

/**
 * A thumbnail area that can be both read and written.
 */
public interface ReadWriteThumbnailArea extends ReadableThumbnailArea, WritableThumbnailArea,
        PolicyControlledImageCache {

    /**
     * Add a monitor to the area.
     *
     * @param monitor The monitor.
     */
    void addMonitor(ThumbnailCacheMonitor monitor);
}
