package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;

/**
 * Writable cache instance.
 * <p>
 * The WritableThumbnailArea writes data to a given cache area.
 * </p>
 */
public interface WritableThumbnailArea extends CommonWritableCache {

    /**
     * Get the name of the area.
     *
     * @return The name of the writable area.
     */
    String getAreaName();

    /**
     * Open a write of a thumbnail.
     *
     * @param value The thumbnail to write.
     * @return The write lock.
     * @throws PicnicException On issues opening or writing to streams
     */
    DataWriteLock write(ThumbnailWriteValue value) throws PicnicException;

}
