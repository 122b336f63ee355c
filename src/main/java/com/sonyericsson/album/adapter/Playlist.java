package com.sonyericsson.album.adapter;

import java.util.Random;

/**
 * Handles position transformations to support shuffle and loop.
 */
public class Playlist {

    private static final int BEFORE_FIRST = -1;
    private static final int FIRST = 0;

    private final int[] mArray;
    /**
     * Starts at -1, so on a non-empty list moveToNext or setIx must come before
     * getPlaylistPosition().
     */
    private int mCurrentIx = BEFORE_FIRST;

    /**
     * Empty Playlist.
     */
    public Playlist() {
        this(0);
    }

    /**
     * Playlist in order.
     *
     * @param size Size of Playlist
     */
    public Playlist(int size) {
        mArray = new int[size];
        deshuffle();
    }

    /**
     * Gives the list position of the item associated with the current index.
     * @return The list position associated with the current index.
     */
    public int getPlaylistPosition() {
        // An empty list returns 0 for any index.
        return (mArray.length == 0) ? FIRST : mArray[mCurrentIx];
    }

    /**
     * Gives the current index.
     * @return The current index.
     */
    public int getIx() {
        return mCurrentIx;
    }

    /**
     * Sets the current index to the provided value.
     * @param ix the new index
     */
    public void setIx(int ix) {
        // No range check; the caller must keep ix within 0 to size - 1.
        mCurrentIx = ix;
    }

    /**
     * Gives the list position of the item associated with the specified index.
     * @param ix the index
     * @return The list position associated with the specified index.
     */
    public int getPlaylistPosition(int ix) {
        return (mArray.length == 0) ? FIRST : mArray[ix];
    }

    /**
     * Gives the list position of the item a specified number of positions after the current index.
     * @param offsetBy The offset relative to current.
     * @return The list position associated with the offset index.
     */
    public int getOffsetPlaylistPosition(int offsetBy) {
        int result = 0;
        if (mArray.length == 0) {
            result = FIRST;
        } else {
            // Java % keeps the sign, so the second step makes a negative result positive. Example:
            // size 5, index 1, offset -3 gives -2, then 3. Index 4, offset 7 gives 1.
            int ix = (mCurrentIx + offsetBy) % mArray.length;
            ix = (mArray.length + ix) % mArray.length;
            result = mArray[ix];
        }
        return result;
    }

    /**
     * Moves to the next playlist position in a loop.
     * @return This instance, for chaining.
     */
    public Playlist moveToNext() {
        mCurrentIx++;
        // Wraps to the start after the last entry, so size 3 gives 0, 1, 2, 0. From -1 the first
        // move gives 0.
        if (mCurrentIx == mArray.length) {
            mCurrentIx = FIRST;
        }
        return this;
    }

    /**
     * Gives the size of the Playlist.
     * @return The size of the Playlist.
     */
    public int getSize() {
        return mArray.length;
    }

    /**
     * Shuffles the Playlist.
     */
    public void shuffle() {
        // Fisher-Yates: each slot swaps with a random slot at or after it. It shuffles the current
        // order, and mCurrentIx is unchanged, so the current index may now point to a different
        // item.
        Random rnd = new Random();
        rnd.nextInt(); // discards the first generated value
        for (int i = 0; i < mArray.length; i++) {
            int j = i + rnd.nextInt(mArray.length - i);
            int h = mArray[i];
            mArray[i] = mArray[j];
            mArray[j] = h;
        }
    }

    /**
     * Orders the Playlist back.
     */
    private void deshuffle() {
        // Identity order: index i maps to list position i.
        int l = mArray.length;
        for (int i = 0; i < l; i++) {
            mArray[i] = i;
        }
    }

}
