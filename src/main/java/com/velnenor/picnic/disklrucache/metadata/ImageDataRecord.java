package com.velnenor.picnic.disklrucache.metadata;

/**
 * Metadata about a specific image (ImageRecord) for a specific expiration domain.
 */
public interface ImageDataRecord extends CachedImage {
    /**
     * @return The time when a record expires (Unix time in milliseconds).
     */
    Long getExpiresAt();

    /**
     * @return The owner of the metadata.
     */
    String getDomain();
}
