/*
 * Provides, as a dialog fragment, an indeterminate progress dialog that shows the app's loading
 * text.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.sonyericsson.album.R;

/**
 * Indeterminate progress dialog showing a loading message.
 */
public class ProgressDialogFragment extends DialogFragment  {

    /**
     * Fragment tag taken from the simple name of ProgressDialog.
     */
    static final String FRAGMENT_TAG = ProgressDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getActivity().getApplicationContext().getText(R.string.progress_loading));
        return dialog;
    }
}
