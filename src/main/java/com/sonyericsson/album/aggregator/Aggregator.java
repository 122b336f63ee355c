package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;

/**
 * The Aggregator extends the default Cursor functionality to support aggregating different
 * data sources into one interface that works similar to a Cursor.
 */
public interface Aggregator extends AutoCloseable {

    /**
     * Get the URI of the wrapped {@link Aggregator}s.
     *
     * @return the URI of the Aggregator.
     */
    Uri getUri();

    /**
     * Get the int value of the column identified using the index.
     * <p/>
     * If the column value is not an int or is NULL, the default value of 0 is returned.
     *
     * @param key The index
     * @return the int value or 0
     */
    int getInt(Indices key);

    /**
     * Get the int value of the column identified using the index.
     * <p/>
     * If the column value is not an int or is NULL the provided default value is returned.
     *
     * @param key The index
     * @param defaultValue the value to return if no value exists
     * @return the int value or provided default value
     */
    int getInt(Indices key, int defaultValue);

    /**
     * Get the int value of the column identified using the index.
     * <p/>
     * If the column value is not an int or is NULL, an illegal argument exception is thrown.
     *
     * @param key The index
     * @return the int value
     * @throws IllegalArgumentException if there is no value for the column identified using the
     *         specified index.
     */
    int getIntOrThrow(Indices key) throws IllegalArgumentException;

    /**
     * Get the int value of the column identified using the index, and check if it is
     * greater than 0.
     * <p/>
     * If the column value is not an int or is NULL, the default value of false is returned.
     *
     * @param key The index
     * @return true if the int is larger than 0
     */
    boolean getIntBoolean(Indices key);

    /**
     * Get the int value of the column identified using the index, and check if it is
     * greater than 0.
     * <p/>
     * If the column value is not an int or is NULL the provided default value is returned.
     *
     * @param key The index
     * @param defaultValue the value to return if no value exists
     * @return true if the int is larger than 0 or provided default value
     */
    boolean getIntBoolean(Indices key, boolean defaultValue);

    /**
     * Get the int value of the column identified using the index, and check if it is
     * greater than 0.
     * <p/>
     * If the column value is not an int or NULL, an illegal argument exception is thrown.
     *
     * @param key The index
     * @return true if the int is larger than 0
     * @throws IllegalArgumentException if there is no value for the column identified using the
     *         specified index.
     */
    boolean getIntBooleanOrThrow(Indices key) throws IllegalArgumentException;

    /**
     * Get the long value of the column identified using the index.
     * <p/>
     * If the column value is not a long or is NULL, the default value of 0 is returned.
     *
     * @param key The index
     * @return the long value or 0
     */
    long getLong(Indices key);

    /**
     * Get the long value of the column identified using the index.
     * <p/>
     * If the column value is not a long or is NULL the provided default value is returned.
     *
     * @param key The index
     * @param defaultValue the value to return if no value exists
     * @return the long value or provided default value
     */
    long getLong(Indices key, long defaultValue);

    /**
     * Get the long value of the column identified using the index.
     * <p/>
     * If the column value is not a long or is NULL an illegal argument exception is thrown.
     *
     * @param key The index
     * @return the long value
     * @throws IllegalArgumentException if there is no value for the column identified using the
     *         specified index.
     */
    long getLongOrThrow(Indices key) throws IllegalArgumentException;

    /**
     * Get the double value of the column identified using the index.
     * <p/>
     * If the column value is not a double or is NULL, the default value of 0 is returned.
     *
     * @param key The index
     * @return the double value or 0
     */
    double getDouble(Indices key);

    /**
     * Get the double value of the column identified using the index.
     * <p/>
     * If the column value is not a double or is NULL the provided default value is returned.
     *
     * @param key The index
     * @param defaultValue the value to return if no value exists
     * @return the double value or provided default value
     */
    double getDouble(Indices key, double defaultValue);

    /**
     * Get the double value of the column identified using the index.
     * <p/>
     * If the column value is not a double or is NULL an illegal argument exception is thrown.
     *
     * @param key The index
     * @return the double value
     * @throws IllegalArgumentException if there is no value for the column identified using the
     *         specified index.
     */
    double getDoubleOrThrow(Indices key) throws IllegalArgumentException;

    /**
     * Get the float value of the column identified using the index.
     * <p/>
     * If the column value is not a float or is NULL, the default value of 0 is returned.
     *
     * @param key The index
     * @return the float value or 0
     */
    float getFloat(Indices key);

    /**
     * Get the float value of the column identified using the index.
     * <p/>
     * If the column value is not a float or is NULL the provided default value is returned.
     *
     * @param key The index
     * @param defaultValue the value to return if no value exists
     * @return the float value or provided default value
     */
    float getFloat(Indices key, float defaultValue);

    /**
     * Get the float value of the column identified using the index.
     * <p/>
     * If the column value is not a float or is NULL an illegal argument exception is thrown.
     *
     * @param key The index
     * @return the float value
     * @throws IllegalArgumentException if there is no value for the column
     *         identified using the specified index.
     */
    float getFloatOrThrow(Indices key) throws IllegalArgumentException;

    /**
     * Get the String value of the column identified using the index.
     * <p/>
     * If the column value is not a String or is NULL, the default value of ""is returned.
     *
     * @param key The index
     * @return the String value or ""
     */
    String getString(Indices key);

    /**
     * Get the String value of the column identified using the index.
     * <p/>
     * If the column value is not a String or is NULL the provided default value is returned.
     *
     * @param key The index
     * @param defaultValue the value to return if no value exists
     * @return the String value or provided default value
     */
    String getString(Indices key, String defaultValue);

    /**
     * Get the String value of the column identified using the index.
     * <p/>
     * If the column value is not a String or is NULL an illegal argument exception is thrown.
     *
     * @param key The index
     * @return the String value
     * @throws IllegalArgumentException if there is no value for the column identified using the
     *         specified index.
     */
    String getStringOrThrow(Indices key) throws IllegalArgumentException;

    /**
     * Checks whether a value exists for the column identified by the index.
     * <p/>
     * Use this to check for values that shall not have any default value.
     *
     * @param key The index
     * @return true if the value exists for this column
     */
    boolean exists(Indices key);

    /**
     * Gets the number of rows in the aggregated result.
     *
     * @return the number of rows in the cursor.
     */
    int getSize();

    /**
     * This method will check the size of the result.
     *
     * @return true if the result is empty, else false.
     */
    boolean isEmpty();

    /**
     * Closes all cursors in the aggregator (if any is used).
     */
    @Override
    void close();

    /**
     * Checks if this Aggregator is closed.
     *
     * @return true if the Aggregator is closed, false otherwise.
     */
    boolean isClosed();

    /**
     * Will return a bundle with extra information.
     *
     * @return the extras that contains additional information.
     */
    Bundle getExtras();

    /**
     * Move the cursor to an absolute position. The valid range of vales is
     * 0 <= position < count.
     *
     * @param position The target position.
     * @return true if the target position was valid and got set, otherwise
     * false.
     */
    boolean moveToPosition(int position);

    /**
     * Move the cursor to the first row in the cursor.
     *
     * @return true if the target position was valid and got set, otherwise false.
     */
    boolean moveToFirst();

    /**
     * Move the cursor to the last row in the cursor.
     *
     * @return true if the target position was valid and got set, otherwise false.
     */
    boolean moveToLast();
}
