/*
 * Runs the find-and-fix flow: an intro dialog, a search for .nomedia files, an optional dialog
 * offering their removal, then a group recovery task submitted to RecoveryService, with progress
 * and result dialogs. Every resume starts and binds the service, and the connection callback
 * reattaches to any task the service already holds, so progress is shown again after the activity
 * is paused or recreated; every pause cancels the local async work and unbinds. The dialogs report
 * back through the Callback methods, which branch on each dialog's tag. Found files are kept in
 * mNomediaFiles, saved across recreation, and handed to CreateAllRecoveryTask, whose built group
 * task is submitted on the main thread.
 */
package com.sonyericsson.album.recovery;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.recovery.service.IRecoveryService;
import com.sonyericsson.album.recovery.service.IRecoveryTask;
import com.sonyericsson.album.recovery.service.IRecoveryTaskListener;
import com.sonyericsson.album.recovery.service.RecoveryService;
import com.sonyericsson.album.util.StoragePaths.StorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity of "find and fix problems".
 */
public class RecoveryActivity extends Activity implements RecoveryDialogFragmentBase.Callback {

    private static final String LOG_PREFIX = RecoveryActivity.class.getSimpleName();
    private static final String SAVED_INSTANCE_FIRST_LAUNCH_KEY = "saved_instance_first_launch_key";
    private static final String SAVED_INSTANCE_NOMEDIA_FILES_KEY = "saved_instance_nomedia_files_key";
    /**
     * Service listener callbacks arrive on binder threads; this handler, made on the thread that
     * creates the activity, posts their dialog updates back to it.
     */
    private final Handler mHandler = new Handler();
    /**
     * True only between a successful bindService in onResume and the unbind in onPause, so
     * unbindService is called only while a binding exists.
     */
    private boolean mIsBound;
    /**
     * Null until the connection arrives; CreateAllRecoveryTask checks for null and then builds
     * nothing.
     */
    private IRecoveryService mIRecoveryService;
    private static final String NOMEDIA_FILE_NAME = ".nomedia";
    private SearchFileTask mSearchFileTask;
    /**
     * Found .nomedia files per storage type, set when the removal dialog is shown and restored
     * from the saved state; the removal child task is built from it.
     */
    private Map<StorageType, List<File>> mNomediaFiles;
    /**
     * Starts true so the intro dialog is shown once; it is saved so a recreated activity does not
     * show it again.
     */
    private boolean mFirstLaunch = true;
    private CreateAllRecoveryTask mCreateAllRecoveryTask;
    /**
     * Total item count reported by the current group task, used as the denominator for progress
     * percentages.
     */
    private long mEstimatedCount;
    /**
     * The group task being watched, taken from the service on reconnect or from
     * CreateAllRecoveryTask; its listener is removed on pause.
     */
    private IRecoveryTask mGroupTask;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The status check needs the binder, so it runs from here rather than directly in
            // onResume.
            mIRecoveryService = IRecoveryService.Stub.asInterface(service);

            onResumeWithServiceConnected();
        }

        // Losing the service ends the flow with the failure result dialog.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Result type 1: failed
            showResultDialog(1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the intro flag and the found files are restored; the map's generic type
        // cannot be checked at runtime, hence the suppressed warning.
        if (savedInstanceState != null) {
            mFirstLaunch = savedInstanceState.getBoolean(SAVED_INSTANCE_FIRST_LAUNCH_KEY);
            @SuppressWarnings("unchecked")
            Map<StorageType, List<File>> savedFiles = (Map<StorageType, List<File>>)
                    savedInstanceState.getSerializable(SAVED_INSTANCE_NOMEDIA_FILES_KEY);
            mNomediaFiles = savedFiles;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_FIRST_LAUNCH_KEY, mFirstLaunch);
        if (mNomediaFiles != null) {
            // Each list is copied into an ArrayList inside a HashMap so the saved value is
            // serializable whatever map and list types mNomediaFiles holds; null lists are kept as
            // null.
            HashMap<StorageType, List<File>> files = new HashMap<StorageType, List<File>>();
            for (Map.Entry<StorageType, List<File>> entry : mNomediaFiles.entrySet()) {
                files.put(entry.getKey(), entry.getValue() == null
                        ? null : new ArrayList<File>(entry.getValue()));
            }
            outState.putSerializable(SAVED_INSTANCE_NOMEDIA_FILES_KEY, files);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same flag onCreate already restored from the same bundle, so both give the
        // same value.
        mFirstLaunch = savedInstanceState.getBoolean(SAVED_INSTANCE_FIRST_LAUNCH_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mFirstLaunch) {
            // Cleared before showing so later resumes, including those after the intro closes, do
            // not show it again.
            mFirstLaunch = false;

            DialogFragment dialog = RecoveryDialogFragment.newInstance();
            dialog.show(getFragmentManager(), RecoveryDialogFragment.TAG);
        }

        // Starting the service as well as binding keeps it alive after onPause unbinds, so a
        // submitted task can keep running while the activity is away.
        Intent intent = new Intent(this.getApplicationContext(), RecoveryService.class);
        intent.setPackage(RecoveryService.class.getPackage().getName());
        this.startService(intent);
        // A failed bind leaves no source of progress or results, so the screen closes.
        if (bindService(intent, mServiceConnection, BIND_AUTO_CREATE)) {
            mIsBound = true;
        } else {
            Logger.d(LOG_PREFIX, "onResume() Failed to bindService.");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSearchFileTask != null) {
            // The listener is removed before cancelling so a search result delivered after the
            // pause reaches no listener and drives no dialogs.
            mSearchFileTask.removeListener(mSearchFileListener);
            // When the activity pauses, the search task is cancelled.
            mSearchFileTask.cancel(true);
            mSearchFileTask = null;
        }
        if (mCreateAllRecoveryTask != null) {
            mCreateAllRecoveryTask.cancel(true);
            mCreateAllRecoveryTask = null;
        }
        // Only the listener is detached; the service task keeps running and is reattached when the
        // next resume reconnects.
        if (mGroupTask != null) {
            try {
                mGroupTask.removeListener(mIRecoveryTaskListener);
            } catch (RemoteException e) {
                Logger.d(LOG_PREFIX, "onStop() e: " + e.getMessage());
            }
        }
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    @Override
    public void onCancel(RecoveryDialogFragmentBase dialog) {
        // The intro, result and removal dialogs need nothing but finishing; only the progress
        // dialog also cancels the service task, and any other tag is logged. Every path closes the
        // activity.
        if (!RecoveryDialogFragment.TAG.equals(dialog.getTag())
                && !RecoveryResultDialogFragment.TAG.equals(dialog.getTag())
                && !RecoveryNomediaDialogFragment.TAG.equals(dialog.getTag())) {
            // In case of cancel from the progress dialog, cancel the running task.
            if (RecoveryProgressDialogFragment.TAG.equals(dialog.getTag())) {
                if (mIRecoveryService != null) {
                    try {
                        mIRecoveryService.cancelTask();
                    } catch (RemoteException e) {
                        Logger.d(LOG_PREFIX, "mDialogCallback#onCancel() e: " + e.getMessage());
                    }
                }
            } else {
                Logger.d(LOG_PREFIX, "This root is illegal. "
                        + "mDialogCallback#onCancel() " + dialog.getTag());
            }
        }
        finish();
    }

    @Override
    public void onOk(RecoveryDialogFragmentBase dialog) {
        // Confirming the intro starts the file search; its listener then decides whether to ask
        // about removal.
        if (RecoveryDialogFragment.TAG.equals(dialog.getTag())) {
            // Execute the task to search the nomedia files.
            mSearchFileTask = new SearchFileTask(this.getApplicationContext(),
                    NOMEDIA_FILE_NAME);
            mSearchFileTask.addListener(mSearchFileListener);
            mSearchFileTask.execute();
        } else if (RecoveryNomediaDialogFragment.TAG.equals(dialog.getTag())) {
            // Confirming removal and skipping it (in onSkip) lead to the same progress dialog and
            // task build, differing only in whether the removal child task is added.
            dialog.dismiss();
            showProgressDialog();
            executeAllTasks(true);
        } else {
            Logger.d(LOG_PREFIX, "This root is illigal. "
                    + "mDialogCallback#onOk() " + dialog.getTag());
            finish();
        }
    }

    @Override
    public void onSkip(RecoveryDialogFragmentBase dialog) {
        if (RecoveryNomediaDialogFragment.TAG.equals(dialog.getTag())) {
            dialog.dismiss();
            showProgressDialog();
            executeAllTasks(false);
        } else {
            Logger.d(LOG_PREFIX, "This root is illegal. "
                    + "mDialogCallback#onSkip() " + dialog.getTag());
            finish();
        }
    }

    private void showProgressDialog() {
        DialogFragment dialog = RecoveryProgressDialogFragment.newInstance();
        dialog.show(getFragmentManager(), RecoveryProgressDialogFragment.TAG);
    }

    private void showResultDialog(int resultMessageType) {
        // Any open intro, removal or progress dialog is dismissed first, so the result dialog is
        // the only one on screen.
        dismissAllDialog();
        DialogFragment dialog = RecoveryResultDialogFragment.newInstance(resultMessageType);
        dialog.show(getFragmentManager(), RecoveryResultDialogFragment.TAG);
    }

    /**
     * Converts the number of completed items into a percentage of the estimated count, capped at
     * 100. For example, 30 of 120 gives 25, and 150 gives 125, which is capped to 100. The float
     * division keeps partial progress from truncating to 0.
     */
    private long toProgressForDialog(int completedCount, long estimatedCount) {
        long progress;
        if (estimatedCount != 0) {
            progress = (long) (((float) completedCount / estimatedCount) * 100);
        } else {
            // Without an estimated count, the progress is treated as complete.
            progress = 100;
        }
        if (100 <= progress) {
            progress = 100;
        }
        return progress;
    }

    /**
     * Runs each time the binding completes: if the service holds a task, the listener is
     * reattached and the progress dialog refreshed, for example 45 of 90 items sets 50; with no
     * task, a leftover progress dialog is dismissed and the screen closes, since nothing is left
     * to report on.
     */
    private void onResumeWithServiceConnected() {
        FragmentManager fm = getFragmentManager();
        try {
            // Check the current status
            mGroupTask = mIRecoveryService.getCurrentTask();
            if (mGroupTask != null) {
                mGroupTask.addListener(mIRecoveryTaskListener);
                // Get estimated count
                mEstimatedCount = mGroupTask.getEstimatedCount();
                // Update the progress from the current count
                RecoveryProgressDialogFragment fragment = (RecoveryProgressDialogFragment) fm
                        .findFragmentByTag(RecoveryProgressDialogFragment.TAG);
                if (fragment != null) {
                    fragment.setProgress((int) toProgressForDialog(mGroupTask
                            .getCurrentProgress(), mEstimatedCount));
                }
            } else {
                // If there is a progress dialog, dismiss it
                if (fm.findFragmentByTag(RecoveryProgressDialogFragment.TAG) != null) {
                    dismissDialog(RecoveryProgressDialogFragment.TAG);
                    finish();
                }
            }
        } catch (RemoteException e) {
            Logger.d(LOG_PREFIX, "onResumeWithServiceConnected() e: " + e.getMessage());
        }
    }

    private void dismissAllDialog() {
        dismissDialog(RecoveryDialogFragment.TAG);
        dismissDialog(RecoveryNomediaDialogFragment.TAG);
        dismissDialog(RecoveryProgressDialogFragment.TAG);
        dismissDialog(RecoveryResultDialogFragment.TAG);
    }

    /**
     * A missing dialog is skipped, so this can be called for any tag at any stage.
     */
    private void dismissDialog(@NonNull String tag) {
        FragmentManager fm = this.getFragmentManager();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showNomediaDialog(@NonNull Map<StorageType, List<File>> foundFiles) {
        // Stored before showing so the task built after the user confirms removal reads the same
        // map.
        mNomediaFiles = foundFiles;
        DialogFragment dialog = RecoveryNomediaDialogFragment.newInstance(foundFiles);
        dialog.show(getFragmentManager(), RecoveryNomediaDialogFragment.TAG);
    }

    private final SearchFileTask.SearchCompleteListener mSearchFileListener =
            new SearchFileTask.SearchCompleteListener() {
        @Override
        public void onSearchComplete(Map<StorageType, List<File>> foundFiles) {
            // With nothing found there is nothing to ask, so recovery starts at once without the
            // removal step.
            if (foundFiles.isEmpty()) {
                showProgressDialog();
                executeAllTasks(false);
            } else {
                showNomediaDialog(foundFiles);
            }
            // The finished task is dropped so onPause does not try to cancel it.
            if (mSearchFileTask != null) {
                mSearchFileTask.removeListener(mSearchFileListener);
                mSearchFileTask = null;
            }
        }
    };

    /**
     * Builds the group task off the main thread and submits it in onPostExecute on the main
     * thread; a null build shows the failure result. The service reference is taken at execute
     * time, so a null one makes doInBackground return null.
     */
    private void executeAllTasks(boolean executeRemoveNomedia) {
        mCreateAllRecoveryTask = new CreateAllRecoveryTask(executeRemoveNomedia, mNomediaFiles) {
            @Override
            protected void onPostExecute(IRecoveryTask result) {
                super.onPostExecute(result);
                if (result == null) {
                    showResultDialog(1);
                } else {
                    mGroupTask = result;
                    try {
                        // The listener and estimated count are set before submitting, so progress
                        // from the start of the task reaches the dialog.
                        mGroupTask.addListener(mIRecoveryTaskListener);
                        mEstimatedCount = mGroupTask.getEstimatedCount();
                        // A false return is only logged, and the progress dialog stays open.
                        if (!mIRecoveryService.submitTask(mGroupTask)) {
                            Logger.d(LOG_PREFIX, "The RecoveryService is already executed.");
                        }
                    } catch (RemoteException e) {
                        Logger.d(LOG_PREFIX, "CreateTask#onPostExecute() e: " + e.getMessage());
                        showResultDialog(1);
                    }
                }
            }
        };
        mCreateAllRecoveryTask.execute(mIRecoveryService);
    }

    /**
     * Builds a group task whose children are, in order, clear cache, optional file removal and
     * clean media store; if any task fails to be created the result is null, so no partial group
     * is ever submitted.
     */
    private static class CreateAllRecoveryTask extends AsyncTask<IRecoveryService, Void, IRecoveryTask> {

        private final Map<StorageType, List<File>> mNomediaFiles;
        private boolean mExecuteRemoveNomedia;

        public CreateAllRecoveryTask(boolean executeRemoveNomedia,
                                     Map<StorageType, List<File>> nomediaFiles) {
            this.mExecuteRemoveNomedia = executeRemoveNomedia;
            this.mNomediaFiles = nomediaFiles;
        }

        @Override
        protected IRecoveryTask doInBackground(IRecoveryService... params) {
            IRecoveryService iRecoveryService = params[0];
            IRecoveryTask groupTask;
            if (iRecoveryService == null) {
                Logger.d(LOG_PREFIX, "CreateTask#doInBackground() service is not bound.");
                groupTask = null;
            } else {
                try {
                    // Task type 1: group task
                    groupTask = iRecoveryService.createTask(1, null);
                    if (groupTask == null) {
                        Logger.d(LOG_PREFIX, "CreateTask#doInBackground() Failed to GROUP task.");
                        groupTask = null;
                    } else {
                        // Task type 2: clear cache
                        IRecoveryTask clearCacheTask = iRecoveryService.createTask(2, null);
                        if (clearCacheTask == null) {
                            Logger.d(LOG_PREFIX, "CreateTask#doInBackground() "
                                    + "Failed to CLEAR_CACHE task.");
                            groupTask = null;
                        } else {
                            groupTask.addChildTask(clearCacheTask);

                            // Add a task removing the .nomedia files if requested
                            if(mExecuteRemoveNomedia) {
                                // The lists of all storage types are flattened into one, skipping
                                // null lists, and the result is copied into an ArrayList so the
                                // bundle value is serializable.
                                List<File> removeFileList = new ArrayList<File>();
                                for (Map.Entry<StorageType, List<File>> nomediaFileEntry : mNomediaFiles.entrySet()) {
                                    List<File> targetNomediaFiles = nomediaFileEntry.getValue();

                                    if(targetNomediaFiles != null) {
                                        removeFileList.addAll(targetNomediaFiles);
                                    }
                                }
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("remove_files_target_key",
                                        new ArrayList<File>(removeFileList));

                                // Task type 3: remove files
                                IRecoveryTask removeFileTask = iRecoveryService.createTask(3, bundle);
                                if (removeFileTask == null) {
                                    Logger.d(LOG_PREFIX, "CreateTask#doInBackground() "
                                            + "Failed to REMOVE_FILES task.");
                                    return null;
                                } else {
                                    groupTask.addChildTask(removeFileTask);
                                }
                            }

                            // Task type 4: clean media store
                            IRecoveryTask cleanMediaStoreTask = iRecoveryService.createTask(4, null);
                            if (cleanMediaStoreTask == null) {
                                Logger.d(LOG_PREFIX, "CreateTask#doInBackground() "
                                        + "Failed to CLEAN_MEDIA_DB task.");
                                groupTask = null;
                            } else {
                                groupTask.addChildTask(cleanMediaStoreTask);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    Logger.d(LOG_PREFIX, "CreateTask#doInBackground() e: " + e.getMessage());
                    groupTask = null;
                }
            }
            return groupTask;
        }
    }

    /**
     * Service callbacks arrive on a binder thread, so each posts its work to mHandler to touch
     * fragments on the main thread.
     */
    private IRecoveryTaskListener mIRecoveryTaskListener = new IRecoveryTaskListener.Stub() {
        @Override
        public void onProgressUpdate(final int progressCount) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // set the progress Bar to the progress Fragment
                    FragmentManager fm = RecoveryActivity.this.getFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(RecoveryProgressDialogFragment.TAG);
                    // The progress dialog may be absent, for example after the result dialog has
                    // replaced it; the update is then dropped.
                    if (fragment != null) {
                        ((RecoveryProgressDialogFragment) fragment).setProgress(
                                (int) toProgressForDialog(progressCount, mEstimatedCount));
                    }
                }
            });
        }

        @Override
        public void onCompleted() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Result type 0: completed
                    showResultDialog(0);
                }
            });
        }

        // This method will be called when the task has failed.
        @Override
        public void onFailed(final int reason) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only reason 1 brings up a result dialog; any other reason leaves the current
                    // dialogs as they are.
                    if (reason == 1) {
                        showResultDialog(1);
                    }
                }
            });
        }
    };
}
