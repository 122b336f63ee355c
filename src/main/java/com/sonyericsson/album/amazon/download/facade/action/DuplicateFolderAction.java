/*
 * Before a full download, checks for an existing backup folder on external storage and, if one
 * exists, asks the user whether to delete it. When the folder is absent, the action completes at
 * once without any UI. Otherwise a dialog offers deletion; accepting runs DeleteFolderTask on the
 * single-thread executor from BaseAction while a progress dialog shows the percentage. The
 * background task reports progress, deletion and the final outcome by posting messages to the
 * main-thread handler, and handleActionMessage turns the complete and cancel messages into the
 * facade callbacks.
 */
package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.idd.IddAmazonDownloadAllPrepareEvent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Action class for showing duplicate Folder removal dialog.
 */
public class DuplicateFolderAction extends BaseAction {

    /**
     * Fixed folder under the external storage root; its name is also passed to the confirmation
     * dialog.
     */
    private static final File DOWNLOAD_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(), "Album backup");

    /**
     * Codes for messages this action posts to its own main-thread handler, so that the worker
     * thread hands results back to the UI thread.
     */
    private static final int MESSAGE_POST_COMPLETE = 1;

    private static final int MESSAGE_POST_PROGRESS = 2;

    private static final int MESSAGE_POST_CANCEL = 3;

    private static final int MESSAGE_POST_DELETED = 4;

    /**
     * Upper bound of the progress dialog; the task scales counts to 0..100, e.g. 3 of 12 files
     * gives 25.
     */
    private static final int MAX_PROGRESS_PERCENTAGE = 100;

    /**
     * Set by deleteDownloadFiles; stopAction cancels it with interruption and clears it.
     */
    private Future mFuture;

    private AlertDialogFragment mDialog;

    private ProgressDialogFragment mProgress;

    /**
     * Constructor.
     *
     * @param callback for facade.
     * @param activity for UI.
     */
    public DuplicateFolderAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    public void start() {
        Logger.d("start()");
        startAction();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        stopAction();
    }

    @Override
    protected void handleActionMessage(Message message) {
        // Runs on the main thread, so dialogs, toasts and facade callbacks are all driven from
        // here.
        switch (message.what) {
            case MESSAGE_POST_COMPLETE:
                Logger.d("MESSAGE_POST_COMPLETE");
                mCallback.onComplete(null, null);
                break;
            case MESSAGE_POST_CANCEL:
                Logger.d("MESSAGE_POST_CANCEL");
                mCallback.onCancel();
                break;
            case MESSAGE_POST_PROGRESS:
                Logger.d("MESSAGE_POST_PROGRESS " + message.arg1);
                int progress = message.arg1;
                updateProgress(progress);
                break;
            case MESSAGE_POST_DELETED:
                Logger.d("MESSAGE_POST_DELETED");
                onDeleted();
                break;
            default:
                break;
        }
    }

    /**
     * Start action to show dialog.
     */
    private void startAction() {
        // No folder means nothing to delete: record the prepare event with a false flag and finish
        // straight away.
        if (!FileUtils.checkIfFileExist(DOWNLOAD_DIRECTORY.getPath())) {
            IddAmazonDownloadAllPrepareEvent.trackEvent(false, null);
            completeAction();
        } else {
            showDeleteFolderDialog();
        }
    }

    /**
     * Stop action, cancelling any running deletion.
     */
    private void stopAction() {
        // cancel(true) interrupts the worker thread; the task then returns quietly on
        // InterruptedException, because the cancel message is posted below.
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
        // Drops progress updates still queued, so none of them is handled after the action has
        // ended.
        removeMessages(MESSAGE_POST_PROGRESS);
        dismissProgress();
        dismissDeleteFolderDialog();
        // Cancel is posted rather than called directly, so the facade's onCancel always runs on
        // the main thread, even when a worker-thread failure triggers it.
        sendMessage(MESSAGE_POST_CANCEL);
    }

    /**
     * Complete action.
     */
    private void completeAction() {
        // Same cleanup as stopAction, but it reports completion, which lets the facade dispose
        // this action and start the next queued one.
        removeMessages(MESSAGE_POST_PROGRESS);
        dismissProgress();
        dismissDeleteFolderDialog();
        sendMessage(MESSAGE_POST_COMPLETE);
    }

    /**
     * Cancel the action if the user gives up on the deletion process.
     */
    private void cancelAction() {
        // stop the action here
        stopAction();
    }

    /**
     * Notify to self with MESSAGE_POST_DELETED.
     */
    private void notifyDeleted() {
        sendMessage(MESSAGE_POST_DELETED);
    }

    /**
     * Reached through MESSAGE_POST_DELETED on the main thread, because the worker thread cannot
     * show a toast directly.
     */
    private void onDeleted() {
        // Let user know the completion of full backup deletion
        Toast.makeText(mActivity.getApplicationContext()
                , mActivity.getString(R.string.album_toast_delete_completed_txt)
                , Toast.LENGTH_SHORT).show();
    }
    /**
     * Show progress screen.
     */
    private void showProgress() {
        mProgress = AmazonDialogHelper.showDownloadFolderDeleteProgress(
                mActivity, MAX_PROGRESS_PERCENTAGE);
    }

    /**
     * Dismiss progress screen.
     */
    private synchronized void dismissProgress() {
        // Skipped once the activity is destroyed; in that case mProgress keeps its reference.
        if (mProgress != null && !mActivity.isDestroyed()) {
            mProgress.dismissAllowingStateLoss();
            mProgress = null;
        }
    }

    /**
     * Update progress percentage.
     *
     * @param percentage to show.
     */
    private synchronized void updateProgress(int percentage) {
        if (mProgress != null) {
            mProgress.setProgress(percentage);
        }
    }

    /**
     * Delete download files.
     */
    private void deleteDownloadFiles() {
        showProgress();
        // The task receives the application context, which it uses for media scanning.
        mFuture = mExecutor.submit(new DeleteFolderTask(
                mActivity.getApplicationContext()));
    }

    /**
     * A task which deletes the folder and scans the deleted files with the media scanner.
     */
    private class DeleteFolderTask implements Runnable {

        /**
         * Counts the files and symbolic links accepted so far; only the worker thread touches it.
         */
        private int mCurrentNumber;

        private final Context mContext;

        DeleteFolderTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            final int totalFileNumber;
            try {
                // Counted before anything is deleted, so it serves as the fixed denominator for
                // the percentage.
                totalFileNumber = FileUtils.getContainedAllFilesCount(DOWNLOAD_DIRECTORY);
                Logger.d("downloaded file = " + totalFileNumber);
                FileUtils.deleteAllFilesAndSubDirectories(DOWNLOAD_DIRECTORY,
                        new FileUtils.DeleteFileListener() {
                            @Override
                            public boolean acceptToDelete(File file) {
                                Logger.d("acceptToDelete = " + file.getPath());
                                // Only files and symbolic links advance the progress; directories
                                // are removed without a step. Example: the 12th of 12 files posts
                                // (12/12)*100 = 100.
                                if (file.isFile() || FileUtils.isSymbolicLink(file)) {
                                    mCurrentNumber++;
                                    sendMessage(MESSAGE_POST_PROGRESS,
                                            (int) ((float) mCurrentNumber / totalFileNumber
                                                    * 100.0F), 0, null);
                                }
                                // Returning true accepts every entry for deletion.
                                return true;
                            }

                            @Override
                            public void onDeleted(File file) {
                                Logger.d("onDeleted = " + file.getPath());
                                // Each deleted path is scanned synchronously so the media store
                                // stops listing it.
                                MediaScannerUtil.scanFileSync(mContext, file.getAbsolutePath());
                            }
                        });
                // The deleted toast is posted before completeAction posts its own message, and
                // both go to the same handler, so the toast appears before the facade moves on.
                notifyDeleted();
            } catch (InterruptedException e) {
                // Interruption comes only from stopAction's cancel, which has already posted the
                // cancel message.
                Logger.e("stop action");
                return;
            } catch (SecurityException e) {
                Logger.e("Unable to delete directory. When there is no permission.");
                // A permission or I/O failure ends the flow as a cancel, and the facade then
                // disposes every remaining queued action.
                cancelAction();
                return;
            } catch (IOException e) {
                Logger.e("Unable to delete directory");
                cancelAction();
                return;
            }

            completeAction();
        }
    }

    /**
     * Show a dialog warning the user that duplicate files will be removed.
     */
    private void showDeleteFolderDialog() {
        // The positive button starts deletion; the negative button and a dialog cancel both end
        // the flow through cancelAction.
        mDialog = AmazonDialogHelper.showDeleteFolderDialog(mActivity, DOWNLOAD_DIRECTORY
                .getName(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Records that the dialog was shown and the user accepted deletion.
                        IddAmazonDownloadAllPrepareEvent.trackEvent(true, true);
                        dismissDeleteFolderDialog();
                        deleteDownloadFiles();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        IddAmazonDownloadAllPrepareEvent.trackEvent(true, false);
                        // cancel action
                        cancelAction();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        IddAmazonDownloadAllPrepareEvent.trackEvent(true, false);
                        // cancel action
                        cancelAction();
                    }
                });
    }
    /**
     * Dialog dismiss.
     */
    private void dismissDeleteFolderDialog() {
        // Same destroyed-activity guard as dismissProgress.
        if (mDialog != null && !mActivity.isDestroyed()) {
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }
}
