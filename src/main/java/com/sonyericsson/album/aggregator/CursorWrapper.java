package com.sonyericsson.album.aggregator;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Wraps one query result as a {@link TinyCursor}, the single-page counterpart of
 * {@link CursorArray}. It remembers the URI the cursor was queried from.
 */
public class CursorWrapper implements TinyCursor {

    private final Uri mUri;

    private final Cursor mCursor;

    /**
     * Creates a new CursorWrapper.
     *
     * @param uri The URI the cursor was created from, null for rows built in memory (a file that
     *            is not in the media store).
     * @param cursor The cursor to wrap.
     * @throws NullPointerException If cursor is null.
     */
    public CursorWrapper(Uri uri, Cursor cursor) {
        if (cursor == null) {
            throw new NullPointerException("uri: " + uri + ", cursor: " + cursor);
        }
        mUri = uri;
        mCursor = cursor;
    }

    @Override
    public int getCount() {
        checkNotClosed();
        return mCursor.getCount();
    }

    @Override
    public int getPosition() {
        checkNotClosed();
        return mCursor.getPosition();
    }

    @Override
    public boolean moveToPosition(int position) {
        checkNotClosed();
        return mCursor.moveToPosition(position);
    }

    @Override
    public int getColumnIndex(String columnName) {
        checkNotClosed();
        return mCursor.getColumnIndex(columnName);
    }

    @Override
    public int getInt(int columnIndex) {
        checkNotClosed();
        return mCursor.getInt(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        checkNotClosed();
        return mCursor.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        checkNotClosed();
        return mCursor.getDouble(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        checkNotClosed();
        return mCursor.getLong(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        checkNotClosed();
        return mCursor.getString(columnIndex);
    }

    @Override
    public boolean isNull(int index) {
        checkNotClosed();
        return mCursor.isNull(index);
    }

    @Override
    public Uri getUri() {
        checkNotClosed();
        return mUri;
    }

    @Override
    public Bundle getExtras() {
        checkNotClosed();
        return mCursor.getExtras();
    }

    @Override
    public boolean isClosed() {
        return mCursor.isClosed();
    }

    @Override
    public void close() {
        // Like CursorArray, closing twice is an error rather than being ignored.
        checkNotClosed();
        mCursor.close();
    }

    private void checkNotClosed() {
        if (mCursor.isClosed()) {
            throw new IllegalStateException("The cursor is closed.");
        }
    }
}
