package com.sonyericsson.album.faceeditor.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Tells that another person already has the typed name: the positive answer goes back to change it, the negative keeps it.
 */
public class DuplicateNameDialogFragment extends DialogFragmentBase {

    private static final String ARG_NAME = "name";

    /**
     * Shows the dialog.
     *
     * @param fragmentManager the fragment manager to show the dialog on.
     * @param name the typed name.
     * @param callback told of the answer.
     */
    public static void show(final FragmentManager fragmentManager, final String name, final DialogFragmentCallback callback) {
        DuplicateNameDialogFragment dialogFragment = new DuplicateNameDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        dialogFragment.setArguments(args);
        dialogFragment.setCallback(callback);
        dialogFragment.show(fragmentManager, DuplicateNameDialogFragment.class.getSimpleName());
    }

    /**
     * Closes the dialog if it is shown.
     *
     * @param fragmentManager the fragment manager.
     */
    public static void dismiss(final FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(DuplicateNameDialogFragment.class.getSimpleName());
        if (fragment instanceof DuplicateNameDialogFragment) {
            ((DuplicateNameDialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.face_strings_dialog_duplicate_name_txt, getArguments().getString(ARG_NAME)));
        builder.setPositiveButton(R.string.face_strings_dialog_duplicate_name_btn_change_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mCallback != null) {
                    mCallback.onPositiveClick();
                }
            }
        });
        builder.setNegativeButton(R.string.face_strings_dialog_duplicate_name_btn_keep_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mCallback != null) {
                    mCallback.onNegativeClick();
                }
            }
        });
        return builder.create();
    }
}
