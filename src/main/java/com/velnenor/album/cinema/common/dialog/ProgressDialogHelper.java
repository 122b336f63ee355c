package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Progress dialog implementation, progress bar can be updated.
 */
public class ProgressDialogHelper {

    /**
     * Holds at most one dialog, because show cancels the previous one first.
     */
    private ProgressDialog mProgressDialog;
    private final Activity mActivity;

    private static final boolean CANCELABLE_WITH_BACK_KEY = false;

    public ProgressDialogHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Show simplified progress bar dialog
     *
     * @param resId Message
     */
    public void showWithHorizontalBar(int resId) {
        // A title id of 0 means no title. With no listener, no cancel button is added even though
        // cancel text is passed.
        show(0, resId, ProgressDialog.STYLE_HORIZONTAL, CANCELABLE_WITH_BACK_KEY, null, false, android.R.string.cancel, null);
    }

    /**
     * Show simplified progress bar dialog
     *
     * @param resId Message
     * @param listener On click about cancel this dialog.
     */
    public void showWithHorizontalBar(int resId, DialogInterface.OnClickListener listener, int cancelResId, String numberFormat) {
        show(0, resId, ProgressDialog.STYLE_HORIZONTAL, CANCELABLE_WITH_BACK_KEY, listener, false, cancelResId, numberFormat);

    }

    /**
     * Set progress bar progress and max
     *
     * @param progress 進捗度
     * @param max      最大値
     */
    public void setProgress(int progress, int max) {
        // Ignored before the first show and after the dialog was cancelled.
        if (mProgressDialog == null) {
            return;
        }

        /* 最大値を設定、プログレスを設定 */
        mProgressDialog.setMax(max);
        // setMax goes first so the progress is applied against the new maximum.
        mProgressDialog.setProgress(progress);
        // A max of 0 or less switches to indeterminate, for example when the total is unknown.
        if (max <= 0) {
            mProgressDialog.setIndeterminate(true);
        } else {
            mProgressDialog.setIndeterminate(false);
        }
    }

    /**
     * Dispose this dialog
     */
    public void dismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Show progress dialog
     *
     * @param titleId   Title
     * @param messageId Message
     * @param style     スタイル ProgressDialog#STYLE_SPINNER / ProgressDialog#STYLE_HORIZONTAL
     * @param cancelable Cancelable
     * @param listener  Listener.
     * @param indeterminate Is the dialog percentage indeterminate
     * @param cancelTextId Cancel button text resource
     * @param numberFormat Number format, NULL for no number
     */
    private void show(int titleId, int messageId, int style,
                      boolean cancelable, DialogInterface.OnClickListener listener, boolean indeterminate, int cancelTextId, String numberFormat) {
        String message = null;
        // Ids of 0 or less mean no text.
        if (messageId > 0) {
            message = mActivity.getString(messageId);
        }
        String title = null;
        if (titleId > 0) {
            title = mActivity.getString(titleId);
        }

        String cancelText = null;
        if (cancelTextId > 0) {
            cancelText = mActivity.getString(cancelTextId);
        }

        show(title, message, style, cancelable, listener, indeterminate, cancelText, numberFormat);

    }

    public boolean isShowing() {
        if (mProgressDialog == null) return false;
        return mProgressDialog.isShowing();

    }

    /**
     * Show progress dialog
     *
     * @param title     Title
     * @param message   Message
     * @param style     Style ProgressDialog#STYLE_SPINNER / ProgressDialog#STYLE_HORIZONTAL
     * @param cancelable Cancelable
     * @param listener  Listener
     * @param indeterminate Is the dialog percentage indeterminate
     * @param cancelText Cancel button text
     * @param numberFormat Number format, NULL for no number
     */
    private void show(String title, String message, int style,
                      boolean cancelable, DialogInterface.OnClickListener listener, boolean indeterminate, String cancelText, String numberFormat) {
        if (mProgressDialog != null) {
            // Cancelled rather than dismissed so its cancel listener runs. That listener may run
            // after the field already holds the new dialog.
            mProgressDialog.cancel();
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIndeterminate(indeterminate);
        mProgressDialog.setCancelable(cancelable);
        if (numberFormat != null) {
            // The percent label is hidden and the count uses the format. For example, "%1d/%2d"
            // shows 3/10.
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.setProgressNumberFormat(numberFormat);
        } else {
            // Null hides the count label.
            mProgressDialog.setProgressNumberFormat(null);
        }
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This identity check keeps a late cancel of a replaced dialog from clearing the
                // new one.
                if (mProgressDialog != dialog) {
                    // Cancel of an already replaced dialog
                    return;
                }
                // Once cleared, setProgress, dismiss and isShowing treat the dialog as gone.
                mProgressDialog = null;
            }
        });
        if (title != null) {
            mProgressDialog.setTitle(title);
        }
        if (message != null) {
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.setProgressStyle(style);
        // A cancel button exists only when a listener is given.
        if (listener != null) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    cancelText, listener);
        }
        mProgressDialog.show();

    }
}
