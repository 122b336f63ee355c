package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.util.Preconditions;

/**
 * A cursor with translation capabilities between "old" column indices and new values and columns.
 */
public class CursorStretch implements Ordered, IndexTranslator {

    /**
     * Read with getLong by getOrder, so it may be a computed value as well as a real column.
     */
    private final Indices mOrderingIndice;
    private final TinyCursor mCursor;
    private final IndexTranslator mIndexTranslator;
    private final ValueTranslator mValueTranslator;

    protected CursorStretch(TinyCursor cursor, IndexTranslator indexTranslator,
            ValueTranslator valueTranslator, Indices orderingIndice) {
        mCursor = Preconditions.checkNotNull(cursor);
        // Only the cursor is null-checked. Both translators are dereferenced on every lookup and
        // on close.
        mIndexTranslator = indexTranslator;
        mValueTranslator = valueTranslator;
        mOrderingIndice = orderingIndice;
    }

    @Override
    public int getColumnIndex(Indices indice) {
        // Comes only from the index translator. An indice served only by the value translator has
        // no column and reports -1.
        return mIndexTranslator.getColumnIndex(indice);
    }

    @Override
    public boolean contains(Indices indice) {
        // An indice counts as present if it is either a real column or a computed value.
        return mIndexTranslator.contains(indice) || mValueTranslator.contains(indice);
    }

    @Override
    public long getOrder() {
        // Sort key used by JointAggregator, which puts larger values first.
        return getLong(mOrderingIndice);
    }

    /**
     * Gets the number of rows in the cursor.
     *
     * @return the number of rows in the cursor
     *
     * @see android.database.Cursor#getCount()
     */
    public int getCount() {
        return mCursor.getCount();
    }

    /**
     * Moves the cursor to the given position.
     *
     * @param position the new cursor position
     * @return whether the requested move fully succeeded
     *
     * @see android.database.Cursor#moveToPosition(int)
     */
    public boolean moveToPosition(int position) {
        return mCursor.moveToPosition(position);
    }

    /**
     * Returns the String value for the given {@link Indices}, or the value of actual column from
     * the cursor if it can't be computed.
     *
     * @param indice the {@link Indices} value of interest
     * @return the String value
     */
    public String getString(Indices indice) {
        // A computed value takes priority over a real column mapped to the same indice.
        if (mValueTranslator.contains(indice)) {
            return mValueTranslator.getString(indice, mCursor);
        } else {
            // This is -1 when the indice has no column. Callers check contains first.
            int ix = mIndexTranslator.getColumnIndex(indice);
            return mCursor.getString(ix);
        }
    }

    /**
     * Returns the int value for the given {@link Indices}, or the value of actual column from
     * the cursor if it can't be computed.
     *
     * @param indice the {@link Indices} value of interest
     * @return the int value
     */
    public int getInt(Indices indice) {
        if (mValueTranslator.contains(indice)) {
            return mValueTranslator.getInt(indice, mCursor);
        } else {
            int ix = mIndexTranslator.getColumnIndex(indice);
            return mCursor.getInt(ix);
        }
    }

    /**
     * Returns the long value for the given {@link Indices}, or the value of actual column from
     * the cursor if it can't be computed.
     *
     * @param indice the {@link Indices} value of interest
     * @return the long value
     */
    public long getLong(Indices indice) {
        if (mValueTranslator.contains(indice)) {
            return mValueTranslator.getLong(indice, mCursor);
        } else {
            int ix = mIndexTranslator.getColumnIndex(indice);
            return mCursor.getLong(ix);
        }
    }

    /**
     * Returns the float value for the given {@link Indices}, or the value of actual column from
     * the cursor if it can't be computed.
     *
     * @param indice the {@link Indices} value of interest
     * @return the float value
     */
    public float getFloat(Indices indice) {
        if (mValueTranslator.contains(indice)) {
            return mValueTranslator.getFloat(indice, mCursor);
        } else {
            int ix = mIndexTranslator.getColumnIndex(indice);
            return mCursor.getFloat(ix);
        }
    }

    /**
     * Returns the double value for the given {@link Indices}, or the value of actual column from
     * the cursor if it can't be computed.
     *
     * @param indice the {@link Indices} value of interest
     * @return the double value
     */
    public double getDouble(Indices indice) {
        if (mValueTranslator.contains(indice)) {
            return mValueTranslator.getDouble(indice, mCursor);
        } else {
            int ix = mIndexTranslator.getColumnIndex(indice);
            return mCursor.getDouble(ix);
        }
    }

    /**
     * Closes the TinyCursor.
     *
     * @see android.database.Cursor#close()
     */
    public void close() {
        // The cursor is closed before the value translator is cleared. If close throws, clear is
        // skipped.
        mCursor.close();
        mValueTranslator.clear();
    }

    /**
     * Returns whether the TinyCursor is closed.
     *
     * @return whether the TinyCursor is closed
     *
     * @see android.database.Cursor#isClosed()
     */
    public boolean isClosed() {
        return mCursor.isClosed();
    }

    /**
     * Returns a {@link Bundle} object for the TinyCursor.
     *
     * @return the {@link Bundle} object for the TinyCursor
     *
     * @see android.database.Cursor#getExtras()
     */
    public Bundle getExtras() {
        return mCursor.getExtras();
    }

    /**
     * Returns the URI.
     *
     * @return the URI
     *
     * @see com.sonyericsson.album.aggregator.TinyCursor#getUri()
     */
    public Uri getUri() {
        return mCursor.getUri();
    }
}
