/*
 * A do-nothing IPlaylist: its setters and moveToNext have no effect, and every index or position
 * getter returns 0 whatever argument it gets.
 */
package com.sonyericsson.album.adapter;

public class PlaylistSkeleton implements IPlaylist {

    @Override
    public void setPlayingIndex(int position) {
    }

    @Override
    public int getPlayingIndex() {
        return 0;
    }

    @Override
    public void moveToNext() {
    }

    @Override
    public int getContentPosition() {
        return 0;
    }

    @Override
    public int getContentPosition(int playingIndex) {
        return 0;
    }

    @Override
    public int getOffsetContentPosition(int offset) {
        return 0;
    }
}
