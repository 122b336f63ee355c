/*
 * Wraps an Aggregator and steers it through an IPlaylist. Each method first checks that the
 * wrapper is not closed, then hands position and index mapping to the playlist. moveToNext
 * advances the playlist, then moves the wrapped aggregator to the playlist's new content position
 * and returns whether that move succeeded.
 */
package com.sonyericsson.album.aggregator;

import com.sonyericsson.album.adapter.IPlaylist;

public class PlaylistAggregator extends AggregatorWrapper {

    protected static final int LIMIT = 3000;

    private final IPlaylist mPlaylist;

    public PlaylistAggregator() {
        // Both the aggregator and the playlist are null here, so any playlist method called later
        // has nothing to delegate to.
        this(null, null);
    }

    public PlaylistAggregator(Aggregator aggregator, IPlaylist playlist) {
        super(aggregator);
        mPlaylist = playlist;
    }

    public Aggregator getAggregator() {
        return mAggregator;
    }

    public int getOffsetPosition(int position) {
        checkNotClosed();

        return mPlaylist.getOffsetContentPosition(position);
    }

    public int getPlaylistIndex() {
        checkNotClosed();

        return mPlaylist.getPlayingIndex();
    }

    public int getPlaylistPosition(int position) {
        checkNotClosed();

        return mPlaylist.getContentPosition(position);
    }

    public boolean moveToNext() {
        checkNotClosed();

        mPlaylist.moveToNext();
        int playlistPosition = mPlaylist.getContentPosition();
        return mAggregator.moveToPosition(playlistPosition);
    }

    public void setPlaylistIndex(int position) {
        checkNotClosed();

        mPlaylist.setPlayingIndex(position);
    }

}
