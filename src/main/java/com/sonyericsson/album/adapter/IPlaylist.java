package com.sonyericsson.album.adapter;

/**
 * Simple playlist interface used to access integer based playlists.
 *
 */
public interface IPlaylist {

    /**
     * @return Current playing item.
     */
    int getContentPosition();

    /**
     * Maps playing index to content.
     *
     * @param index Index to get content from (not content index).
     * @return A content position.
     */
    int getContentPosition(int index);

    /**
     * Advances playback, after which getPlayingIndex() and getContentPosition() reflect the new
     * position.
     */
    void moveToNext();

    int getOffsetContentPosition(int index);

    int getPlayingIndex();

    /**
     * Takes a playing index, not a content position. getContentPosition(int) maps between the two.
     */
    void setPlayingIndex(int index);
}
