/*
 * Shows the inflated progress layout as a modal dialog in a transparent dialog style. newInstance
 * only creates the fragment; the dialog is built when the fragment is shown.
 */
package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.album.R;

/**
 * Fragment for showing a progress overlay as dialog fragment.
 */
public class ProgressOverlayFragment extends DialogFragment {

    /**
     * Id identifying this fragment.
     */
    public static final String FRAGMENT_ID = "progress_overlay";

    /**
     * Create an instance of this fragment.
     * @return The new instance.
     */
    public static ProgressOverlayFragment newInstance() {
        return new ProgressOverlayFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated with a null root because there is no parent yet; the builder then
        // sets it as the dialog content.
        View overlay = inflater.inflate(R.layout.progress_overlay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Album_TransparentDialog)
        .setView(overlay);
        final Dialog deleteDialog = builder.create();
        // Touches outside the overlay do not dismiss it, so a stray tap cannot remove it.
        deleteDialog.setCanceledOnTouchOutside(false);

        return deleteDialog;
    }
}
