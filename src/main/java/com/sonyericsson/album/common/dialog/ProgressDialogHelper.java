package com.sonyericsson.album.common.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

/**
 * Helper class to help manage progress dialog.
 */
public class ProgressDialogHelper {

    private static final boolean CANCELABLE_WITH_BACK_KEY = false;

    private final Activity mActivity;
    private ProgressDialog mDialog;

    /**
     * Constructor.
     *
     * @param activity to be used for creating dialogs
     */
    public ProgressDialogHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Show progress dialog with spinner style.
     *
     * @param message resource id for a message to show in body of the dialog
     */
    public void showWithSpinner(int message) {
        show(0, message, ProgressDialog.STYLE_SPINNER, 0, CANCELABLE_WITH_BACK_KEY, null, false);
    }

    /**
     * Show progress dialog with horizontal bar style set in determinate mode.
     *
     * @param title resource id for a title to show in body of the dialog
     * @param message resource id for a message to show in body of the dialog
     * @param max the maximum value that can be set on the progress bar
     * @param listener to be added for a cancel button
     */
    public void showWithHorizontalBar(int title, int message, int max,
            DialogInterface.OnClickListener listener) {
        show(title, message, ProgressDialog.STYLE_HORIZONTAL, max, false, listener, false);
    }

    /**
     * Show progress dialog with horizontal bar style set in determinate mode.
     *
     * @param message resource id for a message to show in body of the dialog
     * @param max the maximum value that can be set on the progress bar
     */
    public void showWidthHorizontalBar(@StringRes int message, int max) {
        showWithHorizontalBar(0, message, max, null);
    }

    /**
     * Show progress dialog with horizontal bar style set in indeterminate mode.
     *
     * @param message resource id for a message to show in body of the dialog
     */
    public void showIndeterminateHorizontalBar(@StringRes int message) {
        show(0, message, ProgressDialog.STYLE_HORIZONTAL, 0, false, null, true);
    }

    /**
     * Set progress value.
     *
     * @param progress new progress value
     */
    public void setProgress(int progress) {
        if (mDialog != null) {
            mDialog.setProgress(progress);
        }
    }

    /**
     * Cancel current progress dialog.
     */
    public void cancel() {
        if (mDialog == null) {
            return;
        }
        // A destroyed activity has no window left to cancel the dialog from, but the reference is
        // still cleared.
        if (!mActivity.isDestroyed()) {
            mDialog.cancel();
        }
        mDialog = null;
    }

    private void show(int title, int message, int style, int max, boolean cancelable,
            DialogInterface.OnClickListener listener, boolean isIndeterminate) {
        // Ids of 0 or less count as absent, and the title or message is then left unset.
        String titleText = title > 0 ? mActivity.getString(title) : null;
        String messageText = message > 0 ? mActivity.getString(message) : null;

        show(titleText, messageText, style, max, cancelable, listener, isIndeterminate);
    }

    private void show(String title, String message, int style, int max, boolean cancelable,
            DialogInterface.OnClickListener listener, boolean isIndeterminate) {
        // Only one dialog is kept; showing a new one cancels the previous one.
        if (mDialog != null) {
            mDialog.cancel();
        }
        mDialog = new ProgressDialog(mActivity);
        mDialog.setIndeterminate(isIndeterminate);
        if (isIndeterminate) {
            // Hides the percentage text, which means nothing without a known maximum.
            mDialog.setProgressPercentFormat(null);
        }
        mDialog.setCancelable(cancelable);
        // Hides the "current/max" text for every style.
        mDialog.setProgressNumberFormat(null);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel callback from an older dialog must not clear the reference to the newer
                // one that replaced it.
                if (mDialog != dialog) {
                    return;
                }
                mDialog = null;
            }
        });
        if (title != null) {
            mDialog.setTitle(title);
        }
        if (message != null) {
            mDialog.setMessage(message);
        }
        // A max of 0 keeps ProgressDialog's default maximum.
        if (max > 0) {
            mDialog.setMax(max);
        }
        mDialog.setProgressStyle(style);
        if (listener != null) {
            String text = mActivity.getString(android.R.string.cancel);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        }
        mDialog.show();
    }
}
