package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.cachepolicy.PolicyControlledImageCache;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;

import java.io.InputStream;
import java.util.List;

/**
 * Represents the image cache domain on the file system.
 */
public interface ImageCacheDomain extends CommonWritableCache, PolicyControlledImageCache {

    /**
     * Get the ImageDataRecord given the key.
     *
     * @param key The key passed to the method.
     * @return The ImageDataRecord associated with the key.
     * @throws PicnicException If the record can't be retrieved.
     */
    ImageDataRecord get(String key) throws PicnicException;

    /**
     * Open the data of an ImageDataRecord for reading.
     *
     * @param record The record to open an input stream for.
     * @return The InputStream for reading the data.
     * @throws PicnicException If the file can't be opened.
     */
    InputStream openRead(ImageDataRecord record) throws PicnicException;

    /**
     * Open a write lock.
     *
     * @param value ImageWriteValue describing the write.
     * @return A DataWriteLock, which must later be committed.
     * @throws PicnicException If the write can't be started.
     */
    DataWriteLock write(ImageWriteValue value) throws PicnicException;

    /**
     * Update the last access time of an ImageDataRecord.
     *
     * @param request The ImageDataRecord to update.
     * @throws PicnicException If something went wrong while updating the last
     *   access time.
     */
    void updateLastAccess(ImageDataRecord request) throws PicnicException;

    /**
     * Add a monitor to the domain.
     *
     * @param monitor The ImageCacheDomainMonitor monitor.
     */
    void addMonitor(ImageCacheDomainMonitor monitor);

    /**
     * Get the name of the ImageCacheDomain.
     *
     * @return The name of the ImageCacheDomain domain.
     */
    String getDomainName();

    /**
     * Get a list of the records in the ImageCacheDomain.
     *
     * @return A list representing the image content.
     * @throws PicnicException If the records can't be listed.
     */
    List<ImageDataRecord> list() throws PicnicException;
}
