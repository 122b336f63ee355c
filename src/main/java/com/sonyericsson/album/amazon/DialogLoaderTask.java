package com.sonyericsson.album.amazon;

import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;

/**
 * Loads a dialog's data off the UI thread and then shows the dialog. Cancelling stops the load
 * through the signal and dismisses a dialog already shown.
 *
 * @param <T> the data the dialog shows
 */
abstract class DialogLoaderTask<T> extends AsyncTask<Void, Void, T> {

    private final CancellationSignal mSignal = new CancellationSignal();
    private AlertDialogFragment mDialog;

    /**
     * Loads the data; runs on a worker thread.
     *
     * @return the data
     */
    protected abstract T onDoInBackground();

    /**
     * Shows the dialog; runs on the UI thread.
     *
     * @param data the loaded data
     * @return the dialog shown, or null when none is shown
     */
    protected abstract AlertDialogFragment onShowDialog(T data);

    /**
     * @return the signal the load should pass to its queries
     */
    protected CancellationSignal getSignal() {
        return mSignal;
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            return onDoInBackground();
        } catch (OperationCanceledException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(T data) {
        if (!isCancelled() && !mSignal.isCanceled() && data != null) {
            mDialog = onShowDialog(data);
        }
    }

    /**
     * Stops the load and dismisses the dialog if it is shown.
     */
    void cancel() {
        mSignal.cancel();
        cancel(true);
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }
}
