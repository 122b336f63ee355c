/*
 * Shows a horizontal progress bar for a running recovery with a single Cancel button. The owner
 * pushes values through setProgress while the dialog is shown. Both the Cancel button and dialog
 * cancellation reach the inherited mCallback as onCancel, and only when a callback is set.
 */
package com.sonyericsson.album.recovery;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Dialog Fragment for displaying recovery progress.
 */
public class RecoveryProgressDialogFragment extends RecoveryDialogFragmentBase {

    static final String TAG = RecoveryProgressDialogFragment.class.getSimpleName();

    static RecoveryProgressDialogFragment newInstance() {
        return new RecoveryProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources resources = getResources();

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(resources.getString(R.string.find_and_fix_problem_settings_txt));
        dialog.setMessage(resources.getString(R.string.find_and_fix_problem_processing_txt));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null formats hide the percentage and the count text, leaving only the bar.
        dialog.setProgressPercentFormat(null);
        dialog.setProgressNumberFormat(null);
        // A tap outside the dialog no longer dismisses it; the back key can still cancel it, which
        // onCancel reports.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
                mNegativeClickListener);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancel(this);
        }
    }

    /**
     * No maximum is set, so the value is measured against ProgressDialog's default of 100. Calls
     * made before the dialog exists or after it is gone do nothing, because getDialog returns null
     * then.
     */
    void setProgress(int progress) {
        final ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /**
     * The Cancel button is reported exactly like a cancel of the dialog itself, so the callback
     * need not tell the two apart.
     */
    private final OnClickListener mNegativeClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onCancel(RecoveryProgressDialogFragment.this);
            }
        }
    };

}
