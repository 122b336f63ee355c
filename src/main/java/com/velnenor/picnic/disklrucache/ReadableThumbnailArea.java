package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * Readable part of a ThumbnailArea.
 */
public interface ReadableThumbnailArea {

    /**
     * Get the name of the area.
     *
     * @return The name of the area.
     */
    String getAreaName();

    /**
     * Find and lock a thumbnail matching a search value.
     *
     * @param request The search value.
     * @return A ThumbnailReadLock, which must be closed when done. If null
     *   is returned, no matching image can be found.
     * @throws PicnicException If the search can't be run.
     */
    ThumbnailReadLock findAndLock(ThumbnailSearchValue request) throws PicnicException;

    /**
     * Lock a ThumbnailRecord.
     *
     * @param record The ThumbnailRecord to lock.
     * @return A ThumbnailReadLock, which must be closed when done.
     * @throws PicnicException If the lock can't be obtained.
     */
    ThumbnailReadLock lock(ThumbnailRecord record) throws PicnicException;

    /**
     * Update the last access time of a locked thumbnail.
     *
     * @param request The ThumbnailReadLock to update the access time for.
     * @throws PicnicException If the time can't be updated
     */
    void updateLastAccess(ThumbnailReadLock request) throws PicnicException;

    /**
     * Open the thumbnail area for reading.
     *
     * @throws PicnicException If the area can't be opened.
     */
    void open() throws PicnicException;

    /**
     * Close the area.
     */
    void close();
}
