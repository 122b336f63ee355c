package com.sonyericsson.album.faceeditor.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Asks whether the tagged face should become the photo of the contact it was named after.
 */
public class ContactPhotoDialogFragment extends DialogFragmentBase {

    /**
     * Shows the dialog.
     *
     * @param fragmentManager the fragment manager to show the dialog on.
     * @param callback told of the answer.
     */
    public static void show(final FragmentManager fragmentManager, final DialogFragmentCallback callback) {
        ContactPhotoDialogFragment dialogFragment = new ContactPhotoDialogFragment();
        dialogFragment.setCallback(callback);
        dialogFragment.show(fragmentManager, ContactPhotoDialogFragment.class.getSimpleName());
    }

    /**
     * Closes the dialog if it is shown.
     *
     * @param fragmentManager the fragment manager.
     */
    public static void dismiss(final FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(ContactPhotoDialogFragment.class.getSimpleName());
        if (fragment instanceof ContactPhotoDialogFragment) {
            ((ContactPhotoDialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.face_strings_dialog_contact_photo_txt);
        builder.setPositiveButton(R.string.face_strings_dialog_contact_photo_btn_set_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (mCallback != null) {
                    mCallback.onPositiveClick();
                }
            }
        });
        builder.setNegativeButton(R.string.face_strings_dialog_contact_photo_btn_skip_txt, new DialogInterface.OnClickListener() {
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
