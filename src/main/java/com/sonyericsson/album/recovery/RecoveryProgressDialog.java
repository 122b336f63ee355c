/*
 * Shows recovery progress as a horizontal ProgressDialog hosted in a DialogFragment, which is
 * added to and found again through the activity's fragment manager under TAG. The two public show
 * methods put the mode, cancel-button flag and, for determinate mode, max and progress into the
 * arguments bundle. onCreateDialog builds the dialog from that bundle, and an on-show listener
 * applies max and progress. The static setters look the fragment up by TAG and pass the new values
 * to the live ProgressDialog. They do nothing when no fragment or dialog exists yet. The cancel
 * button reaches the host activity only if it implements RecoveryProgressDialogListener.
 */
package com.sonyericsson.album.recovery;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Progress dialog to show when running recovery operation.
 */
public class RecoveryProgressDialog extends DialogFragment {
    /**
     * Every static helper looks the fragment up by this tag. Because show removes any fragment
     * already under it, only the newest progress dialog is tracked.
     */
    static final String TAG = RecoveryProgressDialog.class.getSimpleName();

    /**
     * Argument keys are written by the public show methods and read back in onCreateDialog and its
     * on-show listener.
     */
    private static final String KEY_MAX = "max";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_INDETERMINATE_MODE = "indeterminate_mode";
    private static final String KEY_SHOW_CANCEL = "show_cancel";

    private RecoveryProgressDialogListener mListener;
    /**
     * Only the negative button is forwarded. That button exists only when KEY_SHOW_CANCEL is true,
     * which holds in determinate mode.
     */
    private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                // mListener stays null unless the host activity implements the listener interface,
                // and then the click reports nothing.
                if (mListener != null) {
                    mListener.onProgressCancel(RecoveryProgressDialog.this);
                }
            }
        }
    };

    /**
     * Listener interface.
     */
    public interface RecoveryProgressDialogListener {
        /**
         * Recovery operation has been cancelled, e.g. user pushed cancel button.
         * @param dialog Dialog cancelled
         */
        void onProgressCancel(DialogFragment dialog);
    }

    /**
     * Create and show progress dialog in indeterminate state.
     * @param activity Context
     */
    public static void show(RecoveryHostActivity activity) {
        // When transactions are not allowed, no dialog is created and the caller gets no sign of
        // it.
        if (!activity.isTransactionAllowed()) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment dialog = new RecoveryProgressDialog();
        Bundle args = new Bundle();
        // Indeterminate mode stores no max or progress, and the on-show listener skips them
        // because the dialog reports itself indeterminate.
        args.putBoolean(RecoveryProgressDialog.KEY_INDETERMINATE_MODE, true);
        args.putBoolean(RecoveryProgressDialog.KEY_SHOW_CANCEL, false);
        dialog.setArguments(args);
        RecoveryProgressDialog.show(fragmentManager, dialog,
                RecoveryProgressDialog.TAG);
    }

    /**
     * Create and show progress dialog with determinate progress.
     * @param activity Context
     * @param max Max progress value, ie the total number of steps.
     * @param progress Progress value
     */
    public static void show(RecoveryHostActivity activity, int max, int progress) {
        if (!activity.isTransactionAllowed()) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment dialog = new RecoveryProgressDialog();
        Bundle args = new Bundle();
        // For example, show(activity, 10, 3) stores max 10 and progress 3, which the on-show
        // listener applies once the dialog appears.
        args.putInt(RecoveryProgressDialog.KEY_MAX, max);
        args.putInt(RecoveryProgressDialog.KEY_PROGRESS, progress);
        args.putBoolean(RecoveryProgressDialog.KEY_INDETERMINATE_MODE, false);
        args.putBoolean(RecoveryProgressDialog.KEY_SHOW_CANCEL, true);
        dialog.setArguments(args);
        RecoveryProgressDialog.show(fragmentManager, dialog,
                RecoveryProgressDialog.TAG);
    }

    /**
     * Replace existing dialog, if any, and show the new one.
     * @param fragmentManager Fragment manager
     * @param dialog The dialog fragment.
     * @param tag Tag
     */
    private static synchronized void show(FragmentManager fragmentManager,
            DialogFragment dialog, String tag) {
        // The old dialog is removed in the same transaction that adds the new one, so the
        // replacement goes through a single commit.
        DialogFragment existingDialog =
                (DialogFragment) fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (existingDialog != null) {
            transaction.remove(existingDialog);
        }
        // DialogFragment.show adds the fragment under the tag and commits the transaction.
        dialog.show(transaction, tag);
    }

    /**
     * Check if progress dialog is shown.
     * @param activity Context
     * @return True if progress dialog is showing
     */
    public static synchronized boolean isShown(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment existingDialog =
                (DialogFragment) fragmentManager.findFragmentByTag(RecoveryProgressDialog.TAG);
        // This reports whether any fragment is registered under TAG, not whether its window is
        // currently visible.
        return (existingDialog != null);
    }

    /**
     * Set max progress value.
     * @param activity Context
     * @param max Max progress value
     */
    public static synchronized void setMax(Activity activity, int max) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The cast assumes that only this class is ever added under TAG.
        RecoveryProgressDialog dialog =
                (RecoveryProgressDialog) fragmentManager
                        .findFragmentByTag(RecoveryProgressDialog.TAG);
        // Calls made before the dialog is shown, or after it is gone, are silently dropped.
        if (dialog != null) {
            dialog.setMax(max);
        }
    }

    /**
     * Set progress value.
     * @param activity Context
     * @param progress Progress value;
     */
    public static synchronized void setProgress(Activity activity, int progress) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        RecoveryProgressDialog dialog =
                (RecoveryProgressDialog) fragmentManager
                        .findFragmentByTag(RecoveryProgressDialog.TAG);
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /**
     * Set progress status to completed by setting progress value to max.
     * @param activity Context
     */
    public static synchronized void setProgressCompleted(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        RecoveryProgressDialog dialog =
                (RecoveryProgressDialog) fragmentManager
                        .findFragmentByTag(RecoveryProgressDialog.TAG);
        if (dialog != null) {
            // This sets progress to whatever max the live dialog currently has.
            dialog.setProgressCompleted();
        }
    }

    /**
     * Dismiss progress dialog.
     * @param activity Context
     */
    public static synchronized void dismiss(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment existingDialog =
                (DialogFragment) fragmentManager.findFragmentByTag(RecoveryProgressDialog.TAG);
        if (existingDialog != null) {
            // Avoid problem if called when activity is being stopped
            existingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is taken from the host activity on attach, so callbacks follow the activity
        // the fragment is attached to.
        if (activity instanceof RecoveryProgressDialogListener) {
            mListener = (RecoveryProgressDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Resources resources = getResources();
        final Bundle args = getArguments();

        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(R.string.find_and_fix_problem_settings_txt);
        dialog.setMessage(resources.getString(R.string.find_and_fix_problem_processing_txt));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCanceledOnTouchOutside(false);
        // A missing key falls back to indeterminate.
        dialog.setIndeterminate(args.getBoolean(KEY_INDETERMINATE_MODE, true));
        // Null formats hide both the "n/max" text and the percentage under the bar.
        dialog.setProgressNumberFormat(null);
        dialog.setProgressPercentFormat(null);

        if (args.getBoolean(KEY_SHOW_CANCEL, false)) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    resources.getString(android.R.string.cancel), mClickListener);
        }

        // Max and progress come from the arguments, not from later setter calls, because the
        // setters never update the bundle. If the dialog is built again, it starts from the values
        // it was first shown with.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                if (dialog instanceof ProgressDialog) {
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    if (!progressDialog.isIndeterminate()) {
                        // getInt returns 0 for a missing key, so a bundle without max or progress
                        // gives an empty bar.
                        progressDialog.setMax(args.getInt(KEY_MAX));
                        progressDialog.setProgress(args.getInt(KEY_PROGRESS));
                    }
                }
            }
        });

        // With cancelling off, back presses are ignored and only the cancel button, when present,
        // ends the dialog through the listener.
        setCancelable(false);

        return dialog;
    }

    private void setMax(int max) {
        // getDialog is null before onCreateDialog has run and after the dialog is torn down. That
        // is why each instance setter checks it.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMax(max);
        }
    }

    private void setProgressCompleted() {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            // With max 10, progress becomes 10 and the bar shows as full.
            dialog.setProgress(dialog.getMax());
        }
    }

    private void setProgress(int progress) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }
}
