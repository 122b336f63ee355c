package com.sonyericsson.album.recovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Dialog used to inform user of result of the recovery operation.
 */
public class RecoveryResultDialog extends DialogFragment {

    /**
     * Recovery operation completed successfully.
     */
    public static final int STATUS_COMPLETED = 0;
    /**
     * Recovery operation failed. General error.
     */
    public static final int STATUS_FAILED = 1;
    /**
     * Recovery operation failed. System error.
     */
    public static final int STATUS_FAILED_SYSTEM = 2;

    /**
     * Fragment tag used to replace and find the single result dialog.
     */
    static final String TAG = RecoveryResultDialog.class.getSimpleName();

    private static final String KEY_STATUS = "status";

    private RecoveryResultDialogListener mListener;
    private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mListener != null) {
                    mListener.onRecoveryDone(RecoveryResultDialog.this);
                }
            }
        }
    };

    /**
     * Listener interface.
     */
    public interface RecoveryResultDialogListener {
        /**
         * User has been informed about the result of the recovery operation.
         * @param dialog The result dialog
         */
        void onRecoveryDone(DialogFragment dialog);
    }

    /**
     * Create and show result dialog.
     * @param activity Context
     * @param status Result status, one of the STATUS_ constants
     */
    public static void show(RecoveryHostActivity activity, int status) {
        // When the host disallows transactions the result is silently not shown, and
        // onRecoveryDone is never called.
        if (!activity.isTransactionAllowed()) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment dialog = new RecoveryResultDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_STATUS, status);
        dialog.setArguments(args);
        RecoveryResultDialog.show(fragmentManager, dialog,
                RecoveryResultDialog.TAG);
    }

    /**
     * Replace existing dialog, if any, and show the new one.
     * @param fragmentManager Fragment manager
     * @param dialog The dialog fragment.
     * @param tag Tag
     */
    private static synchronized void show(FragmentManager fragmentManager,
            DialogFragment dialog, String tag) {
        DialogFragment existingDialog =
                (DialogFragment) fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (existingDialog != null) {
            transaction.remove(existingDialog);
        }
        dialog.show(transaction, tag);
    }

    /**
     * Check if result dialog is shown.
     * @param activity Context
     * @return True if result dialog is showing
     */
    public static synchronized boolean isShown(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment existingDialog =
                (DialogFragment) fragmentManager.findFragmentByTag(RecoveryResultDialog.TAG);
        return (existingDialog != null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RecoveryResultDialogListener) {
            // Without a listening host, OK and cancel just close the dialog.
            mListener = (RecoveryResultDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.find_and_fix_problem_settings_txt);
        int messageId;
        // A missing status reads as 0, which is STATUS_COMPLETED, so it shows the success text.
        switch (args.getInt(KEY_STATUS)) {
            case STATUS_COMPLETED:
                messageId = R.string.find_and_fix_problem_completed_txt;
                break;
            case STATUS_FAILED_SYSTEM:
                messageId = R.string.find_and_fix_problem_interrupted_detail_txt;
                break;
            case STATUS_FAILED:
                messageId = R.string.find_and_fix_problem_interrupted_txt;
                break;
            // Any unknown status gets the general failure text.
            default:
                messageId = R.string.find_and_fix_problem_interrupted_txt;
                break;
        }
        builder.setMessage(messageId).setPositiveButton(android.R.string.ok, mClickListener);

        return builder.create();
    }

    /**
     * Back press or outside touch cancels the dialog, and this reports it the same way as OK. The
     * OK button dismisses rather than cancels, so the callback fires once per close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onRecoveryDone(RecoveryResultDialog.this);
        }
    }
}
