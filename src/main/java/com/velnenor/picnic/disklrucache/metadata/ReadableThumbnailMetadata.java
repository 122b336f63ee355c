package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;

import java.util.List;

/**
 * Access to read thumbnail metadata.
 */
public interface ReadableThumbnailMetadata {
    /**
     * Open the thumbnail metadata for reading or writing.
     *
     * @throws PicnicException
     *             When there is a problem with opening the metadata for an area.
     */
    void open() throws PicnicException;

    /**
     * Close the database.
     */
    void close();

    /**
     * Get a single thumbnail data entry.
     *
     * @param searchValue
     *            The search criteria of the thumbnail.
     * @return A thumbnail data entry, matching the query, null if to matching thumbnail record exist.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    ThumbnailRecord find(ThumbnailSearchValue searchValue) throws PicnicException;

    /**
     * @return A list of all thumbnail metadata entries.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    List<ThumbnailRecord> list() throws PicnicException;

    /**
     * @return Disk size of all thumbnail files.
     * @throws PicnicException
     */
    long getTotalDiskSize() throws PicnicException;

    /**
     * @return A list of expired files.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    List<CachedImage> getOldestImages(int numImages) throws PicnicException;

    /**
     * @return A list of thumbnail metadata entries in the specified area.
     * @throws SQLiteDatabaseLockedException
     * @throws SQLException
     */
    List<ThumbnailRecord> list(String area) throws PicnicException;

    /**
     * @return The number of thumbnail entries.
     * @throws PicnicException
     */
    long getNumThumbnails() throws PicnicException;
}
