package com.sonyericsson.album;

import com.sonyericsson.album.rating.Rater;

/**
 * Interface for getting a rater.
 */
public interface IRaterAccessor {
    /** Get the rater
     * @return The rater
     */
    Rater getRater();
}
