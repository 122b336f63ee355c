package com.sonyericsson.album.provider;

/**
 * Interface for making something persistable.
 */
public interface Persistable {
    /**
     * Update in database.
     *
     * @return The result.
     */
    Result update();

    /**
     * Insert with unique constraints
     *
     * @return The result.
     */
    Result insert();

    /**
     * Insert or update
     *
     * @return The result.
     */
    Result insertOrUpdate();

    /**
     * Delete
     *
     * @return The result.
     */
    Result delete();
}
