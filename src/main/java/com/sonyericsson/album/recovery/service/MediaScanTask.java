/*
 * Rescans media files for recovery: executeSync walks each target root directory and its child
 * paths, hands every file to a synchronous scan and reports a running count to an optional
 * callback. The status methods return fixed values, listener registration does nothing and child
 * tasks are rejected. Cancellation works only through thread interruption of the calling thread.
 */
package com.sonyericsson.album.recovery.service;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.recovery.util.FileUtils;
import com.sonyericsson.album.recovery.util.RecoveryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media scan task.
 */
class MediaScanTask extends IRecoveryTask.Stub implements SyncExecutable {
    private static final String LOG_PREFIX = "MediaScanTask:";

    private final Context mContext;

    MediaScanTask(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public int getType() throws RemoteException {
        return 2;
    }

    @Override
    public int getEstimatedCount() throws RemoteException {
        return 0;
    }

    public long getEstimatedTime() throws RemoteException {
        return 0;
    }

    @Override
    public int getCurrentProgress() throws RemoteException {
        return 0;
    }

    @Override
    public void addListener(IRecoveryTaskListener listener) throws RemoteException {

    }

    @Override
    public void removeListener(IRecoveryTaskListener listener) throws RemoteException {

    }

    @Override
    public void addChildTask(IRecoveryTask task) throws RemoteException {
        // Child tasks are not supported, so callers must not try to nest work under this task.
        throw new UnsupportedOperationException();
    }

    @Override
    public Result executeSync(Callback callback) {
        // Each file of the mounted storages is handed to the media scanner, skipping the folders
        // that hold .nomedia, so files whose .nomedia was removed get their rows.
        int scanned = 0;
        try {
            for (String root : RecoveryUtils.getTargetRootDirectories(mContext)) {
                List<String> directories = new ArrayList<String>();
                // The root goes first so files directly inside it are scanned too, not only those
                // in its child paths.
                directories.add(root);
                directories.addAll(FileUtils.getChildPaths(new File(root), true));
                for (String directory : directories) {
                    String[] files = FileUtils.getChildFiles(new File(directory));
                    // A null listing skips that directory instead of failing the whole run.
                    for (int i = 0; files != null && i < files.length; i++) {
                        // Checked before each file, so a cancel takes effect between scans;
                        // interrupted() also clears the flag.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        FileUtils.scanFileSync(mContext, new File(directory, files[i]).getPath());
                        scanned++;
                        if (callback != null) {
                            // The count is cumulative across all roots, e.g. 3 files in the first
                            // root and 2 in the second report 1 through 5.
                            callback.onProgressUpdate(scanned);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Logger.d(LOG_PREFIX + "Execution is canceled.");
            // Files scanned before the interrupt stay scanned, but no count is returned.
            return Result.createFailure(3);
        }
        // Zero when there are no roots or no files.
        return Result.createSuccess(scanned);
    }

}
