package com.velnenor.picnic.disklrucache.metadata;

/**
 * Metadata about an image.
 */
public interface ImageRecord {
    /**
     * @return The unique key for the image.
     */
    String getKey();

    /**
     * @return A identifier for the domain that the record belongs to.
     */
    String getDomain();

    /**
     * @return The image MIME type.
     */
    String getMimeType();

    /**
     * @return The image URI used for updating the image record.
     */
    String getUri();

    /**
     * @return The image width in pixels.
     */
    Integer getWidth();

    /**
     * @return The image height in pixels.
     */
    Integer getHeight();
}
