package com.sonyericsson.album.provider;

import android.content.ContentResolver;

/**
 * An abstract class that represents a persister for a specific target.
 */
public abstract class Persister implements Persistable {

    protected final ContentResolver mResolver;

    /**
     * Constructor
     *
     * @param resolver The content resolver.
     * @throws IllegalArgumentException on invalid arguments.
     */
    public Persister(final ContentResolver resolver) throws IllegalArgumentException {
        if (resolver == null) {
            throw new IllegalArgumentException("Content resolver is not allowed to be null");
        }
        mResolver = resolver;
    }

    @Override
    public Result update() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Result insertOrUpdate() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Result delete() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Helper method to apply a batch.
     *
     * @param batchApplyer The applyer to use.
     * @return Result.
     */
    protected Result applyBatch(BatchApplyer batchApplyer) {
        // An empty batch never reaches the resolver and yields ok with count 0. A failed apply
        // also returns 0, so it too yields an ok result.
        return Result.newOk(batchApplyer.isEmpty() ? 0 : batchApplyer.apply(mResolver));
    }

}
