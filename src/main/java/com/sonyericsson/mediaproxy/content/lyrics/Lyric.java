package com.sonyericsson.mediaproxy.content.lyrics;

import java.util.List;

/**
 * Lyrics interface, contains information about static text/synchronous lyrics information.
 *
 */
public interface Lyric {

    /** Invalid index value. */
    int INVALID_INDEX = -1;
    /** Setup is not done yet, or failed establish. */
    int LYRICS_STATUS_NULL = 0;
    /** Lyric data is available and initialized. */
    int LYRICS_STATUS_AVAILABLE = 1;
    /** User have no license for content. */
    int LYRICS_STATUS_INVALID_LICENSE = 2;
    /** Corrupt lyric data. */
    int LYRICS_STATUS_INVALID_DATA = 3;

    /**
     * Setup lyrics information and initialize lyric data.
     */
    void setup();

    /**
     * Get lyrics status.
     * Should only be queried after a setup() has been done.
     *
     * @return - Either LYRICS_STATUS_NULL, LYRICS_STATUS_AVAILABLE, LYRICS_STATUS_INVALID_LICENSE
     * or LYRICS_STATUS_INVALID_DATA.
     */
    int getStatus();

    /**
     * Get stored lyric lines.
     *
     * @return The lyrics lines.
     */
    List<String> getLines();

    /**
     * Is this a synchronous lyric or not.
     *
     * @return True if synchronous, false otherwise.
     */
    boolean isSynchronous();

    /**
     * Get the time at which the specified lyric line is to be shown.
     * Throws if the index is out of bounds from the set of valid lines.
     *
     * @param index The lyric line to get the play time for.
     * @return Play time for specified line.
     */
    int getTime(int index);

    /**
     * With the given time, return the corresponding index.
     *
     * @param time The time to get index for.
     * @return -1 in case there is no lyric data available. -1 or more if there is data.
     */
    int getIndex(int time);
}
