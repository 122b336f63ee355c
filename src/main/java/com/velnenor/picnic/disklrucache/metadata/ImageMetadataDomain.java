package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;

import java.util.List;
import java.util.Map;

/**
 * A metadata domain describing the metadata of an owner.
 */
public interface ImageMetadataDomain {
    /**
     * Open the domain when using it in a cache.
     *
     * @throws PicnicException
     */
    void open() throws PicnicException;

    /**
     * Close the domain when the cache no longer uses it.
     */
    void close();

    /**
     * Begin a transaction.
     *
     * @throws PicnicException
     */
    void beginTransaction() throws PicnicException;

    /**
     * Mark the current transaction as successful.
     */
    void setTransactionSuccessful();

    /**
     * End a transaction. Commits if there was setTransactionSuccessful(), otherwise rollback.
     * @throws PicnicException
     */
    void endTransaction() throws PicnicException;

    /**
     * Flush changes to disk.
     */
    void flush();

    /**
     * Get a single entry.
     *
     * @param key The image record key to use for the search.
     * @return An entry, matching the query, null otherwise.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    ImageDataRecord get(String key) throws PicnicException;

    /**
     * Test whether a key already has been used for a specific owner.
     *
     * @param key
     *            The key to search for.
     * @param domain
     *            The domain, null for default domain.
     * @return true if database contains entry for key and owner.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    boolean fileExists(String key, String domain) throws PicnicException;

    /**
     * @return A list of all entries.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    List<ImageDataRecord> list() throws PicnicException;

    /**
     * Purge all non-existing files.
     *
     * @throws PicnicException
     */
    void purge() throws PicnicException;

    /**
     * Get the total disk size of all entries.
     *
     * @return sum of all file sizes
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    long getTotalDiskSize() throws PicnicException;

    /**
     * Delete a single entry.
     * <p />
     * Note: The file should be deleted by the caller. It has been purged from the metadata but still consumes disk
     * space and is still referenced by the file system.
     *
     * @param key Image key of the entry that should be removed.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void remove(String key) throws PicnicException;

    /**
     * @return A list of expired images.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    List<CachedImage> getOldestImages(int numImages) throws PicnicException;

    /**
     * Update last access.
     *
     * @param imageDataRecord The item whos access time should be updated.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void updateLastAccess(ImageDataRecord imageDataRecord) throws PicnicException;

    /**
     * Insert or replace a single entry.
     *
     * @param writeValue The item which should be cached.
     * @param file A local file path.
     * @param fileSize The file size.
     * @param metadata The metadata associated with the image.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void put(ImageWriteValue writeValue,
                    String file,
                    long fileSize,
                    Map<String, String> metadata) throws PicnicException;
}
