/*
 * Deletes a list of files one at a time on the calling thread, reporting progress after each file
 * and stopping early if the thread is interrupted. It is exposed through the recovery task
 * interface, but it answers only the type, count and time queries; the listener, child-task and
 * progress-polling calls throw. Progress leaves the task only through the callback passed to
 * executeSync, and the run ends with a Success or Failed result.
 */
package com.sonyericsson.album.recovery.service;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.util.List;

class RemoveFilesTask extends IRecoveryTask.Stub implements SyncExecutable {
    private static final String LOG_PREFIX = "RemoveFilesTask:";
    private static final long ESTIMATED_TIME = 1000L;

    private List<File> mTargetFiles;

    RemoveFilesTask(@NonNull List<File> targetFiles) {
        mTargetFiles = targetFiles;
    }

    @Override
    public int getType() throws RemoteException {
        return 3;
    }

    @Override
    public int getEstimatedCount() throws RemoteException {
        // This estimate equals the number of target files, and it matches the final completed
        // count on a full run because every file is counted whether or not its delete succeeded.
        return mTargetFiles.size();
    }

    public long getEstimatedTime() throws RemoteException {
        // Returns the same fixed value regardless of how many files are targeted.
        return ESTIMATED_TIME;
    }

    @Override
    public int getCurrentProgress() throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addListener(IRecoveryTaskListener listener) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListener(IRecoveryTaskListener listener) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addChildTask(IRecoveryTask task) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SyncExecutable.Result executeSync(SyncExecutable.Callback callback) {
        long startTime = SystemClock.uptimeMillis();
        int completedCount = 0;

        for (File file : mTargetFiles) {
            // Checking at the top of each iteration means cancellation takes effect between files,
            // and files deleted so far stay deleted; Thread.interrupted also clears the thread's
            // interrupt flag.
            if (Thread.interrupted()) {
                Logger.d(LOG_PREFIX + "Execution is canceled");
                // 2: execution was canceled
                return new RecoveryTaskResult.Failed(2);
            }

            // A failed delete is only logged and the loop carries on, so with three files of which
            // one cannot be deleted the result still reports 3 completed.
            if (!file.delete()) {
                Logger.d(LOG_PREFIX + "A file was not deleted: " + file.getName());
            }

            completedCount++;
            // With a null callback the files are still deleted, only progress goes unreported.
            if (callback != null) {
                callback.onProgressUpdate(completedCount);
            }
        }

        // Elapsed time uses uptimeMillis, which does not advance during deep sleep.
        return new RecoveryTaskResult.Success(completedCount, SystemClock.uptimeMillis() - startTime);
    }

    /**
     * Packs a completed count and completed time into a Bundle under two fixed string keys.
     */
    private Bundle createProgress(int completedCount, long completedTime) {
        Bundle progress = new Bundle();

        progress.putInt("progress_update_completed_count_key", completedCount);
        progress.putLong("progress_update_completed_time_key", completedTime);

        return progress;
    }
}
