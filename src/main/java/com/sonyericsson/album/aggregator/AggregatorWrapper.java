/*
 * Decorates an Aggregator by forwarding every call to it after checkNotClosed. That check throws
 * IllegalStateException once the wrapped aggregator reports itself closed. The closed state lives
 * only in the wrapped aggregator and is read through isClosed, which is forwarded without a check.
 * close stores an Exception holding the current stack before closing the wrapped aggregator. A
 * later call on the closed wrapper then logs that stack, showing where the close happened, before
 * it throws. CachedAggregator builds on this by overriding close and calling super.close() only
 * once its reference count allows.
 */
package com.sonyericsson.album.aggregator;

import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.debug.Logger;

/**
 * This is a wrapper for the Aggregator interface that allows checking that the {@link Aggregator}
 * if closed or not before calling any of its methods.
 */
public class AggregatorWrapper implements Aggregator {
    /**
     * The wrapped {@link Aggregator}.
     */
    protected final Aggregator mAggregator;

    // used for keeping track of where this was closed
    private Exception mClosedFrom;

    /**
     * Create a new wrapper around the given {@link Aggregator}.
     *
     * @param aggregator the {@link Aggregator} to wrap.
     */
    public AggregatorWrapper(Aggregator aggregator) {
        // Every forwarding method dereferences this reference, including isClosed inside
        // checkNotClosed, so the wrapper needs a non-null aggregator.
        mAggregator = aggregator;
    }

    @Override
    public Uri getUri() {
        checkNotClosed();
        return mAggregator.getUri();
    }

    @Override
    public int getInt(Indices key) {
        checkNotClosed();
        return mAggregator.getInt(key);
    }

    @Override
    public int getInt(Indices key, int defaultValue) {
        checkNotClosed();
        return mAggregator.getInt(key, defaultValue);
    }

    @Override
    public int getIntOrThrow(Indices key) throws IllegalArgumentException {
        checkNotClosed();
        return mAggregator.getIntOrThrow(key);
    }

    @Override
    public boolean getIntBoolean(Indices key) {
        checkNotClosed();
        return mAggregator.getIntBoolean(key);
    }

    @Override
    public boolean getIntBoolean(Indices key, boolean defaultValue) {
        checkNotClosed();
        return mAggregator.getIntBoolean(key, defaultValue);
    }

    @Override
    public boolean getIntBooleanOrThrow(Indices key) throws IllegalArgumentException {
        checkNotClosed();
        return mAggregator.getIntBooleanOrThrow(key);
    }

    @Override
    public double getDouble(Indices key) {
        checkNotClosed();
        return mAggregator.getDouble(key);
    }

    @Override
    public double getDouble(Indices key, double defaultValue) {
        checkNotClosed();
        return mAggregator.getDouble(key, defaultValue);
    }

    @Override
    public double getDoubleOrThrow(Indices key) throws IllegalArgumentException {
        checkNotClosed();
        return mAggregator.getDoubleOrThrow(key);
    }

    @Override
    public float getFloat(Indices key) {
        checkNotClosed();
        return mAggregator.getFloat(key);
    }

    @Override
    public float getFloat(Indices key, float defaultValue) {
        checkNotClosed();
        return mAggregator.getFloat(key, defaultValue);
    }

    @Override
    public float getFloatOrThrow(Indices key) throws IllegalArgumentException {
        checkNotClosed();
        return mAggregator.getFloatOrThrow(key);
    }

    @Override
    public long getLong(Indices key) {
        checkNotClosed();
        return mAggregator.getLong(key);
    }

    @Override
    public long getLong(Indices key, long defaultValue) {
        checkNotClosed();
        return mAggregator.getLong(key, defaultValue);
    }

    @Override
    public long getLongOrThrow(Indices key) throws IllegalArgumentException {
        checkNotClosed();
        return mAggregator.getLongOrThrow(key);
    }

    @Override
    public String getString(Indices key) {
        checkNotClosed();
        return mAggregator.getString(key);
    }

    @Override
    public String getString(Indices key, String defaultValue) {
        checkNotClosed();
        return mAggregator.getString(key, defaultValue);
    }

    @Override
    public String getStringOrThrow(Indices key) throws IllegalArgumentException {
        checkNotClosed();
        return mAggregator.getStringOrThrow(key);
    }

    @Override
    public boolean exists(Indices key) {
        checkNotClosed();
        return mAggregator.exists(key);
    }

    @Override
    public int getSize() {
        checkNotClosed();
        return mAggregator.getSize();
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();
        return mAggregator.isEmpty();
    }

    @Override
    public void close() {
        // The check runs first, so a second close on an aggregator that reports itself closed
        // throws instead of closing the wrapped aggregator twice.
        checkNotClosed();
        // The Exception is never thrown. It only captures the stack of this close call so that
        // checkNotClosed can log it later.
        mClosedFrom = new Exception("Closed from here.");
        // Closing happens after the stack is stored. If the wrapped close throws, mClosedFrom is
        // still set, but the wrapper counts as closed only if mAggregator.isClosed() then returns
        // true.
        mAggregator.close();
    }

    @Override
    public boolean isClosed() {
        // Forwarded without checkNotClosed so that it stays callable after close. checkNotClosed
        // itself depends on it, and a check here would recurse.
        return mAggregator.isClosed();
    }

    @Override
    public Bundle getExtras() {
        checkNotClosed();
        return mAggregator.getExtras();
    }

    @Override
    public boolean moveToPosition(int position) {
        checkNotClosed();
        return mAggregator.moveToPosition(position);
    }

    @Override
    public boolean moveToFirst() {
        checkNotClosed();
        // The move is forwarded whole to the wrapped aggregator rather than routed through this
        // wrapper's moveToPosition, so a subclass overriding moveToPosition does not see it.
        return mAggregator.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        checkNotClosed();
        return mAggregator.moveToLast();
    }

    /**
     * Checks that this {@link Aggregator} is not closed before doing anything.
     * If it is closed an {@link IllegalStateException} will be thrown and an error message logged.
     */
    protected void checkNotClosed() {
        if (isClosed()) {
            // Closing the wrapped aggregator directly, without this wrapper's close, leaves
            // mClosedFrom null. The wrapper then throws without logging any origin.
            if (mClosedFrom != null) {
                Logger.e("The aggregator is already closed from here: ", mClosedFrom);
            }
            throw new IllegalStateException("The aggregator is closed.");
        }
    }

}
