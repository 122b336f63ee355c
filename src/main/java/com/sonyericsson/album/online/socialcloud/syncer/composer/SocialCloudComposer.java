/*
 * Runs a fixed list of composers in array order on a background thread and merges their results
 * into one. cancel() sets a volatile flag that is checked before each composer starts, and also
 * forwards the cancel to every child.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.ThreadUtil;

public class SocialCloudComposer implements Composable {
    private final Composable[] mComposers;
    /**
     * Volatile because cancel() may be called from a different thread than the one running
     * compose().
     */
    private volatile boolean mIsCancelled;

    public SocialCloudComposer(Composable... composers) {
        mComposers = composers;
        mIsCancelled = false;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        for (Composable composable : mComposers) {
            composable.cancel();
        }
    }

    @Override
    public Result compose() {
        // Composers do network and database work, so calling this from the main thread throws at
        // once.
        ThreadUtil.throwsIfRunningOnMainThread();

        Result result = Result.newOk();
        // Later composers still run after an earlier one returns a failed result; only an
        // exception or a cancel stops the loop.
        for (Composable composable : mComposers) {
            if (mIsCancelled) {
                break;
            }
            try {
                result.append(composable.compose());
            } catch (RuntimeException e) {
                Logger.e("Got exception during social cloud sync", e);
                // Rethrown after logging, so the caller sees the failure.
                throw e;
            }
        }
        return result;
    }
}
