/*
 * Playlist navigation: a playing index advanced by moveToNext, mapped to content positions
 * directly or by offset.
 */
package com.sonyericsson.album.banner.aggregator;

public interface IPlaylist {

    int getContentPosition();

    int getPlayingIndex();

    void setPlayingIndex(int index);

    int getContentPosition(int index);

    int getOffsetContentPosition(int offset);

    void moveToNext();

}
