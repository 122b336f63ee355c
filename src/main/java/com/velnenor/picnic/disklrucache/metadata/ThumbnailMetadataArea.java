package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * The thumbnail metadata area for a specific cache.
 *
 */
public interface ThumbnailMetadataArea extends ReadableThumbnailMetadata, Closeable {
    /**
     * Open the area for reading or writing.
     *
     * @throws PicnicException
     */
    @Override
    void open() throws PicnicException;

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
     * End a transaction. Commits if there was setTransactionSuccessful(), otherwise executes a rollback.
     * @throws PicnicException
     */
    void endTransaction() throws PicnicException;

    /**
     * Flush changes to disk.
     */
    void flush();

    /**
     * Get the thumbnail metadata entry matching an item.
     *
     * @param item
     *            The item that should be searched for.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    ThumbnailRecord get(ThumbnailWriteValue item) throws PicnicException;

    /**
     * Delete a thumbnail metadata entry.
     *
     * @param thumbnailRecord
     *            The thumbnail metadata record.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void remove(ThumbnailRecord thumbnailRecord) throws PicnicException;

    /**
     * Delete the thumbnail of an image record.
     *
     * @param imageRecordKey
     *            The original file record which the thumbnail has.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void remove(String imageRecordKey) throws PicnicException;

    /**
     * Move a thumbnail entry to most recently used.
     *
     * @param thumbnailRecord Thumbnail metadata entry.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void updateLastAccess(ThumbnailRecord thumbnailRecord) throws PicnicException;

    /**
     * Move many thumbnail entries to most recently used.
     *
     * @param entries List of thumbnail metadata entries.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    void updateLastAccess(List<ThumbnailRecord> entries) throws PicnicException;

    /**
     * Add a thumbnail metadata entry.
     *
     * @param searchValue Information about thumbnail.
     * @param file thumbnail path, relative the thumbnail root directory
     * @param fileSize thumbnail file size
     * @param metadata optional thumbnail metadata
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    ThumbnailRecord put(ThumbnailWriteValue searchValue,
                               String file,
                               long fileSize,
                               Map<String, String> metadata) throws PicnicException;

    /**
     * Purge deleted files.
     *
     * @throws PicnicException
     */
    void purge() throws PicnicException;

    /**
     * Test if the file exists.
     *
     * @param key key the key to search with.
     * @param owner owner of the record.
     * @return true if the file exists.
     * @throws PicnicException
     */
    boolean fileExists(String key, String owner) throws PicnicException;

    /**
     * @return A list of expired images.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    @Override
    List<CachedImage> getOldestImages(int numFiles) throws PicnicException;
}
