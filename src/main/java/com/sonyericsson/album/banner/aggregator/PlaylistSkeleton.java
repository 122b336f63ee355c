package com.sonyericsson.album.banner.aggregator;

/**
 * No-op IPlaylist: moves and index changes are ignored, and every position or index query returns
 * 0.
 */
public class PlaylistSkeleton implements IPlaylist {

    @Override
    public void moveToNext() {
    }

    @Override
    public int getOffsetContentPosition(int offset) {
        return 0;
    }

    @Override
    public int getContentPosition(int baseOffset) {
        return 0;
    }

    @Override
    public int getContentPosition() {
        return 0;
    }

    @Override
    public int getPlayingIndex() {
        return 0;
    }

    @Override
    public void setPlayingIndex(int index) {
    }
}
