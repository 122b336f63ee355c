package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import com.sonyericsson.album.provider.Result;

/**
 * A composer that does nothing and always succeeds.
 */
public class ComposerSkeleton extends BaseComposer {

    /**
     * Creates a new composer skeleton.
     */
    public ComposerSkeleton() {
        // Null context and creator are passed because this composer never uses either.
        super(null, null);
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Result compose() {
        return Result.newOk();
    }
}
