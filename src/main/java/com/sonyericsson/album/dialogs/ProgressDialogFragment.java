package com.sonyericsson.album.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A progress dialog showing a message from the resources, kept by the fragment manager across
 * configuration changes.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE_ID = "message_id";

    private static final String KEY_OUTSIDE_TOUCH = "outside_touch";

    private static final String KEY_PROGRESS_STYLE = "progress_style";

    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * Creates a cancelable spinner dialog.
     *
     * @param messageId the string resource of the message
     * @param listener called when the dialog is cancelled, may be null
     * @return the dialog fragment
     */
    public static ProgressDialogFragment newInstance(int messageId,
            DialogInterface.OnCancelListener listener) {
        return newInstance(messageId, listener, true);
    }

    /**
     * Creates a spinner dialog.
     *
     * @param messageId the string resource of the message
     * @param listener called when the dialog is cancelled, may be null
     * @param cancelable true if back cancels the dialog
     * @return the dialog fragment
     */
    public static ProgressDialogFragment newInstance(int messageId,
            DialogInterface.OnCancelListener listener, boolean cancelable) {
        return newInstance(messageId, listener, cancelable, false, ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Creates a progress dialog.
     *
     * @param messageId the string resource of the message
     * @param listener called when the dialog is cancelled, may be null
     * @param cancelable true if back cancels the dialog
     * @param canceledOnTouchOutside true if a touch outside the dialog cancels it
     * @param progressStyle {@link ProgressDialog#STYLE_SPINNER} or
     *            {@link ProgressDialog#STYLE_HORIZONTAL}
     * @return the dialog fragment
     */
    public static ProgressDialogFragment newInstance(int messageId,
            DialogInterface.OnCancelListener listener, boolean cancelable,
            boolean canceledOnTouchOutside, int progressStyle) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, messageId);
        args.putBoolean(KEY_OUTSIDE_TOUCH, canceledOnTouchOutside);
        args.putInt(KEY_PROGRESS_STYLE, progressStyle);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        fragment.mOnCancelListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(args.getInt(KEY_PROGRESS_STYLE));
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(args.getInt(KEY_MESSAGE_ID)));
        dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_OUTSIDE_TOUCH));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOnCancelListener = null;
    }
}
