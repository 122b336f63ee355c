package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.QueryableImageIndex;

/**
 * A database provider.
 */
public interface CacheMetadataProvider extends QueryableImageIndex {
    /**
     * Open the metadata provider.
     * @throws PicnicException Thrown if the database or database file could not accessed.
     */
    @Override
    void open() throws PicnicException;

    /**
     * Closes the metadata provider.
     */
    @Override
    void close();

    /**
     * @return An image metadata domain for this metadata provider.
     */
    ImageMetadataDomain createImageDomain(String domain);

    /**
     * @return A thumbnail metadata area for this metadata provider.
     */
    ThumbnailMetadataArea createThumbnailArea(String area);
}
