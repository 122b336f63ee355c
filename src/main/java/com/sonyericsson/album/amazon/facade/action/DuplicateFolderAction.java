/*
 * Clears the "Album backup" folder on external storage before a full download. When the folder is
 * absent, start() completes at once. Otherwise it asks the user in a dialog, and on confirmation
 * it deletes the folder's contents on the single-thread executor while a progress dialog is shown.
 * The worker never calls the callback itself: progress, deletion, completion and cancel are posted
 * to the main-looper handler and handled in handleActionMessage. Both completeAction and
 * stopAction drop queued progress and dismiss the dialogs before they post their final message.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.idd.IddAmazonDownloadAllPrepareEvent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

public class DuplicateFolderAction extends BaseAction {
    /**
     * Progress is reported as a whole percentage from 0 to this value, which is also passed as the
     * progress dialog's maximum.
     */
    private static final int MAX_PROGRESS_PERCENTAGE = 100;
    private static final int MESSAGE_POST_COMPLETE = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;
    private static final int MESSAGE_POST_CANCEL = 3;
    private static final int MESSAGE_POST_DELETED = 4;
    private Future mFuture;
    private AlertDialogFragment mDialog;
    private ProgressDialogFragment mProgress;

    private static final File DOWNLOAD_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "Album backup");

    public DuplicateFolderAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleActionMessage(Message msg) {
        // Runs on the main thread because BaseAction's handler is bound to the main looper, so the
        // callback and the progress dialog are only touched from that thread here.
        switch (msg.what) {
            case MESSAGE_POST_COMPLETE:
                Logger.d("MESSAGE_POST_COMPLETE");
                mCallback.onComplete(null, null);
                break;
            case MESSAGE_POST_PROGRESS:
                Logger.d("MESSAGE_POST_PROGRESS " + msg.arg1);
                updateProgress(msg.arg1);
                break;
            case MESSAGE_POST_CANCEL:
                Logger.d("MESSAGE_POST_CANCEL");
                mCallback.onCancel();
                break;
            case MESSAGE_POST_DELETED:
                Logger.d("MESSAGE_POST_DELETED");
                onDeleted();
                break;
            default:
                break;
        }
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

    private void startAction() {
        // With no backup folder there is nothing to delete, so the event is tracked without
        // showing a dialog and the action completes.
        if (!FileUtils.checkIfFileExist(DOWNLOAD_DIRECTORY.getPath())) {
            IddAmazonDownloadAllPrepareEvent.trackEvent(false, null);
            completeAction();
        } else {
            showDeleteFolderDialog();
        }
    }

    private void stopAction() {
        // Cancelling with interruption lets a running DeleteFolderTask end through
        // InterruptedException. Clearing the field stops a second stop from cancelling again.
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
        // Dropping queued progress messages keeps a stale percentage from being applied after the
        // dialog is gone.
        removeMessages(MESSAGE_POST_PROGRESS);
        dismissProgress();
        dismissDeleteFolderDialog();
        // The cancel is posted rather than called, so onCancel runs on the main thread even when
        // this path starts from the worker's error handling.
        sendMessage(MESSAGE_POST_CANCEL);
    }

    private void completeAction() {
        removeMessages(MESSAGE_POST_PROGRESS);
        dismissProgress();
        dismissDeleteFolderDialog();
        // Called from the worker thread at the end of DeleteFolderTask. The completion message is
        // queued after the deleted message, so the toast appears before onComplete runs.
        sendMessage(MESSAGE_POST_COMPLETE);
    }

    private void cancelAction() {
        stopAction();
    }

    private void deleteDownloadFiles() {
        showProgress();
        // The task gets the application context, which it uses to rescan each deleted path.
        mFuture = mExecutor.submit(new DeleteFolderTask(mActivity.getApplicationContext()));
    }

    private void showDeleteFolderDialog() {
        mDialog = AmazonDialogHelper.showDeleteFolderDialog(mActivity, DOWNLOAD_DIRECTORY.getName(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IddAmazonDownloadAllPrepareEvent.trackEvent(true, true);
                        // The confirmation dialog is closed before the progress dialog is shown.
                        dismissDeleteFolderDialog();
                        deleteDownloadFiles();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IddAmazonDownloadAllPrepareEvent.trackEvent(true, false);
                        cancelAction();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        IddAmazonDownloadAllPrepareEvent.trackEvent(true, false);
                        cancelAction();
                    }
                });
    }

    private void dismissDeleteFolderDialog() {
        // Skipped once the activity is destroyed. dismissAllowingStateLoss lets the dialog close
        // even after the activity's state has been saved.
        if (mDialog != null && !mActivity.isDestroyed()) {
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }

    private void showProgress() {
        mProgress = AmazonDialogHelper.showDownloadFolderDeleteProgress(mActivity, MAX_PROGRESS_PERCENTAGE);
    }

    /**
     * Synchronized with updateProgress, because dismissal can run on the worker thread through
     * completeAction while updates run on the main thread.
     */
    private synchronized void dismissProgress() {
        if (mProgress != null && !mActivity.isDestroyed()) {
            mProgress.dismissAllowingStateLoss();
            mProgress = null;
        }
    }

    private synchronized void updateProgress(int progress) {
        if (mProgress != null) {
            mProgress.setProgress(progress);
        }
    }

    private void notifyDeleted() {
        sendMessage(MESSAGE_POST_DELETED);
    }

    private void onDeleted() {
        Toast.makeText(mActivity.getApplicationContext()
            , mActivity.getString(R.string.album_toast_delete_completed_txt), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the executor thread. mCurrentNumber counts the files deleted so far and is used only
     * inside this task.
     */
    private class DeleteFolderTask implements Runnable {
        private final Context mContext;
        private int mCurrentNumber;

        DeleteFolderTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            try {
                // The total is read once before deleting and is the divisor for every progress
                // percentage.
                final int totalFileNumber = FileUtils.getContainedAllFilesCount(DOWNLOAD_DIRECTORY);
                Logger.d("downloaded file = " + totalFileNumber);
                FileUtils.deleteAllFilesAndSubDirectories(DOWNLOAD_DIRECTORY,
                        new FileUtils.DeleteFileListener() {

                            @Override
                            public boolean acceptToDelete(File file) {
                                Logger.d("acceptToDelete = " + file.getPath());
                                // With a total of zero the percentage would divide by zero, so the
                                // item is deleted without a progress report.
                                if (totalFileNumber == 0) {
                                    return true;
                                }
                                // Only regular files and symbolic links move the count forward;
                                // directories are deleted without a report. Example: with 3 files
                                // the posts are 33, 66 and 100, because 1/3*100 = 33.33 is
                                // truncated to 33.
                                if (file.isFile() || FileUtils.isSymbolicLink(file)) {
                                    mCurrentNumber++;
                                    float progressPercentage = ((float) mCurrentNumber / totalFileNumber) * MAX_PROGRESS_PERCENTAGE;
                                    sendMessage(MESSAGE_POST_PROGRESS, (int) progressPercentage, 0, null);
                                }
                                return true;
                            }

                            @Override
                            public void onDeleted(File file) {
                                Logger.d("onDeleted = " + file.getPath());
                                // Each deleted path is scanned synchronously on this worker
                                // thread, which keeps that wait off the main thread.
                                MediaScannerUtil.scanFileSync(mContext, file.getAbsolutePath());
                            }
                        });
                // Posts the deleted-toast message before completeAction posts completion, so both
                // run on the main thread in that order.
                notifyDeleted();
            } catch (InterruptedException e) {
                Logger.e("stop action");
                return;
            } catch (SecurityException e) {
                Logger.e("Unable to delete directory. When there is no permission.");
                // A failed delete ends the same way as a user cancel: the dialogs close and
                // onCancel is posted, with no deleted toast.
                cancelAction();
                return;
            } catch (IOException e) {
                Logger.e("Unable to delete directory");
                cancelAction();
                return;
            }
            // Reached only when the deletion threw no exception.
            completeAction();
        }
    }
}
