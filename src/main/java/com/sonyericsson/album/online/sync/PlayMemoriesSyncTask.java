/*
 * Runs one kind of PlayMemories synchronization, chosen by its SyncTaskType, on the service's
 * single worker thread and repeats it until it succeeds or gives up. run() dispatches on the type;
 * the server-backed kinds go through syncPlayMemoriesAgent, which cancels the previous composer
 * and composes with a new agent. When a pass fails and the network is down, the task sleeps with
 * doubling delays and reports itself cancelable only while sleeping, so the service's cancel(true)
 * interrupts a sleep and not a compose. Equality and hash use only the type, so the service's
 * queue treats two tasks of one type as duplicates.
 */
package com.sonyericsson.album.online.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.online.common.Timer;
import com.sonyericsson.album.online.common.TimerLoader;
import com.sonyericsson.album.online.playmemories.HighlightsTimer;
import com.sonyericsson.album.online.playmemories.MediaStoreHasher;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.metadata.syncer.MediaStoreSyncer;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.PlayMemoriesComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgent;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgentHelper;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.ComposerSkeleton;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.SuperComposer;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a task to be run on a background thread from {@link PlayMemoriesSyncService}.
 * It performs one kind of synchronization with the PlayMemories services, retrying
 * while the network is unavailable.
 */
public class PlayMemoriesSyncTask implements Runnable {

    /**
     * First delay, in milliseconds, of the no-network wait; it doubles after each sleep.
     */
    private static final int NO_NETWORK_START_TIME = 30000;
    /**
     * The wait gives up once the next delay would reach this: the sleeps are 30, 60, 120 and 240
     * s, after which the delay becomes 480 s and abort is set, about 7.5 minutes in all.
     */
    private static final int NO_NETWORK_END_TIME = 480000;
    /**
     * Set only around Thread.sleep in the no-network wait and read by the service through
     * isCancelable before it cancels the task's Future.
     */
    private final AtomicBoolean mIsCancelable = new AtomicBoolean(false);
    private final SyncTaskType mSyncType;
    private final Context mContext;
    private final boolean mIsForced;
    /**
     * Starts as a ComposerSkeleton so the first cancel() in syncPlayMemoriesAgent has an object to
     * call; replaced on every agent sync.
     */
    private Composable mPlayMemoriesComposer;
    /**
     * Bound to the main looper; used to post sync status changes.
     */
    private final Handler mHandler;
    private final TimerLoader mHighlightsTimerLoader;

    /**
     * Creates a new task that will, when run on a background thread, issue a
     * synchronization from PlayMemories services.
     * @param syncType the kind of synchronization to perform
     * @param context the context used to access content and preferences
     * @param isForced true to sync regardless of the automatic sync setting and last sync time
     */
    public PlayMemoriesSyncTask(SyncTaskType syncType, Context context, boolean isForced) {
        mSyncType = syncType;
        mContext = context;
        mPlayMemoriesComposer = new ComposerSkeleton();
        mIsForced = isForced;
        mHandler = new Handler(context.getMainLooper());
        mHighlightsTimerLoader = new HighlightsTimer(context);
    }

    /**
     * Creates a new task that will, when run on a background thread, issue a
     * non-forced synchronization from PlayMemories services.
     * @param syncType the kind of synchronization to perform
     * @param context the context used to access content and preferences
     */
    public PlayMemoriesSyncTask(SyncTaskType syncType, Context context) {
        this(syncType, context, false);
    }

    @Override
    public void run() {
        boolean isOk = false;
        boolean abort = false;
        // Cleared on entry so a task does not begin as cancelable.
        mIsCancelable.set(false);
        // Each pass runs the type's sync once. Success ends the loop; a failure either waits for
        // the network and retries, or aborts.
        while (!isOk && !abort) {
            switch (mSyncType) {
                case PLAYMEMORIES:
                    isOk = synchronizePlayMemories(mIsForced);
                    break;
                case LIBRARY:
                    isOk = synchronizeLibrary();
                    break;
                case HASH_VALUES:
                    PlayMemoriesState state = PlayMemoriesState.getState(mContext);
                    // Hashing is done only while signed in, but the task counts as done either
                    // way, so it never waits for the network.
                    if (state == PlayMemoriesState.SIGNED_IN) {
                        updateSyncedItemsWithLocalInfo();
                    }
                    isOk = true;
                    break;
                case DELETE_TRANSACTIONS:
                    isOk = synchronizePendingDeleteTransactions();
                    break;
                case ACCOUNT_USER:
                    // Uses its own composer instead of syncPlayMemoriesAgent, so
                    // mPlayMemoriesComposer is left untouched.
                    SyncAgent agent = SyncAgentHelper.newMyAccountUserAgent();
                    PlayMemoriesComposer composer = new PlayMemoriesComposer(mContext, agent, false);
                    Result result = composer.compose();
                    isOk = result.isOk();
                    break;
                case CLEAR_DATABASE:
                    // The provider's rows are deleted only while signed out; when signed in, the
                    // task still counts as done.
                    if (PlayMemoriesState.getState(mContext) == PlayMemoriesState.SIGNED_OUT) {
                        mContext.getContentResolver().delete(PlayMemoriesProvider.CONTENT_URI, null, null);
                    }
                    isOk = true;
                    break;
                default:
                    break;
            }
            if (!isOk) {
                NetworkHelper networkHelper = new NetworkHelper(mContext);
                try {
                    // A failure while connected is not a network problem, so the task aborts
                    // instead of retrying.
                    if (!networkHelper.isConnected()) {
                        // Wait for the network with a doubling delay; give up once the end time is reached
                        boolean networkListener = false;
                        long waitTime = NO_NETWORK_START_TIME;
                        while (!abort && !networkListener) {
                            // Cancelable only during the sleep: an interrupt from the service then
                            // lands in Thread.sleep and ends the task through the catch below.
                            mIsCancelable.set(true);
                            Thread.sleep(waitTime);
                            mIsCancelable.set(false);
                            networkListener = networkHelper.isConnected();
                            waitTime = waitTime * 2;
                            // A delay that has reached the end time stops the wait. This is set
                            // after the connectivity check, so after the fourth sleep the task
                            // aborts even if the network has come back.
                            if (waitTime >= NO_NETWORK_END_TIME) {
                                abort = true;
                            } else {
                                abort = false;
                            }
                        }
                    } else {
                        abort = true;
                        mIsCancelable.set(false);
                    }
                } catch (InterruptedException e) {
                    // Interrupted by the service's cancel, so the task gives up instead of
                    // retrying.
                    abort = true;
                    mIsCancelable.set(false);
                } finally {
                    // Clears the interrupt flag so the pool thread takes its next queued task
                    // without a pending interrupt.
                    Thread.interrupted();
                }
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object instanceof PlayMemoriesSyncTask) {
            PlayMemoriesSyncTask p = (PlayMemoriesSyncTask) object;
            // The forced flag is ignored, so a forced and a non-forced PLAYMEMORIES task are
            // equal; the service compares isForced separately.
            isEqual = mSyncType == p.mSyncType;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Matches equals, which uses only the type.
        return mSyncType.hashCode();
    }

    boolean isForced() {
        return mIsForced;
    }

    public boolean isCancelable() {
        return mIsCancelable.get();
    }

    public SyncTaskType getSyncType() {
        return mSyncType;
    }

    private boolean synchronizePlayMemories(boolean isForced) {
        boolean returnValue = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored stamp the default 0 makes delta the current time, so the first sync
        // always passes the period check.
        long lastSyncTimeStamp = prefs.getLong(PlayMemoriesSyncService.PLAYMEMORIES_SYNC_STAMP_KEY, 0L);
        // abs keeps a stamp in the future, for example after the clock was set back, measured by
        // its distance from now.
        long delta = Math.abs(System.currentTimeMillis() - lastSyncTimeStamp);
        // Runs when automatic sync is on and more than 1,200,000 ms (20 minutes) have passed, or
        // always when forced.
        if ((ContentResolver.getMasterSyncAutomatically() && delta > PlayMemoriesSyncService.PLAYMEMORIES_SYNC_PERIOD)
                || isForced) {
            notifySynching(true);
            try {
                long now = System.currentTimeMillis();
                Timer highlightsTimer = mHighlightsTimerLoader.createTimer();
                // The highlights timer chooses between the full master agent and the one without
                // recall.
                boolean shouldDownloadHighlights = highlightsTimer.hasPassed(now);

                SyncAgent agent;
                if (shouldDownloadHighlights) {
                    Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Started full download");
                    agent = SyncAgentHelper.newMasterAgent();
                } else {
                    Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Started full download without highlights");
                    agent = SyncAgentHelper.newMasterAgentNoRecall();
                }
                returnValue = syncPlayMemoriesAgent(agent).isOk();
                if (returnValue && shouldDownloadHighlights) {
                    // The highlights time is saved only after a successful sync that included
                    // highlights, so a failed one downloads highlights again next time.
                    mHighlightsTimerLoader.persistTime(now);
                }
                // Local hashes and the exists-locally flags are updated even when the sync failed.
                updateSyncedItemsWithLocalInfo();
            } catch (RuntimeException e) {
                Logger.e("Uncaught exception during PlayMemories sync!", e);
                // The exception is rethrown on the main thread so it surfaces as uncaught there;
                // returnValue stays false.
                throwExceptionOnMain(e);
            } finally {
                // remove busy indicator
                notifySynching(false);
            }
            // The stamp is written only on success and only if still signed in, so a sign-out
            // during the sync leaves the period unstarted.
            if (returnValue && PlayMemoriesState.getState(mContext) == PlayMemoriesState.SIGNED_IN) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PlayMemoriesSyncService.PLAYMEMORIES_SYNC_STAMP_KEY, System.currentTimeMillis());
                editor.commit();
            }
        } else {
            // A skipped sync counts as success so run() neither retries nor waits for the network.
            returnValue = true;
            Logger.i("PlayMemories sync is not started since automatic sync is disabled");
        }
        return returnValue;
    }

    private void throwExceptionOnMain(final RuntimeException e) {
        Handler handler = new Handler(mContext.getMainLooper());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where the rethrown exception is not caught by this
                // task.
                throw e;
            }
        };
        handler.post(run);
    }

    /**
     * Synchronizes Online with user's My Library.
     * @return true for success, false if anything went wrong.
     */
    private boolean synchronizeLibrary() {
        SyncAgent agent = SyncAgentHelper.newLibraryAgent();
        boolean isOk = syncPlayMemoriesAgent(agent).isOk();
        // Local info is updated only after a successful library sync.
        if (isOk) {
            updateSyncedItemsWithLocalInfo();
        }
        return isOk;
    }

    /**
     * Synchronizes pending delete transactions.
     * @return true for success, false if anything went wrong.
     */
    private boolean synchronizePendingDeleteTransactions() {
        // The agent is built from the sub-composers of the pending delete transactions composer.
        SyncAgent agent = SyncAgentHelper.newSyncAgent(SuperComposer.MY_PENDING_DELETE_TRANSACTIONS
                .getSubComposers());
        return syncPlayMemoriesAgent(agent).isOk();
    }

    private void notifySynching(final boolean ongoingSync) {
        // The status change is delivered on the main thread; the true and false posts keep their
        // order there.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                SyncStatus.INSTANCE.notifySyncStatus(PlayMemoriesProvider.AUTHORITY, ongoingSync);
            }
        });
    }

    private Result syncPlayMemoriesAgent(SyncAgent agent) {
        // The previous composer is cancelled before the field is replaced.
        mPlayMemoriesComposer.cancel();
        mPlayMemoriesComposer = new PlayMemoriesComposer(mContext.getApplicationContext(), agent, false);
        return mPlayMemoriesComposer.compose();
    }

    private void updateSyncedItemsWithLocalInfo() {
        ContentResolver resolver = mContext.getContentResolver();
        // Runs only when the media store offers file hashes, which the service probes in onCreate
        // through SomcMediaStoreWrapper.init.
        if (SomcMediaStoreWrapper.isFileHashAvailable()) {
            MediaStoreHasher.hashAllImagesAndVideos(resolver);
            MediaStoreSyncer.updateExistsLocally(resolver);
        }
    }
}
