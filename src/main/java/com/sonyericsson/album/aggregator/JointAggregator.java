/*
 * Merges several CursorStretch sources into one positioned view, ordered by each row's getOrder
 * value with the highest first. At construction it walks every row of every source, records a
 * (source, row, order) item for each, sorts them once and optionally reports each item to an
 * OnIndexingListener. After that, moveToPosition maps a merged position to a source and row and
 * moves that source there. The getters read from whichever source the last successful move
 * selected. Every public method other than isClosed throws IllegalStateException after close.
 */
package com.sonyericsson.album.aggregator;

import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * An aggregator implementation based on one or more
 * {@link #JointAggregator(CursorStretch[])}.
 */
public class JointAggregator implements Aggregator {

    /**
     * Marks no current row; also the start value for counters that are pre-incremented before use.
     */
    private static final int IX_BEFORE_FIRST = -1;

    private final OnIndexingListener mOnIndexingListener;

    /**
     * Merged position of the current row: IX_BEFORE_FIRST before any successful move, mSize after
     * moving past the end.
     */
    private int mIx;
    private final int mSize;

    /**
     * Shallow copy of the caller's array, so replacing its elements later does not affect this
     * aggregator.
     */
    private CursorStretch[] mCursors;
    /**
     * One entry per row across all sources, sorted with the highest order first.
     */
    private final CursorItem[] mItems;

    private Exception mClosedFrom;
    private boolean mIsClosed = false;

    /**
     * Creates a new aggregator with indexing feedback.
     *
     * @param cursors The cursors (CursorStretches) to be used. The content of this array will be
     *            cloned (shallow), so changes will not affect internal state.
     * @param onIndexingListener The {@link OnIndexingListener}. May be null.
     *
     * @throws NullPointException If the cursors array is null.
     */
    protected JointAggregator(CursorStretch[] cursors, OnIndexingListener onIndexingListener) {
        // The order of these steps matters: mSize is summed from mCursors, mItems is sized from
        // mSize, and buildPositionCache needs both arrays and the listener, so it runs last.
        mCursors = cursors.clone();
        mSize = getSizeFromCursors();
        mOnIndexingListener = onIndexingListener;
        mIx = IX_BEFORE_FIRST;
        mItems = new CursorItem[mSize];

        buildPositionCache();
    }

    /**
     * Creates a new aggregator.
     *
     * @param cursors The cursors (CursorStretches) to be used. The content of this array will be
     *            cloned (shallow), so changes will not affect internal state.
     *
     * @throws NullPointException If the cursors array is null.
     */
    protected JointAggregator(CursorStretch[] cursors) {
        this(cursors, null);
    }

    /**
     * Before the first row this throws CursorIndexOutOfBoundsException carrying the merged size.
     */
    private CursorStretch getCurrentCursor() {
        if (mIx == IX_BEFORE_FIRST) {
            throw new CursorIndexOutOfBoundsException(mIx, mItems.length);
        }
        return mCursors[mItems[mIx].mCursorId];
    }

    /**
     * Steps each source from row 0 until moveToPosition fails, then rewinds it to before-first.
     * The counter ii is shared across sources, so items are stored back to back; for example,
     * sources with 2 rows and 1 row give (0,0), (0,1), (1,0) before sorting.
     */
    private void buildPositionCache() {
        int ii = IX_BEFORE_FIRST;
        for (int cursorId = 0; cursorId < mCursors.length; cursorId++) {
            CursorStretch cursor = mCursors[cursorId];

            int position = IX_BEFORE_FIRST;
            while (mCursors[cursorId].moveToPosition(++position)) {
                mItems[++ii] = new CursorItem(cursorId, position, cursor.getOrder());
            }
            cursor.moveToPosition(IX_BEFORE_FIRST);
        }
        // The comparator orders by order, then by ascending cursor id; reverseOrder flips both.
        // For example, items with order 5 from source 0, order 9 from source 1 and order 5 from
        // source 1 sort to 9/source 1, 5/source 1, 5/source 0. Arrays.sort on objects is stable,
        // so rows of one source that share an order keep their row order.
        Arrays.sort(mItems, Collections.reverseOrder(new Comparator<CursorItem>() {
            @Override
            public int compare(CursorItem lhs, CursorItem rhs) {
                if (lhs.mOrder != rhs.mOrder) {
                    return Long.compare(lhs.mOrder, rhs.mOrder);
                } else {
                    return Integer.compare(lhs.mCursorId, rhs.mCursorId);
                }
            }
        }));

        // The listener sees items in final sorted order with counters 0, 1, 2 and so on;
        // onIndexingDone receives the total, which equals mSize.
        if (mOnIndexingListener != null) {
            int cnt = 0;
            for (CursorItem item : mItems) {
                mOnIndexingListener.onIndexed(item.mOrder, cnt++);
            }
            mOnIndexingListener.onIndexingDone(cnt);
        }
    }

    @Override
    public int getInt(Indices indice) {
        checkNotClosed();
        return getCurrentCursor().getInt(indice);
    }

    @Override
    public int getInt(Indices indice, int defaultValue) {
        checkNotClosed();
        // The default applies only when the current source lacks indice; exists itself throws
        // before the first row.
        return exists(indice) ? getInt(indice) : defaultValue;
    }

    @Override
    public int getIntOrThrow(Indices indice) {
        checkNotClosed();
        // Rejects an indice that the current source does not have, instead of reading it.
        Preconditions.checkArgument(exists(indice));
        return getInt(indice);
    }

    @Override
    public boolean getIntBoolean(Indices indice) {
        checkNotClosed();
        return Utils.intToBoolean(getInt(indice));
    }

    @Override
    public boolean getIntBoolean(Indices indice, boolean defaultValue) {
        checkNotClosed();
        return exists(indice) ? getIntBoolean(indice) : defaultValue;
    }

    @Override
    public boolean getIntBooleanOrThrow(Indices indice) {
        checkNotClosed();
        Preconditions.checkArgument(exists(indice));
        return getIntBoolean(indice);
    }

    @Override
    public float getFloat(Indices indice) {
        checkNotClosed();
        return getCurrentCursor().getFloat(indice);
    }

    @Override
    public float getFloat(Indices indice, float defaultValue) {
        checkNotClosed();
        return exists(indice) ? getFloat(indice) : defaultValue;
    }

    @Override
    public float getFloatOrThrow(Indices indice) {
        checkNotClosed();
        Preconditions.checkArgument(exists(indice));
        return getFloat(indice);
    }

    @Override
    public double getDouble(Indices indice) {
        checkNotClosed();
        return getCurrentCursor().getDouble(indice);
    }

    @Override
    public double getDouble(Indices indice, double defaultValue) {
        checkNotClosed();
        return exists(indice) ? getDouble(indice) : defaultValue;
    }

    @Override
    public double getDoubleOrThrow(Indices indice) {
        checkNotClosed();
        Preconditions.checkArgument(exists(indice));
        return getDouble(indice);
    }

    @Override
    public long getLong(Indices indice) {
        checkNotClosed();
        return getCurrentCursor().getLong(indice);
    }

    @Override
    public long getLong(Indices indice, long defaultValue) {
        checkNotClosed();
        return exists(indice) ? getLong(indice) : defaultValue;
    }

    @Override
    public long getLongOrThrow(Indices indice) {
        checkNotClosed();
        Preconditions.checkArgument(exists(indice));
        return getLong(indice);
    }

    @Override
    public String getString(Indices indice) {
        checkNotClosed();
        return getCurrentCursor().getString(indice);
    }

    @Override
    public String getString(Indices indice, String defaultValue) {
        checkNotClosed();
        if (exists(indice)) {
            String string = getString(indice);
            // A column that exists but holds null also yields defaultValue.
            return string == null ? defaultValue : string;
        }
        return defaultValue;
    }

    @Override
    public String getStringOrThrow(Indices indice) {
        checkNotClosed();
        Preconditions.checkArgument(exists(indice));
        return getString(indice);
    }

    @Override
    public int getSize() {
        checkNotClosed();
        return mSize;
    }

    @Override
    public void close() {
        // A second close throws. Closing each CursorStretch also clears its value translator.
        checkNotClosed();
        for (CursorStretch cursor : mCursors) {
            cursor.close();
        }
        // Records this call's stack so that later use after close can log where the close
        // happened.
        mClosedFrom = new Exception("Closed from here.");
        mIsClosed = true;
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    @Override
    public boolean moveToPosition(int position) {
        checkNotClosed();
        // Out-of-range positions return false without moving any source: at or past mSize the
        // position is parked at mSize, and a negative one at before-first. A valid position moves
        // the recorded source to its own row; for example, if mItems[3] is (source 1, row 0), then
        // moveToPosition(3) moves source 1 to row 0. If that move fails, the aggregator drops back
        // to before-first.
        if (position >= mSize) {
            mIx = mSize;
            return false;
        } else if (position < 0) {
            mIx = IX_BEFORE_FIRST;
            return false;
        } else {
            CursorItem newPos = mItems[position];
            CursorStretch cursor = mCursors[newPos.mCursorId];
            if (cursor.moveToPosition(newPos.mPosition)) {
                mIx = position;
                return true;
            } else {
                mIx = IX_BEFORE_FIRST;
                return false;
            }
        }
    }

    @Override
    public boolean exists(Indices indice) {
        checkNotClosed();
        return getCurrentCursor().contains(indice);
    }

    @Override
    public Bundle getExtras() {
        checkNotClosed();
        return getCurrentCursor().getExtras();
    }

    @Override
    public Uri getUri() {
        checkNotClosed();
        return getCurrentCursor().getUri();
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();
        return mSize < 1;
    }

    @Override
    public boolean moveToFirst() {
        checkNotClosed();
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        checkNotClosed();
        // On an empty aggregator this asks for position -1 and returns false.
        return moveToPosition(mSize - 1);
    }

    /**
     * Sum of getCount over the sources; mItems and the listener total both depend on it.
     */
    private int getSizeFromCursors() {
        int ret = 0;
        for (CursorStretch cursor : mCursors) {
            ret += cursor.getCount();
        }
        return ret;
    }

    /**
     * Logs the stack captured by close, when there is one, before throwing; subclasses can call
     * this as well.
     */
    protected void checkNotClosed() {
        if (isClosed()) {
            if (mClosedFrom != null) {
                Logger.e("The aggregator is already closed from here: ", mClosedFrom);
            }
            throw new IllegalStateException("The aggregator is closed.");
        }
    }

    /**
     * One merged row: the index into mCursors, the row within that source, and the order value
     * read during indexing, which is never read again later.
     */
    private static class CursorItem {
        final int mCursorId;
        final int mPosition;
        final long mOrder;

        CursorItem(int cursorId, int position, long order) {
            mCursorId = cursorId;
            mPosition = position;
            mOrder = order;
        }
    }

}
