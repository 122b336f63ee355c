package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.PicnicException;

/**
 * Common interface for writable caches, allowing removal of single entries
 * or the complete cache.
 */
public interface CommonWritableCache {

    /**
     * Delete all files associated with the cache.
     *
     * @throws PicnicException On a failure on the file system.
     */
    void purge() throws PicnicException;

    /**
     * Remove an image associated with the key. If the key can't be found,
     * it is not an error.
     *
     * @param key The key of the entry to remove.
     * @throws PicnicException On a failure on the file system.
     */
    void remove(String key) throws PicnicException;

    /**
     * Open the cache, creating data directories if needed.
     *
     * @throws PicnicException If the root of the cache can't be created.
     */
    void open() throws PicnicException;

    /**
     * Flush the cache.
     */
    void flush();

    /**
     * Close the cache and perform cleanup for this instance.
     */
    void close();
}
