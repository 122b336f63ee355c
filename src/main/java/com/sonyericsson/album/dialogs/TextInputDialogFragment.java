package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sonyericsson.album.R;

/**
 * Text input dialog.
 */
public class TextInputDialogFragment extends DialogFragment {

    /**
     * The fragment ID.
     */
    public static final String FRAGMENT_ID = "text_input_dialog";

    private static final String TITLE = "title";

    private static final String MESSAGE = "message";

    private static final String DEFAULT_INPUT_TEXT = "default_input_text";

    private static final String CHECK_BOX_TEXT = "check_box_text";

    /**
     * Not stored in the arguments; it must be set before OK can be pressed, because the positive
     * button calls it with no null check.
     */
    private OnClickListener mOnClickListener;

    /**
     * Provides a new instance of {@link TextInputDialogFragment}.
     *
     * @param title The title of the dialog.
     * @param message The message of the dialog (shown in text view).
     * @param defaultInputText
     *            The default text for the input field, can be empty or null
     * @return An instance of {@link TextInputDialogFragment}.
     */
    public static TextInputDialogFragment newInstance(final String title, final String message,
            final String defaultInputText) {
        // CHECK_BOX_TEXT is left out here, so it reads back as null and the check box is hidden.
        TextInputDialogFragment dialog = new TextInputDialogFragment();
        Bundle args = new Bundle();

        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(DEFAULT_INPUT_TEXT, defaultInputText);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Provides a new instance of {@link TextInputDialogFragment} where an optional
     * default text can be shown for the check box.
     *
     * @param title The title of the dialog.
     * @param message The message of the dialog (shown in text view).
     * @param defaultInputText
     *            The default text for the input field, can be empty or null
     * @param checkBoxText
     *            If null, or empty string: The options are not
     *            shown, if other: the text will be shown as description of the
     *            checkbox.
     * @return An instance of {@link TextInputDialogFragment}.
     */
    public static TextInputDialogFragment newInstance(final String title, final String message,
            final String defaultInputText, final String checkBoxText) {
        TextInputDialogFragment dialog = new TextInputDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(CHECK_BOX_TEXT, checkBoxText);
        // Order of these puts does not matter; each key is read separately in onCreateDialog.
        args.putString(DEFAULT_INPUT_TEXT, defaultInputText);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Sets the {@link OnClickListener} that will be invoked when
     * the 'OK'-button is pressed.
     *
     * @param listener The listener to be used when the 'OK'-button is pressed
     */
    public void setClickListener(final OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(args.getString(TITLE));

        View view = View.inflate(activity, R.layout.text_input_dialog, null);
        final EditText inputField = (EditText)view.findViewById(R.id.text_input_dialog);
        // A null or empty default leaves the field empty.
        inputField.setText(args.getString(DEFAULT_INPUT_TEXT));
        // Puts the caret after the default text, e.g. after the 7th character for "Holiday".
        inputField.setSelection(inputField.getText().length());

        TextView text = (TextView)view.findViewById(R.id.text_input_dialog_message);
        text.setText(args.getString(MESSAGE));

        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
        String checkBoxText = args.getString(CHECK_BOX_TEXT);
        // Text is set even when empty; visibility alone decides whether the check box is shown.
        checkBox.setText(checkBoxText);
        if (TextUtils.isEmpty(checkBoxText)) {
            // GONE, not INVISIBLE, so the hidden check box takes no space in the layout.
            checkBox.setVisibility(View.GONE);
        }

        builder.setView(view);
        builder.setPositiveButton(activity.getString(R.string.gui_ok_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Reads the text and check state at click time, which is why both views are final
                // locals captured here.
                mOnClickListener.onClickOk(inputField.getText().toString(), checkBox.isChecked());
            }
        });
        // A null listener lets the negative button simply close the dialog.
        builder.setNegativeButton(activity.getString(R.string.gui_cancel_txt), null);
        return builder.create();
    }

    /**
     * The 'OK'-button click listener
     */
    public interface OnClickListener {

        /**
         * The 'OK'-button listener.
         *
         * @param input The input entered
         * @param checked The check box state
         */
        void onClickOk(final String input, final boolean checked);
    }
}
