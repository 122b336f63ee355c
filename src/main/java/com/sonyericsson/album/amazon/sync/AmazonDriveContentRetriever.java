package com.sonyericsson.album.amazon.sync;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.support.annotation.NonNull;

import com.amazon.clouddrive.model.Node;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.common.util.ContentProviderClientHolder;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A {@link AmazonDriveContentRetriever} used to retrieve media from Amazon Drive.
 *
 * It acts as a wrapper for handling multithreading, callbacks and synchronization of Amazon Drive
 * specific content syncing.
 */
public class AmazonDriveContentRetriever {

    private final Context mContext;
    private final Handler mHandler;
    private final List<Listener> mListeners;

    /**
     * Guards mListeners and mRunningTask. It is separate from this object's monitor, which the
     * sync methods hold for the whole sync, so listener callbacks and cancellation do not wait for
     * a running sync.
     */
    private final Object mExecutionMutex;
    private RetrieverTask mRunningTask;

    private final CloudMediaSyncer mCloudMediaSyncer;
    private final LocalMediaSyncer mLocalMediaSyncer;
    private final MediaStatusSyncer mMediaStatusSyncer;
    private final AmazonUploadBlackListSyncer mAmazonUploadBlackListSyncer;

    /**
     * Create an instance of AmazonDriveContentRetriever.
     *
     * @param context A non-null app {@link Context}.
     * @param handler A non-null {@link Handler} on which listeners are notified.
     */
    public AmazonDriveContentRetriever(@NonNull Context context, @NonNull Handler handler) {
        mContext = context;
        mHandler = handler;
        mListeners = new ArrayList<Listener>();
        mExecutionMutex = new Object();
        mCloudMediaSyncer = new CloudMediaSyncer(context);
        mLocalMediaSyncer = new LocalMediaSyncer(context);
        mMediaStatusSyncer = new MediaStatusSyncer(context);
        mAmazonUploadBlackListSyncer = new AmazonUploadBlackListSyncer();
    }

    /**
     * An interface which should be implemented by callback receivers.
     */
    public interface Listener {

        /**
         * Callback executed when a fetching startes to be executed.
         */
        void onStarted();

        /**
         * Callback executed to notify progress.
         *
         * @param progress Number of items completed.
         * @param total Number of items to be fetched.
         */
        void onProgress(int progress, int total);

        /**
         * Callback executed when the fetching is completed.
         */
        void onFinished();

        /**
         * Callback executed when a fetching was cancelled.
         */
        void onCanceled();

        /**
         * Callback executed when an error occurs.
         *
         * @param error {@link SyncError} to be notified.
         */
        void onError(SyncError error);
    }

    /**
     * The final notifications (canceled, error, finished) clear the listener list after calling
     * it. Each registered listener gets one final callback and must register again for the next
     * sync. Started and progress keep the list.
     */
    private void notifyCanceled() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread. Holding the mutex keeps the list from changing
                // while it is walked.
                synchronized (mExecutionMutex) {
                    for (Listener listener : mListeners) {
                        listener.onCanceled();
                    }
                    mListeners.clear();
                }
            }
        });
    }

    private void notifyError(final SyncError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mExecutionMutex) {
                    for (Listener listener : mListeners) {
                        listener.onError(error);
                    }
                    mListeners.clear();
                }
            }
        });
    }

    private void notifyFinished() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mExecutionMutex) {
                    for (Listener listener : mListeners) {
                        listener.onFinished();
                    }
                    mListeners.clear();
                }
            }
        });
    }

    private void notifyProgress(final int progress, final int total) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mExecutionMutex) {
                    for (Listener listener : mListeners) {
                        listener.onProgress(progress, total);
                    }
                }
            }
        });
    }

    private void notifyStarted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mExecutionMutex) {
                    for (Listener listener : mListeners) {
                        listener.onStarted();
                    }
                }
            }
        });
    }

    /**
     * Synchronized on this object, so it never overlaps addCloudMedia, addLocalMedia,
     * addMediaStatus or clearCloudMedia. A SyncException leads to notifyError, a cancel leads to
     * notifyCanceled, and otherwise notifyFinished is posted.
     */
    private synchronized void syncAllMediasImpl(boolean strictSync, @NonNull CancellationSignal cancellationSignal,
                                                boolean checkNetworkRestricted)
            throws SyncException, OperationCanceledException {
        Logger.d("#syncAllMediasImpl");
        notifyStarted();

        try (ContentProviderClientHolder clientHolder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {
            SyncException syncException = null;

            // A cloud failure is kept rather than thrown, so the local, blacklist and status syncs
            // still run.
            try {
                mCloudMediaSyncer.syncAllMedias(clientHolder.getClient(), cancellationSignal, checkNetworkRestricted);
            } catch (SyncException e) {
                Logger.d("Error retrieving cloud media.", e);
                syncException = e;
            }
            try {
                if (strictSync) {
                    mLocalMediaSyncer.syncAllMedias(clientHolder.getClient(), cancellationSignal);
                } else {
                    mLocalMediaSyncer.syncNewMedias(clientHolder.getClient(), cancellationSignal);
                }
            } catch (SyncException e) {
                Logger.d("Error retrieving local media.", e);
                // If both the cloud and the local sync fail, the local error replaces the cloud
                // one and is the one reported.
                syncException = e;
            }
            mAmazonUploadBlackListSyncer.syncAllMedias(clientHolder.getClient());
            mMediaStatusSyncer.syncAllMedias(clientHolder.getClient(), cancellationSignal);

            if (syncException != null) {
                notifyError(syncException.getError());
                throw syncException;
            }
            notifyFinished();
        } catch (OperationCanceledException e) {
            Logger.d("Operation canceled.", e);
            notifyCanceled();
            throw e;
        }
    }

    /**
     * Re-register cloudMedia into ContentProvider.
     *
     * @param node A {@link Node} object which storing media information.
     * @param cancellationSignal {@link CancellationSignal} instance to be used to cancel the
     *                           operation.
     * @throws SyncException If an error occurs while synchronizing.
     * @throws OperationCanceledException If the operation is cancelled.
     */
    public synchronized void addCloudMedia(@NonNull Node node, @NonNull CancellationSignal cancellationSignal)
            throws SyncException, OperationCanceledException {
        // Holds this object's monitor, so a single-node update waits for a running full sync to
        // finish.
        try (ContentProviderClientHolder clientHolder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {
            mCloudMediaSyncer.syncMedia(node, clientHolder.getClient(), cancellationSignal);
        }
    }

    /**
     * Re-register localMedia into ContentProvider.
     *
     * @param id Represent id of local media.
     * @param cancellationSignal {@link CancellationSignal} instance to be used to cancel the
     *                           operation.
     * @param forcePurge Passed on to the local media syncer.
     * @throws SyncException If an error occurs while synchronizing.
     * @throws OperationCanceledException If the operation is cancelled.
     */
    public synchronized void addLocalMedia(long id, @NonNull CancellationSignal cancellationSignal, boolean forcePurge)
            throws SyncException, OperationCanceledException {
        try (ContentProviderClientHolder clientHolder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {
            mLocalMediaSyncer.syncMedia(id, clientHolder.getClient(), cancellationSignal, forcePurge);
            mMediaStatusSyncer.syncMedia(id, clientHolder.getClient(), cancellationSignal);
        }
    }

    /**
     * Re-register node and media status.
     *
     * @param id Represent id of local media.
     * @param node A {@link Node} object which storing media information.
     * @param cancellationSignal {@link CancellationSignal} instance to be used to cancel the
     *                           operation.
     */
    public synchronized void addMediaStatus(long id, @NonNull Node node,
                                            @NonNull CancellationSignal cancellationSignal)
            throws SyncException, OperationCanceledException {
        try (ContentProviderClientHolder clientHolder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {
            mCloudMediaSyncer.syncMedia(node, clientHolder.getClient(), cancellationSignal);
            mMediaStatusSyncer.syncMedia(id, clientHolder.getClient(), cancellationSignal);
        }
    }

    /**
     * Cancels any running fetching of media.
     */
    public void cancelSyncAllMedias() {
        synchronized (mExecutionMutex) {
            if (mRunningTask != null && !mRunningTask.isFinished()) {
                mRunningTask.cancel();
            }
        }
    }

    /**
     * Clear cloud media data from content provider and re-sync media status.
     */
    public synchronized void clearCloudMedia() {
        try (ContentProviderClientHolder clientHolder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {
            mCloudMediaSyncer.clearAllMedia(clientHolder.getClient());
            // A new signal is used, so the status resync after clearing cannot be cancelled.
            mMediaStatusSyncer.syncAllMedias(clientHolder.getClient(), new CancellationSignal());
        }
    }

    /**
     * Synchronously fetch all {@link com.sonyericsson.album.MediaItem MediaItems} from Amazon
     * Drive and register/update the new values to ContentProvider.
     *
     * @param strictSync false invoke media synchronization only new media
     * @param cancellationSignal {@link CancellationSignal} instance to be used to cancel the
     *                           operation.
     * @throws SyncException If an error occurs while synchronizing.
     * @throws OperationCanceledException If the sync is {@link
     * #cancelSyncAllMedias() cancelled}.
     */
    public void syncAllMedias(boolean strictSync, @NonNull CancellationSignal cancellationSignal)
            throws SyncException, OperationCanceledException {
        // The mutex is held only to pick or start the task. Waiting happens after it is released,
        // so cancellation and listener callbacks are not blocked meanwhile.
        final RetrieverTask task;
        synchronized (mExecutionMutex) {
            // A task is started only if none is running. Otherwise the caller joins the running
            // task, its strictSync setting stays as it was, and this cancellationSignal is not
            // hooked up. This path always checks network restrictions.
            if (mRunningTask == null || mRunningTask.isFinished()) {
                Logger.d("#syncAllMedias: Execute task");
                mRunningTask = new RetrieverTask(this, strictSync, true);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                mRunningTask.execute(executor);
                // Shutdown lets the executor's thread end once the single submitted task
                // completes; it does not stop the task.
                executor.shutdown();
                // If the signal is already cancelled, the listener runs at once on this thread.
                // The listener then enters mExecutionMutex again, which Java allows for the
                // thread already holding it. It cancels only the task started here.
                final RetrieverTask startedTask = mRunningTask;
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        synchronized (mExecutionMutex) {
                            if (!startedTask.isFinished()) {
                                startedTask.cancel();
                            }
                        }
                    }
                });
            }
            task = mRunningTask;
        }
        // Wait for the task to finish.
        task.await();
    }

    /**
     * Asynchronously fetch all {@link com.sonyericsson.album.MediaItem MediaItems} from Amazon
     * Drive and register/update the new values to ContentProvider.
     *
     * @param strictSync false invoke media synchronization only new media
     * @param listener A {@link Listener} which will be notified when the sync
     *                 is finished or canceled.
     */
    public void syncAllMediasAsync(boolean strictSync, Listener listener) {
        syncAllMediasAsync(strictSync, true, listener);
    }

    /**
     * Asynchronously fetch all {@link com.sonyericsson.album.MediaItem MediaItems} from Amazon
     * Drive and register/update the new values to ContentProvider.
     *
     * @param strictSync false invoke media synchronization only new media
     * @param checkNetworkRestricted true to check whether the network is restricted
     * @param listener A {@link Listener} which will be notified when the sync
     *                 is finished or canceled.
     */
    public void syncAllMediasAsync(boolean strictSync, boolean checkNetworkRestricted, Listener listener) {
        synchronized (mExecutionMutex) {
            // A listener is added even when joining a running task, and that task's remaining
            // callbacks then notify it. With a null listener the call only joins or starts the
            // sync, and strictSync and checkNetworkRestricted are ignored if a task is already
            // running.
            if (listener != null) {
                mListeners.add(listener);
            }
            if (mRunningTask == null || mRunningTask.isFinished()) {
                Logger.d("#syncAllMediasAsync: Execute task");
                mRunningTask = new RetrieverTask(this, strictSync, checkNetworkRestricted);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                mRunningTask.execute(executor);
                executor.shutdown();
            }
        }
    }

    private static class RetrieverTask implements Callable<Void> {
        private final AmazonDriveContentRetriever mRetriever;
        private final boolean mStrictSync;
        private final boolean mCheckNetworkRestricted;
        private final CancellationSignal mSignal;
        private Future<?> mFuture;

        private RetrieverTask(AmazonDriveContentRetriever retriever,
                              boolean strictSync,
                              boolean checkNetworkRestricted) {
            mRetriever = retriever;
            mStrictSync = strictSync;
            mCheckNetworkRestricted = checkNetworkRestricted;
            mSignal = new CancellationSignal();
        }

        /**
         * Returns at once if the task was never submitted. A cancelled future makes get throw
         * right away, so this can return before the worker thread has stopped.
         */
        void await() throws SyncException, OperationCanceledException {
            try {
                if (mFuture != null) {
                    mFuture.get();
                }
            } catch (InterruptedException | CancellationException e) {
                throw new OperationCanceledException();
            } catch (ExecutionException e) {
                // A SyncException from the worker is rethrown with the same error, wrapping the
                // ExecutionException. Any other cause becomes an unchecked RuntimeException.
                if (e.getCause() instanceof SyncException) {
                    throw new SyncException(((SyncException)e.getCause()).getError(), e);
                } else if (e.getCause() instanceof OperationCanceledException) {
                    throw new OperationCanceledException();
                }
                throw new RuntimeException(e);
            }
        }

        /**
         * Runs on the executor thread. Exceptions reach await through the future.
         */
        @Override
        public Void call() throws SyncException, OperationCanceledException {
            mRetriever.syncAllMediasImpl(mStrictSync, mSignal, mCheckNetworkRestricted);
            return null;
        }

        /**
         * The signal is set first so the syncers see it at their next check; the worker thread is
         * then interrupted.
         */
        void cancel() {
            mSignal.cancel();
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }

        void execute(ExecutorService executor) {
            mFuture = executor.submit(this);
        }

        /**
         * A task with no future yet counts as unfinished.
         */
        boolean isFinished() {
            return mFuture != null && (mFuture.isDone() || mFuture.isCancelled());
        }
    }
}
