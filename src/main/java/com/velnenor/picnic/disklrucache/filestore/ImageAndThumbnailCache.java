package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.CommonWritableCache;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.QueryableImageIndex;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ReadableThumbnailArea;
import com.velnenor.picnic.disklrucache.WritableAreaProvider;

import java.util.Collection;

/**
 * <p>
 * This interface describes an image cache with thumbnails.
 * </p><p>
 * It contains functionality for a user to
 * configure multiple cache areas and associate domains with
 * the areas. A domain is a part of virtual thumbnail space.
 * </p><p>
 * A thumbnail area is a set of files mapped to files in a domain.
 * </p>
 */
public interface ImageAndThumbnailCache extends QueryableImageIndex, ReadableThumbnailArea,
        CommonWritableCache, WritableAreaProvider {
    /**
     * Adds a new thumbnail area to be managed by this cache.
     * An area's name cannot be already used in the cache, either as the name of
     * another area or a domain.
     *
     * @param name the provided domain name
     * @param directorySelector the directory selector
     * @param imageCacheSpace the cache space
     * @return the added {@link ReadWriteThumbnailArea}, or
     *         null if there was an error, or the name is already in place.
     */
    ReadWriteThumbnailArea addThumbnailArea(String name, CacheDirectorySelector directorySelector,
                                                    ImageCacheSpace imageCacheSpace);


    /**
     * Adds a new image domain to be managed by this cache.
     * A domain's name cannot be already used in the cache, either as the name of
     * another domain or a thumbnail area.
     *
     * @param name the provided domain name
     * @param directorySelector the directory selector
     * @param quota the max number of bytes for the domain's cache limit.
     * @return the ImageCacheDomain, or null if there was an error.
     */

    ImageCacheDomain addImageDomain(String name, CacheDirectorySelector directorySelector,
                                    long quota);

    /**
     * Gets a thumbnail area for a specified name
     * @param name the name to look for
     * @return the thumbnail area, or null if none exists.
     *
     */
    ReadWriteThumbnailArea getThumbnailArea(String name);

    /**
     * Gets the collection of current thumbnail area names
     * @return the thumbnail area names.
     */
    Collection<String> getThumbnailAreaNames();

    /**
     * Gets a domain for a specified name
     * @param name the name of the domain
     * @return the ImageCacheDomain identified by the specified name, or null if none exists
     */
    ImageCacheDomain getImageDomain(String name);

    /**
     * Gets the collection of the domain names
     * @return the collection of domain names
     */
    Collection<String> getImageDomainNames();

    /**
     * Remove all thumbnails that belong to a specified domain, if it exists.
     * The underlying image is not deleted from the domain.
     * @param domainName the domain to select for deletion
     * @throws PicnicException if there was an error attempting to remove the thumbnails.
     */
    void removeThumbnails(String domainName) throws PicnicException;

    /**
     * Returns true if this cache is read-only.
     * @return true for read-only, false otherwise.
     */
    boolean isReadOnly();
}
