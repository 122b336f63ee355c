package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single choice dialog.
 */
public class SingleChoiceDialogFragment extends DialogFragment {

    /**
     * The fragment ID.
     */
    public static final String FRAGMENT_ID = "single_choice_dialog";

    private static final String TITLE = "title";

    private static final String OPTIONS = "options";

    private static final String SELECTED_POSITION = "selected_position";

    /**
     * Not stored in the arguments, so it is not restored when the fragment is recreated and must
     * be set again.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    /**
     * Provides a new instance of {@link SingleChoiceDialogFragment}.
     *
     * @param titleResId Resource ID for the title
     * @param optionsResId Resource ID for the list of options.
     * @param selectedPosition The position of the currently selected option.
     *            Set to a negative number to have no option highlighted.
     * @return An instance of {@link SingleChoiceDialogFragment}.
     */
    public static SingleChoiceDialogFragment newInstance(final int titleResId,
                                                         final int optionsResId,
                                                         final int selectedPosition) {
        // Resource ids and the position go into the arguments so they survive fragment recreation.
        SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, titleResId);
        args.putInt(OPTIONS, optionsResId);
        args.putInt(SELECTED_POSITION, selectedPosition);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Sets the {@link DialogInterface.OnClickListener} for this dialog,
     * which will be called when an option is clicked.
     *
     * @param listener The listener for when options are clicked
     */
    public void setClickListener(final DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Bundle args = getArguments();

        // Resources are resolved when the dialog is built, so the text follows the current
        // configuration.
        builder.setTitle(getString(args.getInt(TITLE)));
        // A negative position leaves every option unchecked.
        builder.setSingleChoiceItems(getResources().getStringArray(args.getInt(OPTIONS)),
                args.getInt(SELECTED_POSITION), mOnClickListener);

        return builder.create();
    }
}
