package com.velnenor.picnic.disklrucache.cachepolicy;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;

import java.util.List;

/**
 * Interface for accessing functionality in an {@link ImageCache} that is used by an
 * {@link ImageCachePolicy}.
 */
public interface PolicyControlledImageCache {
    /**
     * Get the total size of this cache on disk, in bytes.
     * 
     * @return Total size of the cache.
     */
    public long getTotalDiskSize() throws PicnicException;

    /**
     * Returns a set of metadata for the least recently used images.
     * 
     * @param maxImages
     *            The maximum number of images to return
     * @return The list of least recently used images.
     */
    public List<CachedImage> getOldestImages(int maxImages) throws PicnicException;

    /**
     * Remove a cached image from the cache.
     * 
     * @param image
     *            Image to remove.
     */
    public boolean remove(CachedImage image) throws PicnicException;
}
