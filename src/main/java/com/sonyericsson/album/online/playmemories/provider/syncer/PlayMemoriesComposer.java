package com.sonyericsson.album.online.playmemories.provider.syncer;

import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.GroupComposer;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.ThreadUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is responsible for controlling and executing GroupComposers,
 * either on a multi-threaded executor or on the current thread.
 */
public class PlayMemoriesComposer implements Composable {

    private final GroupComposer[] mGroupComposers;
    private final ExecutorService mExecutorService;
    private final boolean mRunOnExecutor;
    private volatile boolean mIsCancelled;

    /**
     * Creates a new PlayMemoriesComposer.
     * @param context a Context.
     * @param agent the SyncAgent to use with this composer.
     */
    public PlayMemoriesComposer(Context context, SyncAgent agent) {
        // Defaults to running the GroupComposers on the multi-threaded executor.
        this(context, agent, true);
    }

    /**
     * Creates a new PlayMemoriesComposer.
     * @param context a Context.
     * @param agent the SyncAgent to use with this composer.
     * @param runOnExecutor true to run on a multi-threaded executor,
     *        false to run on the current thread.
     */
    public PlayMemoriesComposer(
            Context context, SyncAgent agent, boolean runOnExecutor) {
        HttpStack httpStack = HttpStackFactory.newStack(context);
        mGroupComposers = GroupComposerConverter.getGroupComposers(
            context, agent, httpStack);
        // Gives each GroupComposer its own thread, so in executor mode all of them run at once.
        // Executors.newFixedThreadPool throws IllegalArgumentException for a size of zero, so an
        // empty composer array makes this constructor throw.
        mExecutorService =
            Executors.newFixedThreadPool(mGroupComposers.length);
        mRunOnExecutor = runOnExecutor;
    }

    /**
     * Runs the sync with all GroupComposers.
     * @return a Result of the load operations.
     */
    @Override
    public Result compose() {
        Logger.d(LogCat.PLAY_MEMORIES_SYNC,
                "======================================");
        long t = Logger.getUptimeMillis();

        Result result;
        if (mRunOnExecutor) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, ":: Starting PlayMemories sync on multi-threaded executor");
            result = executeOnExecutor();
        } else {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, ":: Starting PlayMemories sync on current thread");
            result = executeOnCurrentThread();
        }

        Logger.d(LogCat.PLAY_MEMORIES_SYNC,
                ":: Finished PlayMemories sync [" + result + "]", t);
        Logger.d(LogCat.PLAY_MEMORIES_SYNC,
                "======================================");
        return result;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void cancel() {
        for (GroupComposer gc : mGroupComposers) {
            gc.cancel();
        }
        // Each GroupComposer is cancelled before this flag is set. isCancelled() can still return
        // false while the composers are being cancelled.
        mIsCancelled = true;
    }

    protected GroupComposer[] getGroupComposers() {
        return mGroupComposers;
    }

    private Result executeOnCurrentThread() {
        // This mode blocks the calling thread, so it must not run on the main thread.
        ThreadUtil.throwsIfRunningOnMainThread();

        Result result = Result.newOk();
        for (GroupComposer groupComposer : mGroupComposers) {
            try {
                // Results are appended in composer order. The first RuntimeException is logged and
                // rethrown, so the remaining composers do not run.
                result.append(groupComposer.compose());
            } catch (RuntimeException e) {
                Logger.e("Got exception during sync", e);
                throw e;
            }
        }

        return result;
    }

    private Result executeOnExecutor() {
        // Counts one per composer. countDown() is in a finally block, so await() returns even when
        // a composer throws.
        final CountDownLatch latch = new CountDownLatch(mGroupComposers.length);
        final Result composed = Result.newOk();
        for (final GroupComposer groupComposer : mGroupComposers) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each composer's Result is appended as it finishes; a throw counts as failed.
                        Result groupResult = groupComposer.compose();
                        synchronized (composed) {
                            composed.append(groupResult);
                        }
                    } catch (RuntimeException e) {
                        Logger.e("Got exception during sync", e);
                        synchronized (composed) {
                            composed.setOk(false);
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        Result result = composed;
        try {
            // Blocks until every composer has finished or thrown.
            latch.await();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            // Not waited for: the running composers are cancelled and no success is reported.
            cancel();
            result = Result.newCancelled();
        }
        // After shutdown the pool takes no new tasks, so only the first compose() on this path can
        // submit work.
        mExecutorService.shutdown();

        return result;
    }
}
