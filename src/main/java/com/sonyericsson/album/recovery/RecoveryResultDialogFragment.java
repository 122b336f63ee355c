/*
 * Shows the final outcome of a recovery run with a single OK button. newInstance stores a message
 * state in the arguments. onCreateDialog shows the completed text for MESSAGE_TYPE_COMPLETED and
 * the interrupted text for any other value. OK is forwarded to the inherited mCallback as onOk and
 * cancellation as onCancel, each only when a callback is set.
 */
package com.sonyericsson.album.recovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Dialog Fragment for displaying recovery finish.
 */
public class RecoveryResultDialogFragment extends RecoveryDialogFragmentBase {

    static final String TAG = RecoveryResultDialogFragment.class.getSimpleName();

    static final int MESSAGE_TYPE_COMPLETED = 0;
    /**
     * Only MESSAGE_TYPE_COMPLETED is tested for, so this value and any other non-zero value give
     * the same interrupted message.
     */
    static final int MESSAGE_TYPE_FAILED_REASON_ERROR = 1;

    private static final String MESSAGE_STATE_KEY = "message_state_key";

    /**
     * Create Instance.
     *
     * @param messageState message state key
     * @return Instance of {@link RecoveryResultDialogFragment}
     */
    static RecoveryResultDialogFragment newInstance(int messageState) {
        Bundle args = new Bundle();
        // Kept in the arguments so the same message is shown again if the fragment is re-created.
        args.putInt(MESSAGE_STATE_KEY, messageState);

        RecoveryResultDialogFragment fragment = new RecoveryResultDialogFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Resources resources = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(resources.getString(R.string.find_and_fix_problem_settings_txt));

        // Example: newInstance(1) makes this test false, so the else branch sets the interrupted
        // text.
        if (args.getInt(MESSAGE_STATE_KEY) == MESSAGE_TYPE_COMPLETED) {
            builder.setMessage(resources.getString(R.string.find_and_fix_problem_completed_txt));
        } else {
            builder.setMessage(resources.getString(R.string.find_and_fix_problem_interrupted_txt));
        }
        // OK is the only button; closing by back key goes through onCancel instead of onOk.
        builder.setPositiveButton(android.R.string.ok, mPositiveClickListener);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancel(this);
        }
    }

    private final OnClickListener mPositiveClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onOk(RecoveryResultDialogFragment.this);
            }
        }
    };

}
