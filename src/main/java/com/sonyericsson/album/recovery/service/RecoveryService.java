package com.sonyericsson.album.recovery.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that creates and runs the recovery tasks: clearing the caches, removing .nomedia
 * files, cleaning the media database of rows whose files are gone and scanning media. One task
 * (normally a group of these) runs at a time, on a worker thread of the service.
 */
public class RecoveryService extends Service {

    private static final String LOG_PREFIX = "RecoveryService:";

    /** Key of the file paths in the parameters of a remove-files task (type 3). */
    private static final String PARAMETERS_KEY = "parameters";

    /** Key of the files (an ArrayList of File) that RecoveryActivity sends for a task of type 3. */
    private static final String REMOVE_FILES_TARGET_KEY = "remove_files_target_key";

    private final Object mLock = new Object();

    private IRecoveryTask mCurrentTask;

    private Thread mWorker;

    private final IRecoveryService.Stub mBinder = new IRecoveryService.Stub() {

        @Override
        public boolean submitTask(IRecoveryTask task) {
            return RecoveryService.this.submitTask(task);
        }

        @Override
        public boolean cancelTask() {
            synchronized (mLock) {
                if (mWorker == null) {
                    return false;
                }
                mWorker.interrupt();
                return true;
            }
        }

        @Override
        public IRecoveryTask createTask(int what, Bundle args) {
            return RecoveryService.this.createTask(what, args);
        }

        @Override
        public IRecoveryTask getCurrentTask() {
            synchronized (mLock) {
                return mCurrentTask;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started only to stay alive while the client is away; the work comes through binder
        // calls.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (mLock) {
            if (mWorker != null) {
                mWorker.interrupt();
            }
        }
        super.onDestroy();
    }

    private IRecoveryTask createTask(int what, Bundle args) {
        switch (what) {
            case 1:
                return new RecoveryGroupTask();
            case 2:
                return new ClearCacheTask(this);
            case 3: {
                List<File> files = new ArrayList<File>();
                ArrayList<String> paths = args != null
                        ? args.getStringArrayList(PARAMETERS_KEY) : null;
                if (paths != null) {
                    for (String path : paths) {
                        files.add(new File(path));
                    }
                }
                Serializable targets = args != null
                        ? args.getSerializable(REMOVE_FILES_TARGET_KEY) : null;
                if (targets instanceof List) {
                    files.addAll((List<File>) targets);
                }
                return new RemoveFilesTask(files);
            }
            case 4:
                return new CleanMediaDbTask(this);
            case 5:
                return new MediaScanTask(this);
            default:
                Logger.w(LOG_PREFIX + "Unknown task type " + what);
                return null;
        }
    }

    private boolean submitTask(final IRecoveryTask task) {
        if (!(task instanceof SyncExecutable)) {
            // Only tasks created by this service (in this process) can run.
            Logger.w(LOG_PREFIX + "The task was not created by this service");
            return false;
        }
        synchronized (mLock) {
            if (mCurrentTask != null) {
                return false;
            }
            mCurrentTask = task;
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncExecutable.Result result = ((SyncExecutable) task).executeSync(null);
                    Logger.d(LOG_PREFIX + "Task finished with result code "
                            + result.getResultCode());
                    synchronized (mLock) {
                        mCurrentTask = null;
                        mWorker = null;
                    }
                }
            }, "recovery");
            mWorker.start();
            return true;
        }
    }
}
