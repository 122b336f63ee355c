/*
 * Rebuilds its dialog from the Result stored in its arguments, so the dialog survives recreation,
 * and finishes the host activity once the last stacked dialog is dismissed. Use newInstance so
 * that the arguments hold the result.
 */
package com.sonyericsson.album.amazon.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class NotificationDialogFragment extends DialogFragment {

    public static final String TAG = "NotificationDialogFragment";

    private static final String KEY_ARGUMENT = "key_argument";

    /**
     * Use this factory method to create a new instance of this
     * fragment using the provided parameters.
     *
     * @param result the result parameter.
     * @return A new instance of fragment NotificationDialogFragment.
     */
    public static NotificationDialogFragment newInstance(Result result) {
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ARGUMENT, result);

        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        Result result = null;
        if (bundle != null) {
            result = (Result) bundle.getSerializable(KEY_ARGUMENT);
        }
        if (result == null) {
            // Without a result it falls back to the plain Dialog from DialogFragment instead of
            // failing.
            return super.onCreateDialog(savedInstanceState);
        }

        // The cast is unchecked. build then receives the same result the builder was obtained
        // from.
        Result.BuilderInterface<Result> builder = (Result.BuilderInterface<Result>) result.getBuilderInterface();

        FragmentActivity activity = getActivity();
        return builder.build(activity, result);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Skipped while the activity is already finishing. A count of at most one means no
            // other stacked dialog remains, so the host is closed. When more entries remain, as
            // after onNewIntent stacks a second dialog, the activity stays for them.
            if (!activity.isFinishing()) {
                int count = activity.getSupportFragmentManager().getBackStackEntryCount();
                if (count <= 1) {
                    activity.finish();
                }
            }
        }
    }
}
