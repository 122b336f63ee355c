package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * Interface representing a lock to thumbnail cache content.
 */
public interface ThumbnailReadLock extends DataReadLock {

    /**
     * Get the record for this lock.
     *
     * @return The record for the lock.
     */
    ThumbnailRecord getRecord();
}
