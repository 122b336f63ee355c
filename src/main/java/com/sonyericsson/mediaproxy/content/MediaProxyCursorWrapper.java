package com.sonyericsson.mediaproxy.content;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.sonyericsson.mediaproxy.content.genie.GenieCursor;

import java.util.Arrays;

/**
 * Base CursorWrapper of the media proxy.
 * Several previously-existing methods in the Cursor interface return true when the Cursor is not
 * initialized or if the cursor is empty. Because of this it is hard to write really generic code
 * dealing with Cursors. To make this a little bit more simple we provide this base class which
 * implements several methods which we would really have wished that the default cursor did
 * behave.
 */
public abstract class MediaProxyCursorWrapper extends CursorWrapper {

    private final String[] mColumnNames;
    private final String mYomiColumnName;
    private final boolean mIsGenieCursor;

    /**
     * Constructor where we supply a projection which may be used even if there is not yet a cursor
     * set
     *
     * @param cursor - may be null
     * @param projection the column names
     * @param yomiColumn the name of the Yomi column, may be null
     */
    public MediaProxyCursorWrapper(Cursor cursor, String[] projection, String yomiColumn) {
        super(cursor);
        if (projection == null) {
            throw new IllegalArgumentException("Column names are not allowed to be null.");
        }
        // Copied so that later changes to the caller's array cannot alter the column mapping of
        // this cursor.
        mColumnNames = Arrays.copyOf(projection, projection.length);
        mYomiColumnName = yomiColumn;
        // A Genie cursor handles all column lookups by itself.
        mIsGenieCursor = (cursor instanceof GenieCursor);
    }

    /**
     * Get the column count.
     *
     * @return returns the number of columns in the projection.
     */
    @Override
    public int getColumnCount() {
        // For a non-Genie cursor the count comes from the projection. It is available even when no
        // cursor is wrapped yet.
        return mIsGenieCursor ? getWrappedCursor().getColumnCount() : mColumnNames.length;
    }

    /**
     * Return the column index for the column name
     *
     * @param columnName
     * @return The index
     */
    @Override
    public int getColumnIndex(String columnName) {
        if (mIsGenieCursor) {
            return getWrappedCursor().getColumnIndex(columnName);
        } else {
            // We need to handle the odd "replace" column names provided for Yomi.
            if (mYomiColumnName != null && mYomiColumnName.equals(columnName)) {
                // The Yomi column is resolved in the wrapped cursor instead of the projection. The
                // index returned is the wrapped cursor's own position for it.
                return getWrappedCursor().getColumnIndex(columnName);
            }
            // Linear, case-sensitive search that returns the first match. A name outside the
            // projection gives -1, and so does a null name.
            for (int i = 0; i < mColumnNames.length; i++) {
                if (mColumnNames[i].equals(columnName)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Return the column name for the column index
     *
     * @param columnIndex
     * @return The name or null
     */
    @Override
    public String getColumnName(int columnIndex) {
        if (mIsGenieCursor) {
            return getWrappedCursor().getColumnName(columnIndex);
        } else {
            // An index out of range gives null instead of throwing. For example, index 3 on a
            // 3-column projection gives null.
            return (columnIndex >= 0 && columnIndex < mColumnNames.length) ? mColumnNames[columnIndex] : null;
        }
    }

    /**
     * Return the names of the columns in the projection.
     */
    @Override
    public String[] getColumnNames() {
        // getWrappedCursor().getColumnNames() will return the names according to the genieDB.
        return mIsGenieCursor ? getWrappedCursor().getColumnNames() : Arrays.copyOf(mColumnNames,
                mColumnNames.length);
    }

    /**
     * Returns the column index of the column with the supplied name.
     *
     * @param columnName
     * @return the index of the column
     * @throws IllegalArgumentException if the column is not part of the projection
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        // Goes through getColumnIndex, so the Genie and Yomi lookups apply here too. Only -1 is
        // treated as unknown.
        final int index = getColumnIndex(columnName);
        if (index == -1) {
            throw new IllegalArgumentException("Unknown column name: " + columnName);
        }
        return index;
    }
}
