package com.velnenor.picnic.disklrucache.cachepolicy;

import com.velnenor.picnic.disklrucache.metadata.CachedImage;

/**
 * A cache policy for an {@link ImageCache} image cache. The main purpose of the
 * policy is to control how the size of the cached image is handled. The
 * different functions all operate at act upon various events of the cache.
 */
public interface ImageCachePolicy {

    /**
     * Handle adding a new image to the cache.
     * 
     * @param cache
     *            The interface for accessing the cache from within the policy.
     * @param image
     *            Metadata about the image added to the cache.
     */
    public void onAdd(PolicyControlledImageCache cache, CachedImage image);

    /**
     * Handle removing an image from the cache.
     * 
     * @param cache
     *            The interface for accessing the cache from within the policy.
     * @param image
     *            Metadata about the image removed in the cache.
     */
    public void onRemove(PolicyControlledImageCache cache, CachedImage image);

    /**
     * Handle opening the disk cache
     * 
     * @param cache
     *            The interface for accessing the cache from within the policy.
     */
    public void onOpen(PolicyControlledImageCache cache);

    /**
     * Handle closing the disk cache
     * 
     * @param cache
     *            The interface for accessing the cache from within the policy.
     */
    public void onClose(PolicyControlledImageCache cache);

    /**
     * Handle purging the disk cache.
     * 
     * @param cache
     *            The interface for accessing the cache from within the policy.
     */
    public void onPurge(PolicyControlledImageCache cache);
}
