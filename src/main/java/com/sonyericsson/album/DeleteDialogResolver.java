/*
 * Decides, off the main thread, which delete confirmation dialog fits a selection of album items,
 * and hands the choice to a Callback. find() cancels any task watched by TaskMonitor, sets its
 * running flag and starts a DeleteDialogSearchTask. That task scans the items and shows a progress
 * dialog if it runs past a delay. On completion it reports LOCAL_DIALOG or BURST_DIALOG, or
 * restarts the cancelled task when no item is local. Both completion and cancellation clear the
 * TaskMonitor running flag that find() set.
 */
package com.sonyericsson.album;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.TaskMonitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteDialogResolver {
    public static final int LOCAL_DIALOG = 1;
    public static final int BURST_DIALOG = 2;

    private static final int INVALID = -1;
    private static final String[] CLOUD_MEDIA_STATUS_PROJECTION = new String[]{"cloud_media_status"};

    /**
     * Distinct dialog types seen during a scan; held by the resolver and cleared at the start of
     * each search, so it reflects the latest scan.
     */
    private final Set<Integer> mResult;
    private AsyncTaskWrapper<Void, Void, Integer> mTask;
    private Activity mActivity;

    public interface Callback {
        void onDeleteDialogFound(int types, List<AlbumItem> selectedItems, Runnable actionOnDelete);
    }

    private Callback mListener;

    /**
     * Create a new {@link DeleteDialogResolver}
     * @param callback the callback to use when delete dialog(s) is decided.
     */
    public DeleteDialogResolver(Callback callback) {
        mListener = Preconditions.checkNotNull(callback);
        mResult = new HashSet<>();
    }

    /**
     * A null listener is accepted here; a found result is then dropped, while a scan with no
     * result still restarts TaskMonitor's task.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * Find which kind of delete dialog to show according to items. Any other monitored task is cancelled first.
     * When finished, the decided delete dialog is returned through the callback.
     * @param selectedItems items to find
     * @param activity Activity used to show a progress dialog, may be null.
     */
    public void find(List<AlbumItem> selectedItems, Activity activity, Runnable actionOnDelete) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            // Null or empty selections are refused before TaskMonitor is touched, so no running
            // state is set for them.
            throw new IllegalArgumentException();
        }
        TaskMonitor.cancelTask();
        TaskMonitor.changeTaskRunningStatus(true);

        mTask = new DeleteDialogSearchTask(selectedItems, activity, actionOnDelete).execute();
    }

    public boolean cancelCurrent() {
        // False when find() was never called or when the task could not be cancelled.
        return mTask != null && mTask.cancel(true);
    }

    /**
     * Task to find out correct delete dialog(s)
     */
    private class DeleteDialogSearchTask extends AsyncTaskWrapper<Void, Void, Integer> implements DialogInterface.OnCancelListener {
        /**
         * The progress dialog appears only if the search is still running this long after it
         * starts, so quick scans show nothing.
         */
        private static final long SHOW_DIALOG_THRESHOLD_MS = 1000;
        private final List<AlbumItem> mSelectedItems;
        private ProgressDialog mProgressDialog;
        private Runnable mRunnable;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Runnable mShowProgressDialog = new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }
        };

        public DeleteDialogSearchTask(List<AlbumItem> selectedItems, Activity activity, Runnable actionOnDelete) {
            mSelectedItems = selectedItems;
            mActivity = activity;
            if (activity != null) {
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(true);
                // Cancelling the dialog, by back key or by touching outside it, cancels the task,
                // which then ends in onCancelled.
                mProgressDialog.setOnCancelListener(this);
                mProgressDialog.setMessage(activity.getText(R.string.progress_loading));
            }
            mRunnable = actionOnDelete;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mProgressDialog != null) {
                mHandler.postDelayed(mShowProgressDialog, SHOW_DIALOG_THRESHOLD_MS);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int selectionSize = mSelectedItems.size();
            mResult.clear();
            boolean found = false;
            // Stops early at the first local burst cover, since BURST_DIALOG outranks everything;
            // non-local items add nothing. For example, [cloud item, local photo, local burst
            // cover, local video] stops after the third item with {LOCAL_DIALOG, BURST_DIALOG}.
            for (int index = 0; index < selectionSize && !isCancelled() && !found; index++) {
                AlbumItem selectedItem = mSelectedItems.get(index);
                if (selectedItem.isLocal()) {
                    if (selectedItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                        addResult(BURST_DIALOG);
                        found = true;
                    } else {
                        addResult(LOCAL_DIALOG);
                    }
                }
            }
            return getResult();
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();
            if (result != INVALID && mListener != null) {
                mListener.onDeleteDialogFound(result, mSelectedItems, mRunnable);
            } else if (result == INVALID) {
                // No dialog comes to restart the task that find() cancelled.
                TaskMonitor.restartTask();
            }
            TaskMonitor.changeTaskRunningStatus(false);
        }

        @Override
        protected void onCancelled(Integer result) {
            // Cancellation always restarts TaskMonitor's task, just as a search that finds no
            // dialog does.
            dismissProgressDialog();
            TaskMonitor.changeTaskRunningStatus(false);
            TaskMonitor.restartTask();
        }

        private void dismissProgressDialog() {
            // Removing the pending show first keeps the dialog from popping up after the task has
            // already ended.
            mHandler.removeCallbacks(mShowProgressDialog);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        private void addResult(int types) {
            mResult.add(types);
        }

        private int getResult() {
            // BURST_DIALOG takes precedence. Otherwise the result is LOCAL_DIALOG, or INVALID
            // when no item was local.
            if (mResult.contains(BURST_DIALOG)) {
                return BURST_DIALOG;
            }
            if (mResult.contains(LOCAL_DIALOG)) {
                return LOCAL_DIALOG;
            }
            return INVALID;
        }
    }
}
