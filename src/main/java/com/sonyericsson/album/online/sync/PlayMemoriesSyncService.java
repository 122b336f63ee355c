package com.sonyericsson.album.online.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages the download of database content from the different endpoints
 * of the PlayMemories service. Sync tasks are run one at a time on a background thread.
 */
public class PlayMemoriesSyncService extends Service {

    /**
     * Synchronization key for storing last sync timestamp.
     */
    public static final String PLAYMEMORIES_SYNC_STAMP_KEY = "playmemories_sync_stamp";

    /**
     * Minimum age of the last successful sync before an unforced PLAYMEMORIES sync runs: 20 * 60 *
     * 1000 = 1,200,000 ms, i.e. 20 minutes.
     */
    static final long PLAYMEMORIES_SYNC_PERIOD = 20 * 60 * 1000;
    private ThreadPoolExecutor mPool;
    private Future<?> mCurrentTask;
    private PlayMemoriesSyncTask mCurrentRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // A sync can start in a fresh process (sign-in, settings): marking the synced items that
        // exist locally needs the media store columns probed first.
        SomcMediaStoreWrapper.init(getApplicationContext());
        // One core and one maximum thread with an unbounded queue, so tasks run strictly one at a
        // time in the order they were queued.
        mPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new SyncThreadFactory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run after shutdown, but no new tasks are accepted.
        mPool.shutdown();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stop the service when the user removes the app's task.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent queues nothing and asks the system not to restart the service.
        int ret = Service.START_NOT_STICKY;
        if (intent != null) {
            PlayMemoriesSyncTask task = convertIntentToTask(intent);
            queueTaskIfNotInQueue(task);
            ret = super.onStartCommand(intent, flags, startId);
        }
        return ret;
    }

    /**
     * Maps an intent action to a task. Any other action returns null, which the caller ignores.
     */
    private PlayMemoriesSyncTask convertIntentToTask(Intent intent) {
        PlayMemoriesSyncTask task = null;
        String action = intent.getAction();
        if ("com.sonyericsson.album.online.sync.SYNCHRONIZE_PLAYMEMORIES".equals(action)) {
            boolean isForced = intent.getBooleanExtra("force_online_sync", false);
            if (isForced) {
                // A forced sync first cancels an earlier PLAYMEMORIES task, but only while that
                // task is sleeping as it waits for the network.
                cancelPausedTask();
            }
            task = new PlayMemoriesSyncTask(SyncTaskType.PLAYMEMORIES, getApplicationContext(), isForced);
        } else if ("com.sonyericsson.album.online.sync.SYNCHRONIZE_LIBRARY".equals(action)) {
            task = new PlayMemoriesSyncTask(SyncTaskType.LIBRARY, getApplicationContext());
        } else if ("com.sonyericsson.album.online.sync.SYNCHRONIZE_HASH_VALUES".equals(action)) {
            task = new PlayMemoriesSyncTask(SyncTaskType.HASH_VALUES, getApplicationContext());
        } else if ("com.sonyericsson.album.online.sync.SYNCHRONIZE_PENDING_TRANSACTIONS".equals(action)) {
            task = new PlayMemoriesSyncTask(SyncTaskType.DELETE_TRANSACTIONS, getApplicationContext());
        } else if ("com.sonyericsson.album.online.sync.SYNCHRONIZE_ACCOUNT_USER".equals(action)) {
            task = new PlayMemoriesSyncTask(SyncTaskType.ACCOUNT_USER, getApplicationContext());
        } else if ("com.sonyericsson.album.online.sync.CLEAR_DATABASE".equals(action)) {
            task = new PlayMemoriesSyncTask(SyncTaskType.CLEAR_DATABASE, getApplicationContext());
        }
        return task;
    }

    /**
     * Skips a task whose type is already waiting in the queue, unless it is a forced sync and the
     * waiting one is not. A running task is no longer in the
     * queue, so the same type can be queued behind it. The single ShutdownTask is moved behind the
     * new task, so the service stops only after the last queued task.
     */
    private void queueTaskIfNotInQueue(PlayMemoriesSyncTask syncTask) {
        if (syncTask != null) {
            ShutdownTask shutdownTask = new ShutdownTask();
            if (!mPool.getQueue().contains(syncTask)
                    && !(mCurrentTask != null && mPool.getQueue().contains(mCurrentTask)
                    && syncTask.equals(mCurrentRunnable)
                    && (mCurrentRunnable.isForced() || !syncTask.isForced()))) {
                if (mPool.getQueue().contains(shutdownTask)) {
                    mPool.remove(shutdownTask);
                }
                if (SyncTaskType.PLAYMEMORIES == syncTask.getSyncType()) {
                    // Keeps the Future so that cancelPausedTask can interrupt this task.
                    mCurrentTask = mPool.submit(syncTask);
                    mCurrentRunnable = syncTask;
                } else {
                    mPool.execute(syncTask);
                }
                mPool.execute(shutdownTask);
            }
        }
    }

    private void cancelPausedTask() {
        // isCancelable is true only during the task's network wait, so cancel(true) interrupts
        // that sleep and never a sync step.
        if (mCurrentTask != null && mCurrentRunnable.isCancelable()) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
            mCurrentRunnable = null;
        }
    }

    /**
     * Stops the service once it reaches the head of the queue. All instances are equal and share
     * one fixed hash, so contains and remove find any queued instance.
     */
    private class ShutdownTask implements Runnable {
        private static final int HASH_CODE = 42;

        @Override
        public void run() {
            stopSelf();
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof ShutdownTask;
        }

        @Override
        public int hashCode() {
            return HASH_CODE;
        }
    }

    private static class SyncThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named "PlayMemoriesSyncService:1", ":2" and so on, and run at minimum
            // priority.
            Thread t = new Thread(r, PlayMemoriesSyncService.class.getSimpleName() + ":" + threadNumber
                    .getAndIncrement());
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }
}
