package com.sonyericsson.album.aggregator;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;

/**
 * Wrapper for an array of cursors. Acts exactly as a normal cursor, but hides the fact that one
 * query has been executed multiple times with a SQL limit and appends the results in one cursor
 * fassade.
 *
 */
public class CursorArray implements TinyCursor {

    /**
     * Rows per cursor, used to map a global position to a cursor and a row: position p is row p %
     * mMaxSize of cursor p / mMaxSize. With mMaxSize 100, position 250 is row 50 of cursor 2. This
     * only holds if every cursor but the last has exactly mMaxSize rows.
     */
    private final int mMaxSize;
    private final Cursor[] mCursors;
    private final Uri mUri;
    private int mCurrentPos;

    private Exception mClosedFrom;
    private boolean mIsClosed = false;

    /**
     * Creates a new CursorArray.
     *
     * @param uri The URI the cursors were created from.
     * @param cursors The cursor array.
     * @param maxSize The size of the cursors, for location lookup.
     *
     * @throws NullPointException If cursors is null.
     * @throws IllegalArgumentException If cursors length is less than or equal to 1.
     * @throws IllegalArgumentException If maxSize is less than 1.
     */
    public CursorArray(Uri uri, Cursor[] cursors, int maxSize) {
        mUri = Preconditions.checkNotNull(uri);

        Preconditions.checkArgument(maxSize > 0, "Illegal limit size: " + maxSize);
        mMaxSize = maxSize;

        mCursors = Preconditions.checkNotNull(cursors);
        Preconditions.checkArgument(mCursors.length > 1,
                "Illegal length of cursor array: " + mCursors.length);

        // Starts before the first row, as a freshly queried Cursor does.
        mCurrentPos = -1;
        Logger.d("Created cursor array with " + cursors.length + " cursors, LIMIT " + maxSize);
    }

    @Override
    public void close() {
        // Closing twice throws IllegalStateException rather than being ignored.
        checkNotClosed();
        for (Cursor cursor : mCursors) {
            cursor.close();
        }
        // Keeps the stack trace of the first close so that later use can log where it happened.
        mClosedFrom = new Exception("Closed from here.");
        mIsClosed = true;
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    @Override
    public int getPosition() {
        checkNotClosed();
        return mCurrentPos;
    }

    @Override
    public int getColumnIndex(String columnName) {
        checkNotClosed();
        // Before the first row, column lookups go to the first cursor.
        if (mCurrentPos < 0) {
            return mCursors[0].getColumnIndex(columnName);
        }
        // Past the last cursor, the last cursor answers, so a column lookup works at any position
        // without throwing.
        if (mCursors.length <= mCurrentPos / mMaxSize) {
            return mCursors[mCursors.length - 1].getColumnIndex(columnName);
        } else {
            return getCursor().getColumnIndex(columnName);
        }
    }

    @Override
    public int getCount() {
        // Summed on every call rather than cached.
        checkNotClosed();
        int count = 0;
        for (Cursor cursor : mCursors) {
            count += cursor.getCount();
        }
        return count;
    }

    @Override
    public boolean isNull(int columnIndex) {
        checkNotClosed();
        return getCursor().isNull(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        checkNotClosed();
        return getCursor().getDouble(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        checkNotClosed();
        return getCursor().getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        checkNotClosed();
        return getCursor().getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        checkNotClosed();
        return getCursor().getLong(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        checkNotClosed();
        return getCursor().getString(columnIndex);
    }

    @Override
    public boolean moveToPosition(int position) {
        checkNotClosed();
        // The position is stored even when it is out of range. Later getters then throw
        // CursorIndexOutOfBoundsException from getCursor.
        mCurrentPos = position;
        // The range checks come before getCursor, so an invalid position returns false instead of
        // throwing.
        return position >= 0 && mCursors.length > mCurrentPos / mMaxSize
                && getCursor().moveToPosition(position % mMaxSize);
    }

    @Override
    public Bundle getExtras() {
        checkNotClosed();
        if (mCurrentPos < 0) {
            return mCursors[0].getExtras();
        }
        return getCursor().getExtras();
    }

    @Override
    public Uri getUri() {
        checkNotClosed();
        return mUri;
    }

    private Cursor getCursor() {
        if (mCurrentPos < 0 || mCursors.length <= mCurrentPos / mMaxSize) {
            throw new CursorIndexOutOfBoundsException("Position " + mCurrentPos + " is invalid.");
        }
        return mCursors[mCurrentPos / mMaxSize];
    }

    private void checkNotClosed() {
        if (mIsClosed) {
            if (mClosedFrom != null) {
                Logger.e("The cursor array is already closed from here: ", mClosedFrom);
            }
            throw new IllegalStateException("The cursor array is closed.");
        }
    }
}
