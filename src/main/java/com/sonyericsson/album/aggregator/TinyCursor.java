package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;

/**
 * The TinyCursor wraps the basic functionality of Cursors. The interface is used internally by the
 * Aggregator classes where array indices are simpler to use and more effective than Indices enums.
 */
public interface TinyCursor {

    /**
     * Returns the number of rows in the cursor.
     * @return Returns the number of rows in the cursor.
     */
    int getCount();

    /**
     * Returns the current position of the cursor in the row set.
     * @return Returns the current position of the cursor in the row set.
     */
    int getPosition();

    /**
     * Move the cursor to an absolute position.
     * @param position the position to move to
     * @return true if the requested position is valid and false if not
     */
    boolean moveToPosition(int position);

    /**
     * Returns the column index of a column, or -1 if column does not exists.
     * @param columnName the name of the column
     * @return Returns the column index of a column, or -1 if column does not exists.
     */
    int getColumnIndex(String columnName);

    /**
     * The method returns the value of the requested column as an integer.
     * @param columnIndex the index of the column
     * @return the requested value as an integer.
     */
    int getInt(int columnIndex);

    /**
     * The method returns the value of the requested column as a float.
     * @param columnIndex the index of the column
     * @return the requested value as a float.
     */
    float getFloat(int columnIndex);

    /**
     * The method returns the value of the requested column as a double.
     * @param columnIndex the index of the column
     * @return the requested value as a double.
     */
    double getDouble(int columnIndex);

    /**
     * The method returns the value of the requested column as a long.
     * @param columnIndex the index of the column
     * @return the requested value as a long.
     */
    long getLong(int columnIndex);

    /**
     * The method returns the value of the requested column as a String.
     * @param columnIndex the index of the column
     * @return the requested value as a String.
     */
    String getString(int columnIndex);

    /**
     * Returns true if the column value is null.
     * @param index the index of the value to check
     * @return Returns whether the indicated column contains null
     */
    boolean isNull(int index);

    /**
     * Returns the full Uri of the current entry if possible.
     * @return the full Uri or null if not able to produce one.
     */
    Uri getUri();

    /**
     * Returns the extra information returned with {@link #getUri()}.
     * @return the extras as a bundle instance
     */
    Bundle getExtras();

    /**
     * returns true if the cursor is closed.
     * @return returns true if the cursor is closed else false.
     */
    boolean isClosed();

    /**
     * Closes the Cursor, releasing all of its resources and making it completely invalid. After the
     * closing the cursor no further operations are allowed.
     */
    void close();

}
