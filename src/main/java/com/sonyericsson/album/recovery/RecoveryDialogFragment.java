/*
 * Shows the introductory find-and-fix dialog, whose message is three resource strings joined by
 * blank lines, and forwards the user's choice to the hosting activity through the Callback set
 * when the fragment attaches. The confirm button maps to onOk, while both the cancel button and
 * cancelling the dialog itself map to onCancel; the activity tells this dialog apart from the
 * others by its TAG.
 */
package com.sonyericsson.album.recovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.album.R;

public class RecoveryDialogFragment extends RecoveryDialogFragmentBase {

    /**
     * The activity compares each dialog's tag against this value in its callbacks, so the dialog
     * must be shown under this tag.
     */
    static final String TAG = RecoveryDialogFragment.class.getSimpleName();

    private final DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onCancel(RecoveryDialogFragment.this);
            }
        }
    };

    private final DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onOk(RecoveryDialogFragment.this);
            }
        }
    };

    static RecoveryDialogFragment newInstance() {
        RecoveryDialogFragment instance = new RecoveryDialogFragment();
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(resources.getString(R.string.find_and_fix_problem_settings_txt));
        builder.setMessage(resources.getString(R.string.find_and_fix_problem_dialog_body_1_txt)
                + "\n\n"
                + resources.getString(R.string.find_and_fix_problem_dialog_body_2_txt)
                + "\n\n"
                + resources.getString(R.string.find_and_fix_problem_dialog_body_3_txt));
        builder.setNegativeButton(android.R.string.cancel, mNegativeClickListener);
        builder.setPositiveButton(resources.getString(R.string.
                find_and_fix_problem_dialog_button_find_and_fix_txt), mPositiveClickListener);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancel(this);
        }
    }
}
