package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is meant to hold a list of Composers, for synchronous execution.
 */
public class GroupComposer implements Composable {

    /**
     * Composers run in the order they were added.
     */
    private final List<BaseComposer> mComposers = new ArrayList<BaseComposer>();

    /**
     * volatile makes a cancel from another thread visible to isCancelled().
     */
    private volatile boolean mIsCancelled;

    @Override
    public void cancel() {
        // compose() does not read mIsCancelled. Later composers stop only through their own
        // cancelled state.
        for (BaseComposer composer : mComposers) {
            composer.cancel();
        }
        mIsCancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public Result compose() {
        Result result = Result.newOk();
        for (BaseComposer composer : mComposers) {
            result.append(syncComposer(composer));
            // The break is tested after the flagged composer has run. It still executes; only the
            // composers after it are skipped.
            if (!result.isOk() && composer.hasFlag(ComposerFlag.BREAK_ON_FAILURE)) {
                break;
            }
        }
        return result;
    }

    /**
     * Add a composer to be synced.
     *
     * @param composer the composer. Must not be null.
     */
    public void addComposer(BaseComposer composer) {
        mComposers.add(composer);
    }

    /**
     * Returns if this GroupComposer has any Composers associated.
     *
     * @return true if this Group holds no composers.
     */
    public boolean isEmpty() {
        return mComposers.isEmpty();
    }

    /**
     * Get the composers that are held in group.
     *
     * @return get the group of composers. Will never be null, but can be empty.
     */
    public BaseComposer[] getComposers() {
        // Returns a copy, so callers cannot change the group through the array.
        return mComposers.toArray(new BaseComposer[mComposers.size()]);
    }

    private Result syncComposer(BaseComposer composer) {
        long start = Logger.getUptimeMillis();
        Logger.d(LogCat.PLAY_MEMORIES_SYNC, ":: Starting " + composer);
        Result result = composer.compose();
        Logger.d(LogCat.PLAY_MEMORIES_SYNC, ":: Finished " + composer + " [" + result + ", " + result.getCount() + "]",
                start);
        return result;
    }

}
