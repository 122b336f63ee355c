/*
 * An Aggregator with no rows. Every getter answers with 0, false, an empty string, an empty Uri or
 * Bundle, or the caller's own default. Each OrThrow variant delegates to its plain getter, so it
 * never throws. Every move fails because moveToFirst and moveToLast both go through
 * moveToPosition, which always returns false. close does nothing and isClosed stays false, so
 * callers can read, move and close it any number of times without null checks.
 */
package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;

/**
 * This is a skeleton of the Aggregator that will be used if failure occurred during the creation of
 * a normal Aggregator.
 * <p/>
 * All methods are empty and return zero or empty-like values.
 */
public class AggregatorSkeleton implements Aggregator {

    /**
     * AggregatorFactory.newAggregator() creates one when no properties are given or the single
     * property is null, and newAggregatorOrSkeleton falls back to one when creation throws an
     * AggregatorException.
     */
    protected AggregatorSkeleton() {
        // Only to be instantiated from the AggregatorFactory or subclasses.
    }

    @Override
    public boolean exists(final Indices key) {
        return false;
    }

    @Override
    public boolean isClosed() {
        // Since this never turns true, an AggregatorWrapper around a skeleton never fails its
        // closed check. A wrapped skeleton can even be closed twice without an
        // IllegalStateException.
        return false;
    }

    @Override
    public Uri getUri() {
        return Uri.EMPTY;
    }

    @Override
    public int getInt(final Indices key) {
        return 0;
    }

    @Override
    public int getInt(final Indices key, final int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getIntOrThrow(final Indices key) {
        // Unlike the interface contract, a missing value here yields 0 instead of an
        // IllegalArgumentException; the other OrThrow methods below follow the same pattern.
        return getInt(key);
    }

    @Override
    public boolean getIntBoolean(final Indices key) {
        return false;
    }

    @Override
    public boolean getIntBoolean(final Indices key, final boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean getIntBooleanOrThrow(final Indices key) {
        return getIntBoolean(key);
    }

    @Override
    public long getLong(final Indices key) {
        return 0;
    }

    @Override
    public long getLong(final Indices key, final long defaultValue) {
        return defaultValue;
    }

    @Override
    public long getLongOrThrow(final Indices key) {
        return getLong(key);
    }

    @Override
    public double getDouble(final Indices key) {
        return 0;
    }

    @Override
    public double getDouble(final Indices key, final double defaultValue) {
        return defaultValue;
    }

    @Override
    public double getDoubleOrThrow(final Indices key) {
        return getDouble(key);
    }

    @Override
    public float getFloat(final Indices key) {
        return 0;
    }

    @Override
    public float getFloat(final Indices key, final float defaultValue) {
        return defaultValue;
    }

    @Override
    public float getFloatOrThrow(final Indices key) {
        return getFloat(key);
    }

    @Override
    public String getString(final Indices key) {
        return "";
    }

    @Override
    public String getString(final Indices key, final String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getStringOrThrow(final Indices key) {
        return getString(key);
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void close() {
        // Nothing to close.
    }

    @Override
    public Bundle getExtras() {
        return Bundle.EMPTY;
    }

    @Override
    public boolean moveToPosition(int position) {
        return false;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // getSize() is 0, so this asks for position -1, and moveToPosition returns false as it
        // does for any position.
        return moveToPosition(getSize() - 1);
    }
}
