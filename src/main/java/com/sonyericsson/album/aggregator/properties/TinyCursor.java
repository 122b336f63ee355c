package com.sonyericsson.album.aggregator.properties;

import android.net.Uri;
import android.os.Bundle;

/**
 * Interface for mimicking a Cursor / Result,
 * offering a subset of a cursor's functionality.
 */
public interface TinyCursor {

    /**
     * Closes the result.
     */
    void close();

    /**
     * Returns the index for the specified column name.
     *
     * @param name The name of the column to get the index for.
     * @return The index of the column.
     */
    int getColumnIndex(String name);

    /**
     * The number of rows in {@link TinyCursor} instance.
     * @return Number of rows contained in instance.
     */
    int getCount();

    /**
     * Returns the value of the requested column as a double.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a double.
     */
    double getDouble(int columnIndex);

    /**
     * The result {@link Bundle} if set.
     *
     * @return the extras for the result.
     */
    Bundle getExtras();

    /**
     * Returns the value of the requested column as a float.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a float.
     */
    float getFloat(int columnIndex);

    /**
     * Returns the value of the requested column as an int.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as an int.
     */
    int getInt(int columnIndex);

    /**
     * Returns the value of the requested column as a long.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a long.
     */
    long getLong(int columnIndex);

    /**
     * Returns the value of the requested column as a String.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a String.
     */
    String getString(int columnIndex);

    /**
     * Returns {@link Uri} for the result of this cursor.
     * 
     * @return {@link Uri} for the result.
     */
    Uri getUri();

    /**
     * Checks if the result has been closed.
     * 
     * @return true if result has been closed, false otherwise.
     */
    boolean isClosed();

    /**
     * Go to row position in interface.
     * @param position
     * @return whether the move succeeded
     */
    boolean moveToPosition(int position);
}
