/*
 * Plays an aggregator's items in shuffled order: it copies item ids in cursor order, builds a
 * shuffled copy, and maps a playing index in the shuffled list back to the item's position in the
 * original order. Callers advance or offset the playing index and read content positions; removeId
 * and close shrink the lists.
 */
package com.sonyericsson.album.banner.aggregator;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.Indices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BannerContentPlaylist implements IPlaylist {

    private static final int FIRST = 0;

    /**
     * Shuffled ids, indexed by the playing index.
     */
    private List<Long> mPlaylistIds = new ArrayList<>();

    /**
     * Ids in aggregator order, whose indices are the content positions returned to callers.
     */
    private List<Long> mOriginalOrderIds = new ArrayList<>();

    private int mPlayingIndex;

    BannerContentPlaylist(Aggregator aggregator) {
        // An empty aggregator leaves both lists empty, so the content-position methods return 0
        // and isPlayable() is false.
        if (aggregator.isEmpty()) {
            mPlayingIndex = 0;
            return;
        }

        for (int i = 0, size = aggregator.getSize(); i < size; i++) {
            // Positions the aggregator cannot move to are skipped, so this list may be shorter
            // than getSize().
            if (aggregator.moveToPosition(i)) {
                mOriginalOrderIds.add(aggregator.getLong(Indices.ID));
            }
        }
        shuffle();
        aggregator.moveToFirst();
        // Starts playback on the aggregator's first item, wherever the shuffle put it.
        mPlayingIndex = mPlaylistIds.indexOf(aggregator.getLong(Indices.ID));
    }

    @Override
    public int getContentPosition() {
        if (mOriginalOrderIds.isEmpty()) {
            return 0;
        }
        // Clamps and stores the index before lookup, so a stale index after removeId cannot run
        // past the shuffled list.
        mPlayingIndex = getValidIndex(mPlayingIndex);
        return mOriginalOrderIds.indexOf(mPlaylistIds.get(mPlayingIndex));
    }

    @Override
    public int getPlayingIndex() {
        return mPlayingIndex;
    }

    @Override
    public void setPlayingIndex(int index) {
        mPlayingIndex = getValidIndex(index);
    }

    @Override
    public int getContentPosition(int index) {
        if (mOriginalOrderIds.isEmpty()) {
            return 0;
        }
        int validIndex = getValidIndex(index);
        return mOriginalOrderIds.indexOf(mPlaylistIds.get(validIndex));
    }

    @Override
    public int getOffsetContentPosition(int offset) {
        if (mOriginalOrderIds.isEmpty()) {
            return 0;
        }
        if (mPlaylistIds.isEmpty()) {
            return 0;
        }
        int size = mPlaylistIds.size();
        // this new index can be negative so we calculate the modulo of the negative value
        int tmp = (mPlayingIndex + offset) % size;
        // Adding size turns a negative remainder positive; with size 5, index 1 and offset -3, tmp
        // is -2 and index is 3.
        int index = (tmp + size) % size;
        return mOriginalOrderIds.indexOf(mPlaylistIds.get(index));
    }

    @Override
    public void moveToNext() {
        mPlayingIndex++;
        if (mPlayingIndex >= mPlaylistIds.size()) {
            mPlayingIndex = FIRST;
        }
    }

    /**
     * The long is boxed and removed by value through remove(Object), not treated as a list index.
     */
    void removeId(long id) {
        if (!mPlaylistIds.contains(id)) {
            return;
        }
        mPlaylistIds.remove(id);
    }

    boolean isPlayable() {
        return !mPlaylistIds.isEmpty() && !mOriginalOrderIds.isEmpty();
    }

    void shuffle() {
        mPlaylistIds.clear();
        mPlaylistIds.addAll(mOriginalOrderIds);
        Collections.shuffle(mPlaylistIds);
    }

    void close() {
        mPlaylistIds.clear();
        mOriginalOrderIds.clear();
    }

    /**
     * Indices at or above the size become the last index, and an empty list gives 0.
     */
    private int getValidIndex(int index) {
        if (mPlaylistIds.isEmpty()) {
            return FIRST;
        }
        return index >= mPlaylistIds.size() ? mPlaylistIds.size() - 1 : index;
    }

}
