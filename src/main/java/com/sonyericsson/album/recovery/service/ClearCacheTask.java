/*
 * Deletes the app's internal cache directory and each available external cache directory, one
 * progress step per directory. The directory list is fixed in the constructor, so
 * getEstimatedCount returns its size and executeSync works through it in that order; listener and
 * child-task methods throw UnsupportedOperationException.
 */
package com.sonyericsson.album.recovery.service;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clear cache task.
 */
class ClearCacheTask extends IRecoveryTask.Stub implements SyncExecutable {

    private static final String LOG_PREFIX = "ClearCacheTask:";

    /**
     * Internal cache first, then external ones; getExternalCacheDirs can hold null entries for
     * storage that is not available, and those are left out.
     */
    private final List<File> mCacheDirs = new ArrayList<>();

    ClearCacheTask(@NonNull Context context) {
        mCacheDirs.add(context.getCacheDir());
        File[] externalCacheDirs = context.getExternalCacheDirs();
        if (externalCacheDirs != null) {
            for (File dir : externalCacheDirs) {
                if (dir != null) {
                    mCacheDirs.add(dir);
                }
            }
        }
    }

    @Override
    public int getEstimatedCount() throws RemoteException {
        return mCacheDirs.size();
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
    public Result executeSync(SyncExecutable.Callback callback) {
        Result result = null;
        int progress = 0;
        for (File target : mCacheDirs) {
            // Checked before each directory, so a directory already started is finished;
            // interruption ends the run with failure code 3 and the progress so far is not
            // returned.
            if (Thread.interrupted()) {
                Logger.d(LOG_PREFIX + "Execution is canceled");
                result = Result.createFailure(3);
                break;
            }
            if (target.exists()) {
                // A failed delete is only logged: the directory still counts as progress and does
                // not make the run fail.
                if (!FileUtils.deleteDirectory(target)) {
                    Logger.w(LOG_PREFIX + "Failed delete directory");
                }
            }
            progress += 1;
            callback.onProgressUpdate(progress);
        }
        // Example: two directories and no interruption give success with count 2, after progress
        // updates 1 and 2.
        if (result == null) {
            result = Result.createSuccess(progress);
        }
        return result;
    }

    @Override
    public int getType() throws RemoteException {
        return 2;
    }
}
