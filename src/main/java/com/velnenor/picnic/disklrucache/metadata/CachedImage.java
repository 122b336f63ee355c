package com.velnenor.picnic.disklrucache.metadata;

import java.util.Map;

/**
 * A cached image that exist for a specific image record.
 */
public interface CachedImage {
    /**
     * @return The corresponding image record.
     */
    ImageRecord getImageRecord();

    /**
     * @return The image file path on disk.
     */
    String getFile();

    /**
     * @return The file size in bytes.
     */
    Long getSize();

    /**
     * @return The time of the last access for data about this image.
     */
    Long getLastAccessTime();

    /**
     * @return The image metadata.
     */
    Map<String, String> getMetadata();
}
