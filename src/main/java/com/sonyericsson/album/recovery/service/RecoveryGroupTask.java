/*
 * Runs a set of registered child tasks one after another as a single task and reports combined
 * progress. Children and listeners sit in RemoteCallbackLists with an increasing int cookie, and
 * each read takes a snapshot sorted by that cookie, so children run and listeners are notified in
 * registration order. executeSync runs each child's executeSync with a callback that offsets the
 * child's count by the totals of earlier children, stores the sum in mCurrentProgress and forwards
 * it to listeners and to the caller's callback. The first failing child stops the run and its
 * result is returned.
 */
package com.sonyericsson.album.recovery.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.Logger;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Grouping tasks.
 */
class RecoveryGroupTask extends IRecoveryTask.Stub implements SyncExecutable {

    private static final String LOG_PREFIX = "RecoveryGroupTask";

    /**
     * Cookies from mTaskId record registration order; RemoteCallbackList drops an entry when its
     * hosting process dies.
     */
    private final RemoteCallbackList<IRecoveryTask> mTasks = new RemoteCallbackList<>();
    private final RemoteCallbackList<IRecoveryTaskListener> mListeners = new RemoteCallbackList<>();

    /**
     * Latest combined progress written from the child callback; getCurrentProgress reads it
     * without locking.
     */
    private int mCurrentProgress;
    private int mTaskId = 0;
    private int mListenerId = 0;

    @Override
    public int getEstimatedCount() throws RemoteException {
        int ret = 0;
        // Sums the child estimates; each call may cross a binder, and a RemoteException from any
        // child propagates to the caller.
        for (IRecoveryTask task : getCopiedSortedRemoteItems(mTasks)) {
            ret += task.getEstimatedCount();
        }
        return ret;
    }

    @Override
    public int getCurrentProgress() throws RemoteException {
        return mCurrentProgress;
    }

    @Override
    public void addListener(IRecoveryTaskListener listener) throws RemoteException {
        synchronized (mListeners) {
            // The cookie must be an Integer because getCopiedSortedRemoteItems casts it to sort
            // by.
            mListeners.register(listener, mListenerId);
            mListenerId += 1;
        }
    }

    @Override
    public void removeListener(IRecoveryTaskListener listener) throws RemoteException {
        mListeners.unregister(listener);
    }

    @Override
    public void addChildTask(IRecoveryTask task) throws RemoteException {
        synchronized (mTasks) {
            mTasks.register(task, mTaskId);
            mTaskId += 1;
        }
    }

    @Override
    public Result executeSync(final SyncExecutable.Callback callback) {
        Result ret;
        int progress = 0;
        try {
            for (IRecoveryTask task : getCopiedSortedRemoteItems(mTasks)) {
                // Only children that implement SyncExecutable in this process can run; any other
                // child ends the run with failure code 2 without notifying listeners.
                if (task instanceof SyncExecutable) {
                    // Copied into a final local because the anonymous callback must capture the
                    // total as it stood before this child started.
                    final int prevProgress = progress;
                    Result result = ((SyncExecutable) task).executeSync(new SyncExecutable.Callback() {
                        @Override
                        public void onProgressUpdate(int count) {
                            // sum each task's count and forward up.
                            try {
                                // Example: if earlier children completed 50, a child reporting 3
                                // becomes overall progress 53.
                                mCurrentProgress = prevProgress + count;
                                dispatchProgressUpdate(mCurrentProgress);
                            } catch (RemoteException e) {
                                Logger.w(LOG_PREFIX + "#onProgressUpdate", e);
                            }
                            if (callback != null) {
                                callback.onProgressUpdate(mCurrentProgress);
                            }
                        }
                    });
                    // Any code other than 1 counts as failure: listeners get onFailed with that
                    // code and later children do not run.
                    if (result.getResultCode() != 1) {
                        // abort on detect fail
                        dispatchFailed(result.getResultCode());
                        ret = result;
                        return ret;
                    }
                    // The child's completed count, not its last reported progress, sets the offset
                    // for the next child.
                    progress += result.getCompletedCount();
                } else {
                    Logger.w(LOG_PREFIX + "#executeSync the task does not implement SyncExecutable");
                    ret = Result.createFailure(2);
                    return ret;
                }
            }
            dispatchCompleted();
            ret = Result.createSuccess(progress);
        } catch (RemoteException e) {
            // A RemoteException from a completed or failed dispatch ends the run with failure code
            // 2, replacing even a child's own failure result.
            Logger.w(LOG_PREFIX + "#executeSync", e);
            ret = Result.createFailure(2);
        }
        return ret;
    }

    private void dispatchCompleted() throws RemoteException {
        for (IRecoveryTaskListener listener : getCopiedSortedRemoteItems(mListeners)) {
            listener.onCompleted();
        }
    }

    private void dispatchFailed(int code) throws RemoteException {
        for (IRecoveryTaskListener listener : getCopiedSortedRemoteItems(mListeners)) {
            listener.onFailed(code);
        }
    }

    private void dispatchProgressUpdate(int progress) throws RemoteException {
        for (IRecoveryTaskListener listener : getCopiedSortedRemoteItems(mListeners)) {
            listener.onProgressUpdate(progress);
        }
    }

    // Use TreeMap has own order.
    private synchronized <T extends IInterface> Collection<T> getCopiedSortedRemoteItems(
            @NonNull RemoteCallbackList<T> src) {
        // Keying a TreeMap by cookie sorts items into registration order, and the snapshot lets
        // callers make binder calls after finishBroadcast.
        Map<Integer, T> ret = new TreeMap<>();
        // beginBroadcast and finishBroadcast must be paired and cannot nest on one list; the
        // method is synchronized so two threads do not overlap broadcasts.
        int count = src.beginBroadcast();
        for (int index = 0; index < count; index += 1) {
            ret.put((Integer) src.getBroadcastCookie(index), src.getBroadcastItem(index));
        }
        src.finishBroadcast();
        return ret.values();
    }

    @Override
    public int getType() throws RemoteException {
        return 1;
    }
}
