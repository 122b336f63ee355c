/*
 * Exposes the rows of a single CursorStretch as an Aggregator, passing typed column reads, moves
 * and metadata straight to that cursor. The row count is read once at construction and used for
 * size, emptiness and moveToLast. When an indexing listener is given, the constructor walks every
 * row up front and reports each row's order with its position. Every accessor except isClosed
 * first calls checkNotClosed, so any use after close throws IllegalStateException.
 */
package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;

/**
 * This implementation of the aggregator contains only the media items it was built from.
 */
public class SingleAggregator implements Aggregator {

    /**
     * Sole data source; every column read happens at whatever row this cursor currently points to.
     */
    private final CursorStretch mCursor;

    /**
     * Captured once in the constructor; later changes in the cursor's row count are not seen.
     */
    private final int mSize;

    private final OnIndexingListener mOnIndexingListener;

    /**
     * Set by close so a later call on the closed aggregator can log where the close happened;
     * stays null if the cursor was closed elsewhere.
     */
    private Exception mClosedFrom;

    protected SingleAggregator(CursorStretch cursor) {
        this(cursor, null);
    }

    protected SingleAggregator(CursorStretch cursor,
            OnIndexingListener listener) {
        mCursor = Preconditions.checkNotNull(cursor);
        mSize = cursor.getCount();
        mOnIndexingListener = listener;
        if (listener != null) {
            // Indexing runs eagerly, so the listener has received all its callbacks before the
            // constructor returns.
            buildIndex();
        }
    }

    /**
     * For a cursor of 3 rows this reports onIndexed(order, 0), onIndexed(order, 1),
     * onIndexed(order, 2), then onIndexingDone(3); the cursor is left on the last row, so callers
     * should move it before reading.
     */
    private void buildIndex() {
        for (int i = 0; i < mSize; ++i) {
            mCursor.moveToPosition(i);
            mOnIndexingListener.onIndexed(mCursor.getOrder(), i);
        }
        mOnIndexingListener.onIndexingDone(mSize);
    }

    @Override
    public int getInt(Indices indice) {
        checkNotClosed();
        return mCursor.getInt(indice);
    }

    @Override
    public int getInt(Indices indice, int defaultValue) {
        checkNotClosed();
        // Checks that the column exists first, so a missing column yields defaultValue instead of
        // a cursor read.
        return exists(indice) ? getInt(indice) : defaultValue;
    }

    @Override
    public int getIntOrThrow(Indices indice) {
        checkNotClosed();
        // A missing column fails this precondition before any cursor read happens.
        Preconditions.checkArgument(exists(indice));
        return getInt(indice);
    }

    @Override
    public boolean getIntBoolean(Indices indice) {
        checkNotClosed();
        return Utils.intToBoolean(mCursor.getInt(indice));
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
    public double getDouble(Indices indice) {
        checkNotClosed();
        return mCursor.getDouble(indice);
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
    public float getFloat(Indices indice) {
        checkNotClosed();
        return mCursor.getFloat(indice);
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
    public long getLong(Indices indice) {
        checkNotClosed();
        return mCursor.getLong(indice);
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
        return mCursor.getString(indice);
    }

    @Override
    public String getString(Indices indice, String defaultValue) {
        checkNotClosed();
        if (exists(indice)) {
            String value = getString(indice);
            // Unlike the numeric variants, a column that exists but holds null also yields
            // defaultValue.
            return value != null ? value : defaultValue;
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
        // Closing twice throws, because the first close leaves the cursor reporting closed.
        checkNotClosed();
        // Captures the current stack trace so misuse after closing can log where the close came
        // from.
        mClosedFrom = new Exception("Closed from here.");
        mCursor.close();
    }

    @Override
    public boolean isClosed() {
        // Not guarded by checkNotClosed, so it can still be called after close; checkNotClosed
        // itself depends on it.
        return mCursor.isClosed();
    }

    @Override
    public boolean moveToPosition(int index) {
        checkNotClosed();
        return mCursor.moveToPosition(index);
    }

    @Override
    public boolean exists(Indices indice) {
        checkNotClosed();
        return mCursor.contains(indice);
    }

    @Override
    public Bundle getExtras() {
        checkNotClosed();
        return mCursor.getExtras();
    }

    @Override
    public Uri getUri() {
        checkNotClosed();
        return mCursor.getUri();
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();
        // Uses the count cached at construction, so a cursor with 0 rows is empty.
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
        // On an empty aggregator this passes -1 to the cursor.
        return moveToPosition(mSize - 1);
    }

    /**
     * Throws IllegalStateException once the cursor reports closed; the stored close trace is
     * logged only when the close went through this class.
     */
    protected void checkNotClosed() {
        if (isClosed()) {
            if (mClosedFrom != null) {
                Logger.e("The aggregator is already closed from here: ", mClosedFrom);
            }
            throw new IllegalStateException("The aggregator is closed.");
        }
    }
}
