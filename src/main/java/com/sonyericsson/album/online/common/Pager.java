package com.sonyericsson.album.online.common;

/**
 * A minimalistic pager class, that is a holder for a start index, limit and current index value.
 * The pager can iterate forwards and backwards using {@link #next()} and {@link #previous()}. To
 * restart the iteration {@link #reset()} can be used.
 */
public class Pager {
    private final int mStartIx;
    private final int mLimit;
    private int mIx;

    /**
     * Constructs a pager with the appropriate start index and limit.
     * @param startIx The index to start iterating from.
     * @param limit The maximum pager limit.
     */
    public Pager(int startIx, int limit) {
        mLimit = limit;
        mStartIx = startIx;
        // The current index begins at the start index; reset() is reused so construction and
        // restart set it the same way.
        reset();
    }

    /**
     * Gets the current index, e.g. current iterating position.
     * @return Current index.
     */
    public int getIndex() {
        return mIx;
    }

    /**
     * Gets start index.
     * @return The start index.
     */
    public int getStartIndex() {
        return mStartIx;
    }

    /**
     * Gets pager limit.
     * @return The pager limit.
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * Increases current pager index with the given limit.
     */
    public void next() {
        // With start 0 and limit 20 the index runs 0, 20, 40. No upper bound or overflow check is
        // applied.
        mIx += mLimit;
    }

    /**
     * Decreases current pager index with the given limit.
     */
    public void previous() {
        // Not clamped at the start index, so it can move below it, even to negative values.
        mIx -= mLimit;
    }

    /**
     * Resets current pager index to its start value.
     */
    public void reset() {
        mIx = mStartIx;
    }

}
