package com.velnenor.picnic.disklrucache;

/**
 * Provides a writable thumbnail area.
 */
public interface WritableAreaProvider {

    /**
     * Fetch the thumbnail area given the write value.
     *
     * @param value ThumbnailWriteValue value for the area
     * @return WritableThumbnailArea for the value
     */
    WritableThumbnailArea findThumbnailWriteArea(ThumbnailWriteValue value);
}
