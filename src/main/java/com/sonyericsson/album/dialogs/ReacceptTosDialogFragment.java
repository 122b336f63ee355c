/*
 * Shows a non-dismissable-by-outside-touch alert asking the user to agree or disagree with updated
 * terms, and routes the choice to the two click listeners supplied to newInstance. The listeners
 * live only in instance fields, so newInstance must be used to create the fragment. If the system
 * rebuilds the fragment without them, onCreateDialog dismisses it at once. Three links inside the
 * custom layout each open a URL from a string resource through an ACTION_VIEW intent.
 */
package com.sonyericsson.album.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.album.R;

/**
 * Dialog fragment for the ReacceptTosDialogFragment Dialog.
 */
public class ReacceptTosDialogFragment extends DialogFragment {

    /**
     * Tag under which callers can add or look up this dialog in the fragment manager.
     */
    public static final String FRAGMENT_ID = "reaccept_tos_alert_dialog";

    /**
     * Set only by newInstance and cleared in onDestroy; a null pair in onCreateDialog marks a
     * system-recreated instance.
     */
    private DialogInterface.OnClickListener mNegClickListener;
    private DialogInterface.OnClickListener mPosClickListener;

    /**
     * Creates a new {@link ReacceptTosDialogFragment} dialog.
     *
     * @param posClickListener Listener for when the positive button is clicked
     * @param negClickListener Listener for when the negative button is clicked
     * @return {@link ReacceptTosDialogFragment} instance
     */
    public static ReacceptTosDialogFragment newInstance(DialogInterface.OnClickListener posClickListener, DialogInterface.OnClickListener negClickListener) {

        ReacceptTosDialogFragment dialogFragment = new ReacceptTosDialogFragment();
        Bundle args = new Bundle();
        // The listeners are stored in fields rather than in the argument Bundle, which stays
        // empty, so they do not survive recreation.
        dialogFragment.mNegClickListener = negClickListener;
        dialogFragment.mPosClickListener = posClickListener;
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references to the caller's listeners once the fragment is gone.
        mPosClickListener = null;
        mNegClickListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mPosClickListener == null && mNegClickListener == null) {
            // Recreated by the system without its listeners: the user's choice could not be
            // delivered.
            dismissAllowingStateLoss();
            // onCreateDialog must still return a Dialog, so a blank one is built for the
            // already-dismissed fragment.
            return new AlertDialog.Builder(getActivity()).create();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.pmo_popup_updated_terms_of_service);
        // Inflated with no parent because the builder attaches the view to the dialog itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.reaccept_tos_dialog, null);
        view.findViewById(R.id.link_playmemories_tos).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_tos))));
            }
        });
        view.findViewById(R.id.link_sony_privacy_policy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_sony_privacy_policy))));
            }
        });
        view.findViewById(R.id.link_playmemories_privacy_policy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_playmemories_privacy_policy))));
            }
        });
        builder.setView(view);
        // Disagree maps to the negative button and agree to the positive one, each invoking the
        // supplied listener directly.
        AlertDialog dialog = builder.setNegativeButton(getString(R.string.gui_disagree_txt), mNegClickListener).setPositiveButton(getString(R.string.gui_agree_txt), mPosClickListener).create();
        // Only outside touches are blocked; the back key can still cancel, which calls neither
        // button listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
