/*
 * Wraps an Aggregator with an IPlaylist that decides the order in which rows are shown. moveToNext
 * advances the playlist, then moves the wrapped aggregator to the content position the playlist
 * reports; the other playlist methods pass straight through to the IPlaylist.
 */
package com.sonyericsson.album.banner.aggregator;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorWrapper;

/** {@hide} */
public class PlaylistAggregator extends AggregatorWrapper {

    /**
     * Row limit that subclasses pass from createWithLimit; createAll passes 0 instead.
     */
    protected static final int LIMIT = 3000;

    private final IPlaylist mPlaylist;

    public PlaylistAggregator(Aggregator aggregator, IPlaylist playlist) {
        super(aggregator);
        mPlaylist = playlist;
    }

    public PlaylistAggregator() {
        // Leaves both fields null, so a subclass using this constructor must override every method
        // that touches them.
        this(null, null);
    }

    public boolean moveToNext() {
        checkNotClosed();
        mPlaylist.moveToNext();
        int contentPosition = mPlaylist.getContentPosition();
        return mAggregator.moveToPosition(contentPosition);
    }

    public int getOffsetPosition(int offset) {
        checkNotClosed();
        return mPlaylist.getOffsetContentPosition(offset);
    }

    public int getPlaylistPosition(int baseOffset) {
        checkNotClosed();
        return mPlaylist.getContentPosition(baseOffset);
    }

    public int getPlaylistIndex() {
        checkNotClosed();
        return mPlaylist.getPlayingIndex();
    }

    public void setPlaylistIndex(int index) {
        checkNotClosed();
        mPlaylist.setPlayingIndex(index);
    }

    /**
     * @return The <code>Aggregator</code> of this.
     */
    public Aggregator getAggregator() {
        return mAggregator;
    }
}
