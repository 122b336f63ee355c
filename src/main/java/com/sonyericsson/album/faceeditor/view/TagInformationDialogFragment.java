/*
 * Builds a cancelable alert dialog whose body comes from an inflated scrolling layout, and on OK
 * saves through PreferenceHelper whether this information dialog should be shown again. The choice
 * is read from the layout's checkbox when the button is pressed.
 */
package com.sonyericsson.album.faceeditor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.faceeditor.model.PreferenceHelper;

/**
 * Information dialog fragment.
 */
public class TagInformationDialogFragment extends DialogFragment {

    public static final String TAG_EDIT_FACE_TAG_DIALOG = "edit_face_tag_dialog";

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with no parent, so the XML root's layout parameters are not applied; the view
        // is attached to the dialog further down.
        ScrollView dialogView = (ScrollView)activity.getLayoutInflater().inflate(
                R.layout.information_dialog, null);

        TextView message = (TextView)dialogView.findViewById(R.id.information_body);
        message.setText(getBodyResourceId());

        builder
                .setCancelable(true)
                .setTitle(getTitleResourceId())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The checkbox is looked up in the shown dialog, so it must be part of the
                        // information_dialog layout; otherwise the click fails with an exception.
                        CheckBox neverShowAgain = (CheckBox)((Dialog)dialog)
                                .findViewById(R.id.never_show_dialog_checkbox);
                        if (neverShowAgain == null) {
                            throw new IllegalStateException("Could not find view from dialog");
                        }
                        onPositiveClick(neverShowAgain.isChecked());
                    }
                });

        AlertDialog tempDialog = builder.create();
        // Setting the view after create() still works because the dialog has not been shown yet.
        tempDialog.setView(dialogView);

        return tempDialog;
    }

    private void onPositiveClick(final boolean neverCheckBoxChecked) {
        // The checkbox value is inverted: a ticked box stores false, so the dialog is not shown
        // again.
        PreferenceHelper.newInstance(getActivity()).updateShowInformationDialog(!neverCheckBoxChecked);
    }

    private int getBodyResourceId() {
        return R.string.face_strings_edit_tag_dialog_body_txt;
    }

    private int getTitleResourceId() {
        return R.string.face_strings_edit_tag_dialog_title_txt;
    }

}
