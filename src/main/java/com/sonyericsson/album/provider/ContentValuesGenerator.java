package com.sonyericsson.album.provider;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * ContentValuesGenerator
 */
public class ContentValuesGenerator implements Mappable {

    private final ContentValues mContentValues;

    /**
     * Constructor
     */
    public ContentValuesGenerator() {
        mContentValues = new ContentValues();
    }

    /**
     * Constructor
     *
     * @param initialCapacity The initialCapacity.
     */
    public ContentValuesGenerator(final int initialCapacity) {
        mContentValues = new ContentValues(initialCapacity);
    }

    /**
     * Retrieved the wrapped ContentValues
     */
    @Override
    public ContentValues toContentValues() {
        return mContentValues;
    }

    /**
     * Add a string value if not null or empty.
     *
     * @param key The key.
     * @param value The string value.
     * @return The generator.
     */
    public ContentValuesGenerator putIfNotNull(final String key, final String value) {
        // Empty strings are skipped as well as null. Use putEmptyString to store "" explicitly.
        if (!TextUtils.isEmpty(value)) {
            mContentValues.put(key, value);
        }
        return this;
    }

    /**
     * Add a long value if not null.
     *
     * @param key The key.
     * @param value The long.
     * @return The generator.
     */
    public ContentValuesGenerator putIfNotNull(final String key, final Long value) {
        // A null boxed value leaves the key absent rather than writing SQL NULL, so an update
        // keeps the existing column value. A bare null literal matches several overloads and needs
        // a cast.
        if (value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    /**
     * Add a integer value if not null.
     *
     * @param key The key.
     * @param value The integer.
     * @return The generator.
     */
    public ContentValuesGenerator putIfNotNull(final String key, final Integer value) {
        if (value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    /**
     * Add a double value if not null.
     *
     * @param key The key.
     * @param value The double.
     * @return The generator.
     */
    public ContentValuesGenerator putIfNotNull(final String key, final Double value) {
        if (value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    /**
     * Add a boolean value if not null.
     *
     * @param key The key.
     * @param value The boolean.
     * @return The generator.
     */
    public ContentValuesGenerator putIfNotNull(final String key, final Boolean value) {
        if (value != null) {
            mContentValues.put(key, value);
        }
        return this;
    }

    /**
     * Add a empty string to a key.
     *
     * @param key The key.
     * @return The generator
     */
    public ContentValuesGenerator putEmptyString(final String key) {
        mContentValues.put(key, "");
        return this;
    }
}
