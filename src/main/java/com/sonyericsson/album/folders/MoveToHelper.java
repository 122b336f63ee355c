package com.sonyericsson.album.folders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;

import java.io.File;
import java.util.List;

/**
 * A helper class that helps to move items to a destination folder (source album).
 */
public class MoveToHelper implements MoveTask.MoveToFolderListener {

    /**
     * A selection of 5 or more items always shows the progress dialog.
     */
    private static final int MIN_NBR_OF_ITEMS = 5;

    private MoveToHelperListener mMoveToListener;

    private MoveTask mMoveTask;

    private ProgressDialog mMoveProgress;

    private List<AlbumItem> mItemsToMove;

    private String mDestinationDir;

    private Context mContext;

    /**
     * Destroys the MoveToHelper.
     */
    public void destroy() {
        // Detaching the listener lets the task run on without calling back into a released helper.
        if (mMoveTask != null) {
            mMoveTask.setListener(null);
            mMoveTask = null;
            dismissMoveProgress();
            mMoveProgress = null;
        }
        mContext = null;
    }

    /**
     * Resume the move to task.
     */
    public void resume() {
        // The listener is re-attached only while the task still runs.
        if (mMoveTask != null && mMoveTask.getStatus() == AsyncTask.Status.RUNNING) {
            mMoveTask.setListener(this);
            showMoveProgress();
        }
    }

    /**
     * Sets the list of items to be moved.
     * @param itemsToMove The items that will later be given to the MoveTask.
     */
    public void setItemsToMove(List<AlbumItem> itemsToMove) {
        mItemsToMove = itemsToMove;
    }

    /**
     * Retrieve the list of items to be moved.
     * @return a List of items that will be given to the MoveTask.
     */
    public List<AlbumItem> getItemsToMove() {
        return mItemsToMove;
    }

    /**
     * Starts to move items.
     *
     * @param activity the activity that calls/starts the move operation.
     * @param destinationDir the destination folder where the items should be moved to.
     * @param moveToListener the MoveToHelperListener.
     */
    public void doMove(Activity activity, String destinationDir,
            MoveToHelperListener moveToListener) {

        // Only one move at a time; mMoveTask is cleared when a result has been handled.
        if (mMoveTask != null) {
            return;
        }

        // An empty or unset selection starts no task.
        if (mItemsToMove == null || mItemsToMove.isEmpty()) {
            return;
        }

        mMoveToListener = moveToListener;
        // The task gets the application context; only the dialog uses the activity.
        mContext = activity.getApplicationContext();
        mDestinationDir = destinationDir;
        mMoveTask = new MoveTask(mContext, mItemsToMove, mDestinationDir);
        mMoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This must run after mContext and mDestinationDir are set, because shouldShowProgress
        // reads them.
        showMoveProgressDialog(activity);
        // Set after execute, which is still safe: task callbacks are posted to the main thread and
        // cannot run before this method returns.
        mMoveTask.setListener(this);
    }

    @Override
    public void onProgressUpdate(int fileIndex) {
        if (mMoveProgress != null) {
            mMoveProgress.setProgress(fileIndex);
        }
    }

    @Override
    public void onTaskCompleted(MoveResult moveResult) {
        if (mMoveProgress != null) {
            mMoveProgress.dismiss();
            mMoveProgress = null;
        }

        // Cleared after use so a move is reported only once.
        if (mMoveToListener != null) {
            mMoveToListener.onMoveComplete(moveResult);
            mMoveToListener = null;
        }

        // Clearing the task allows the next doMove.
        if (mMoveTask != null) {
            mMoveTask.setListener(null);
            mMoveTask = null;
        }
    }

    @Override
    public void onFailed(MoveResult moveResult) {
        if (mMoveProgress != null) {
            mMoveProgress.dismiss();
            mMoveProgress = null;
        }

        if (mMoveToListener != null) {
            // Only a CANCELLED status counts as a cancel; a cancelled task whose run ended with
            // another status is reported as a failure.
            switch (moveResult.getStatusCode()) {
                case CANCELLED:
                    mMoveToListener.onMoveCanceled(moveResult);
                    break;
                default:
                    mMoveToListener.onMoveFailed(moveResult);
                    break;
            }
            mMoveToListener = null;
        }

        if (mMoveTask != null) {
            mMoveTask.setListener(null);
            mMoveTask = null;
        }
    }

    private void dismissMoveProgress() {
        if (mMoveProgress != null) {
            mMoveProgress.dismiss();
        }
    }

    private void showMoveProgress() {
        if (mMoveProgress != null) {
            mMoveProgress.show();
        }
    }

    private void showMoveProgressDialog(Activity activity) {
        if (!shouldShowProgress()) {
            return;
        }
        mMoveProgress = new ProgressDialog(activity);
        mMoveProgress.setIndeterminate(false);
        mMoveProgress.setCanceledOnTouchOutside(false);
        mMoveProgress.setCancelable(false);
        mMoveProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.gui_cancel_txt),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The outcome still arrives through onFailed when the task finishes.
                if (mMoveTask != null) {
                    mMoveTask.cancel();
                }
                dialog.dismiss();
            }
        });
        mMoveProgress.setMax(mItemsToMove.size());
        mMoveProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mMoveProgress.show();
    }

    private boolean shouldShowProgress() {
        if (mItemsToMove.size() >= MIN_NBR_OF_ITEMS) {
            return true;
        }

        // document processing takes time
        if (DocumentProviderUtils.needDocumentProcessing(new File(mDestinationDir))) {
            return true;
        }

        String destMountPoint = StorageUtil.getMountPointFromPath(mContext, mDestinationDir);

        for (AlbumItem item : mItemsToMove) {
            String path = item.getFileUri();
            if (TextUtils.isEmpty(path)) {
                // Items without a file path do not affect the decision.
                continue;
            }
            // Any item outside the destination mount point, or any cover group, triggers the
            // dialog.
            if (!path.startsWith(destMountPoint)) {
                return true;
            }
            if (SomcMediaType.PREDICTIVE_CAPTURE_COVER.equals(item.getSomcMediaType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listener interface for the move to helper. All methods are invoked on the main thread.
     */
    public interface MoveToHelperListener {

        /**
         * Called when the moving was complete. This method is called on the main thread.
         *
         * @param moveResult Contains information about the move.
         */
        void onMoveComplete(MoveResult moveResult);

        /**
         * Called when the move process was canceled. This method is called on the main thread.
         *
         * @param moveResult Contains information about the move.
         */
        void onMoveCanceled(MoveResult moveResult);

        /**
         * Called when all items have not been successfully moved due to some failure. This method
         * is called on the main thread.
         *
         * @param moveResult Contains information about the move.
         */
        void onMoveFailed(MoveResult moveResult);
    }

}
