/*
 * Connects the host activity to the recovery service through RecoveryClient and picks which dialog
 * to show from service and file-search callbacks. The constructor starts and connects the service.
 * On connection it either restores the progress of a recovery already under way or shows the
 * startup dialog. startNoMediaFinder runs an asynchronous FileFinder over the target directories.
 * Its result leads either to the '.nomedia' list dialog or straight to recovery, and
 * startRecoveryImpl sends an ordered task request. Client callbacks then move the progress dialog
 * and finally show the result dialog. mFileFinder is non-null from the start of the search until
 * recovery starts or destroy runs, and resume relies on it to rebuild the right dialog.
 */
package com.sonyericsson.album.recovery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.findandfix.FindAndFixChecker;
import com.sonyericsson.album.findandfix.IddFindAndFixEvent;
import com.sonyericsson.album.recovery.idd.IddRecoveryNomediaEvent;
import com.sonyericsson.album.recovery.service.IRecoveryTask;
import com.sonyericsson.album.recovery.util.RecoveryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class of managing the recovery service connection and a transaction between the
 * {@link RecoveryHostActivity} and the recovery service.
 */
class RecoveryManager implements RecoveryClient.RecoveryClientListener,
        FileFinder.FileFinderListener {

    /**
     * Used twice: as the finder's minimum duration and as the pause between a completed progress
     * bar and the result dialog.
     */
    private static final int DELAY_COMPLETED_DIALOG_MILLIS = 500;

    private final RecoveryHostActivity mActivity;
    private final RecoveryClient mClient;

    private FileFinder mFileFinder;

    public RecoveryManager(RecoveryHostActivity activity) {
        mActivity = activity;
        final Context appContext = activity.getApplicationContext();
        mClient = new RecoveryClient(appContext);
        // The listener is registered before the service is started and connected, so connection
        // callbacks reach this manager.
        mClient.addClientListener(this);
        mClient.startService();
        mClient.connect();
    }

    @Override
    public void onRecoveryServiceConnected() {
        mClient.resume();
        // If the service already has a recovery preparing or running, its progress is shown again
        // instead of the startup dialog.
        if (!resumeRecoveryProgressIfNeeded()) {
            FindAndFixChecker.postSendIdd(mActivity.getApplicationContext(),
                    IddFindAndFixEvent.Trigger.APPEAR);
            RecoveryStartupDialog.show(mActivity);
        }
    }

    @Override
    public void onRecoveryServiceDisconnected() {
        // no op
    }

    @Override
    public void onRecoveryServiceConnectionError() {
        Logger.w("Disconnected from the recovery service.");
        // Shows the result dialog with the same value that the other failure paths use.
        RecoveryResultDialog.show(mActivity, 1);
    }

    public void resume() {
        // While still connecting, onRecoveryServiceConnected will choose the dialog, so nothing is
        // done here.
        if (mClient.isServiceConnecting()) {
            return;
        }
        mClient.resume();

        // The search state is checked before the service state; if neither needs a dialog and none
        // is showing, the activity has nothing left to show and finishes.
        if (resumeNoMediaFindProgressIfNeeded()) {
            return;
        }
        if (resumeRecoveryProgressIfNeeded()) {
            return;
        }
        if (!isDialogShown()) {
            mActivity.finish();
        }
    }

    private boolean resumeNoMediaFindProgressIfNeeded() {
        if (!isNoMediaFinderStarted()) {
            return false;
        }

        AsyncTask.Status status = mFileFinder.getStatus();
        switch (status) {
            case RUNNING:
            case PENDING:
                // The one-argument show is used while the search is pending or running.
                RecoveryProgressDialog.show(mActivity);
                return true;

            case FINISHED:
                List<String> results = mFileFinder.getResults();
                // A finished search with no results returns false, so resume goes on to check
                // recovery progress.
                if (!results.isEmpty()) {
                    RecoveryNoMediaListDialog.show(mActivity, results);
                    return true;
                }
                break;

            default:
        }

        return false;
    }

    private boolean isNoMediaFinderStarted() {
        return mFileFinder != null;
    }

    private void clearNoMediaFinder() {
        mFileFinder = null;
    }

    private boolean resumeRecoveryProgressIfNeeded() {
        if (mClient.isRecoveryPreparing()) {
            // While the service is preparing, the dialog is shown with a maximum and a progress of
            // zero.
            RecoveryProgressDialog.show(mActivity, 0, 0);
            return true;
        }

        IRecoveryTask task = mClient.getCurrentTask();
        if (task != null) {
            try {
                int max = task.getEstimatedCount();
                int progress = task.getCurrentProgress();
                RecoveryProgressDialog.show(mActivity, max, progress);
                return true;
            } catch (RemoteException e) { // SUPPRESS CHECKSTYLE
                Logger.w("Failed to resume the progress of the current task.");
            }
        }

        return false;
    }

    private boolean isDialogShown() {
        // True if any of the four recovery dialogs is found by its fragment tag.
        return RecoveryProgressDialog.isShown(mActivity)
                || RecoveryNoMediaListDialog.isShown(mActivity)
                || RecoveryResultDialog.isShown(mActivity)
                || RecoveryStartupDialog.isShown(mActivity);
    }

    public void startNoMediaFinder() {
        final Context appContext = mActivity.getApplicationContext();

        // Results are sorted, hidden directories are skipped, and the search takes at least
        // DELAY_COMPLETED_DIALOG_MILLIS.
        mFileFinder = new FileFinder(".nomedia", this)
            .setSortEnabled(true)
            .setIgnoreHiddenDirectories(true)
            .setMinimumDuration(DELAY_COMPLETED_DIALOG_MILLIS);

        List<FileFinder.TargetDirectory> targets = RecoveryUtils.getTargetDirectories(appContext);
        if (targets.isEmpty()) {
            // The finder is cleared so that resume does not treat it as started, since it never
            // ran.
            clearNoMediaFinder();
            RecoveryResultDialog.show(mActivity, 1);
        } else {
            FileFinder.TargetDirectory[] targetArray =
                    new FileFinder.TargetDirectory[targets.size()];
            targets.toArray(targetArray);
            mFileFinder.execute(targetArray);
        }
    }

    @Override
    public void onFileFinderStart() {
        RecoveryProgressDialog.show(mActivity);
    }

    @Override
    public void onFileFinderCompleted(List<String> results) {
        // The search's progress dialog is closed before either the list dialog or recovery begins.
        RecoveryProgressDialog.dismiss(mActivity);

        if (!results.isEmpty()) {
            RecoveryNoMediaListDialog.show(mActivity, results);
        } else {
            // With nothing found, recovery starts directly, without waiting for the user.
            startRecoveryWithoutRemovingNoMedias();
        }

        // The event records the number of files found, for example 3 for three paths.
        IddRecoveryNomediaEvent.trackEvent(results.size());
    }

    @Override
    public void onFileFinderCancelled() {
        RecoveryProgressDialog.dismiss(mActivity);
        mActivity.finish();
    }

    public void startRecoveryWithoutRemovingNoMedias() {
        startRecoveryImpl(null);
    }

    /**
     * Results are copied only from a finished search; otherwise the list stays empty, and
     * startRecoveryImpl treats that the same as null.
     */
    public void startRecovery() {
        ArrayList<String> noMediaFilePaths = new ArrayList<>();
        if (mFileFinder != null) {
            AsyncTask.Status status = mFileFinder.getStatus();
            switch (status) {
                case FINISHED:
                    noMediaFilePaths.addAll(mFileFinder.getResults());
                    break;
                default:
            }
        }
        startRecoveryImpl(noMediaFilePaths);
    }

    private void startRecoveryImpl(ArrayList<String> noMediaFilePaths) {
        // Clearing the finder first makes resume rely on the client's state from now on.
        clearNoMediaFinder();

        // Tasks are added in this order: 2, then 3 with the paths under "parameters" when there
        // are any, then 4 and 5. Two paths give four tasks; no paths give three.
        RecoveryClient.RecoveryRequest request = new RecoveryClient.RecoveryRequest()
                .add(new RecoveryClient.RecoveryTaskRequest(2));
        // The '.nomedia' removal task is added only when there are files to remove.
        if (noMediaFilePaths != null && !noMediaFilePaths.isEmpty()) {
            Bundle params = new Bundle();
            params.putStringArrayList("parameters", noMediaFilePaths);
            request.add(new RecoveryClient.RecoveryTaskRequest(3, params));
        }
        request.add(new RecoveryClient.RecoveryTaskRequest(4));
        request.add(new RecoveryClient.RecoveryTaskRequest(5));
        mClient.startRecovery(request);
    }

    @Override
    public void onPrepareRecovery() {
        // The progress dialog is shown with zero maximum until onRecoveryStarted supplies the
        // estimated count.
        RecoveryProgressDialog.show(mActivity, 0, 0);
    }

    @Override
    public void onRecoveryStartFailed() {
        RecoveryProgressDialog.dismiss(mActivity);
        RecoveryResultDialog.show(mActivity, 1);
    }

    @Override
    public void onRecoveryStarted(int estimatedCount) {
        // A dialog already shown by onPrepareRecovery only gets its maximum updated instead of
        // being shown again.
        if (RecoveryProgressDialog.isShown(mActivity)) {
            RecoveryProgressDialog.setMax(mActivity, estimatedCount);
        } else {
            RecoveryProgressDialog.show(mActivity, estimatedCount, 0);
        }
    }

    @Override
    public void onRecoveryTaskUpdated(int progress) {
        RecoveryProgressDialog.setProgress(mActivity, progress);
    }

    @Override
    public void onRecoveryTaskCompleted() {
        RecoveryProgressDialog.setProgressCompleted(mActivity);
        // After the delay the result dialog is shown only if the progress dialog is still up, so
        // it is not shown when the dialog was dismissed, for example by pause.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (RecoveryProgressDialog.isShown(mActivity)) {
                    RecoveryProgressDialog.dismiss(mActivity);
                    RecoveryResultDialog.show(mActivity, 0);
                    FindAndFixChecker.postSendIdd(mActivity.getApplicationContext(),
                            IddFindAndFixEvent.Trigger.FINISH);
                }
            }
        }, DELAY_COMPLETED_DIALOG_MILLIS);
    }

    @Override
    public void onRecoveryTaskFailed(int type) {
        RecoveryProgressDialog.dismiss(mActivity);
        RecoveryResultDialog.show(mActivity, 1);
    }

    public void cancelRecovery() {
        mClient.cancelRecovery();
    }

    public void pause() {
        // Only the progress dialog is dismissed; resume rebuilds it from the finder or client
        // state.
        RecoveryProgressDialog.dismiss(mActivity);
    }

    public void destroy() {
        // The service started in the constructor is not stopped here. Only the connection, the
        // listener and the finder are released.
        if (mFileFinder != null) {
            // cancel(true) may interrupt the running search; the finder is then dropped.
            mFileFinder.cancel(true);
            clearNoMediaFinder();
        }
        // The client is paused before the disconnect, and the listener is removed last.
        mClient.pause();
        mClient.disconnect();
        mClient.removeClientListener(this);
    }
}
