package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.PicnicException;

/**
 * An image index that can be queried.
 */
public interface QueryableImageIndex {

    /**
     * Perform a query.
     *
     * @param query The CacheQuery object to query for.
     * @return The result of the query.
     * @throws PicnicException If the query can't be finished.
     */
    CacheQueryResult query(CacheQuery query) throws PicnicException;

    /**
     * Get whether or not the index is kept in memory.
     *
     * @return True if the index is in memory. False if not.
     */
    boolean isInMemory();

    /**
     * Open the index.
     *
     * @throws PicnicException If something went wrong while reading
     *   the data
     */
    void open() throws PicnicException;

    /**
     * Close the index.
     */
    void close();
}
