package com.sonyericsson.album.faceeditor.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Dialog to ask the user whether the clicked tag should be deleted or not.
 */
public class TagRemoveDialogFragment extends DialogFragmentBase {

    /**
     * Shows the dialog on the given fragment manager.
     * @param fragmentManager The fragment manager to show the dialog on.
     * @param callback The callback.
     */
    public static void show(final FragmentManager fragmentManager, final DialogFragmentCallback callback) {
        // Only show() sets the callback. Without one, both buttons just dismiss the dialog.
        TagRemoveDialogFragment dialogFragment = new TagRemoveDialogFragment();
        dialogFragment.setCallback(callback);
        // The tag must match the lookup in isShowing(), or that check never finds this dialog.
        dialogFragment.show(fragmentManager, TagRemoveDialogFragment.class.getSimpleName());
    }

    /**
     * Tells if the dialog is being shown.
     * @param fragmentManager The fragment manager.
     * @return true if showing.
     */
    public static boolean isShowing(final FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TagRemoveDialogFragment.class.getSimpleName());
        // instanceof also yields false when no fragment has this tag.
        if (fragment instanceof TagRemoveDialogFragment) {
            return ((TagRemoveDialogFragment)fragment).getDialog().isShowing();
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.face_strings_edit_tag_dialog_confirmation_remove_frame_txt));
        builder.setPositiveButton(R.string.face_strings_edit_tag_dialog_confirmation_remove_frame_btn_delete_txt,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The callback can be null, so a positive click then just closes the
                        // dialog.
                        if (mCallback != null) {
                            mCallback.onPositiveClick();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Same null guard as the positive button.
                if (mCallback != null) {
                    mCallback.onNegativeClick();
                }
            }
        });
        return builder.create();
    }
}
