/*
 * Shows a dialog with one text field for naming a new project and returns the name to the caller
 * as an Intent extra. Builder stores the title, message, default name and button labels in the
 * fragment arguments, and onCreate reads them back before onCreateDialog builds the view. Every
 * edit is checked by isInvalidInput, which shows an error on the field and enables or disables the
 * positive button. mResult keeps the last name that passed the check. onClick and onCancel both
 * report mResult, as either an affirmative or a dismissive result, and then finish the dialog.
 */
package com.velnenor.album.cinema.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.BaseDialogFragment;
import com.velnenor.album.cinema.common.dialog.OnDialogResultListener;
import com.velnenor.album.cinema.common.os.Bundles;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.FileUtils;

import java.io.File;

public class ProjectNameInputDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private static final char INVALID_FIRST_CHAR = '.';
    /**
     * String resource ids for the button labels; onCreateDialog leaves out a button whose id is 0.
     */
    protected int mAffirmativeAction;
    protected int mDismissiveAction;
    private EditText mEditText;
    private CharSequence mMessage;
    protected String mTitle;

    public static Builder create(@NonNull Context context) {
        return new Builder(context);
    }

    public static class Builder extends BaseDialogFragment.BuilderBase<Builder, ProjectNameInputDialog> {
        public Builder(@NonNull Context context) {
            super(context, ProjectNameInputDialog.class);
        }

        public Builder setTitle(int resId) {
            this.mArgs.putInt(ProjectNameInputDialog.EXTRA_TITLE_RES, resId);
            return this;
        }

        public Builder setMessage(int resId) {
            this.mArgs.putInt(ProjectNameInputDialog.EXTRA_MESSAGE_RES, resId);
            return this;
        }

        public Builder setDefaultProjectName(String defaultName) {
            this.mArgs.putString(ProjectNameInputDialog.EXTRA_DEFAULT_PROJECT_NAME, defaultName);
            return this;
        }

        public Builder setAffirmativeAction(int resId) {
            this.mArgs.putInt(ProjectNameInputDialog.EXTRA_AFFIRMATIVE_ACTION, resId);
            return this;
        }

        public Builder setDismissiveAction(int resId) {
            this.mArgs.putInt(ProjectNameInputDialog.EXTRA_DISMISSIVE_ACTION, resId);
            return this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        Bundle args = getArguments();
        // The current mTitle is passed as the default, so the title stays unset unless the
        // arguments carry a nonzero title resource.
        this.mTitle = getTitle(context, args, this.mTitle);
        this.mMessage = getMessage(context, args, "");
        this.mAffirmativeAction = Bundles.getInt(args, EXTRA_AFFIRMATIVE_ACTION, android.R.string.ok);
        this.mDismissiveAction = Bundles.getInt(args, EXTRA_DISMISSIVE_ACTION, android.R.string.cancel);
        this.mDefaultProjectName = Bundles.getString(args, EXTRA_DEFAULT_PROJECT_NAME, "");
        // A missing title selects style 1 and a present title selects style 0, so the choice
        // follows whether a title will be shown.
        setStyle(TextUtils.isEmpty(this.mTitle) ? 1 : 0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateDialog runs before onStart, so mEditText is already set here. Text already in
        // the field is checked again, so an invalid name shows its error and the positive button
        // stays disabled.
        if (!TextUtils.isEmpty(this.mEditText.getText())) {
            String errMessage = isInvalidInput(this.mEditText.getText().toString());
            if (errMessage != null) {
                notifyError(errMessage);
                updateEnableButton(false, ((AlertDialog) getDialog()).getButton(-1));
            }
        }
        this.mEditText.requestFocus();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(this.mTitle)) {
            builder.setTitle(this.mTitle);
        }
        if (this.mAffirmativeAction != 0) {
            builder.setPositiveButton(this.mAffirmativeAction, this);
        }
        if (this.mDismissiveAction != 0) {
            builder.setNegativeButton(this.mDismissiveAction, this);
        }
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View customView = inflater.inflate(R.layout.dialog_project_name_input, null);
        TextView messageView = (TextView) customView.findViewById(R.id.txt_message);
        messageView.setText(this.mMessage);
        this.mEditText = (EditText) customView.findViewById(R.id.edit);
        TextWatcher textWatcher = new TextWatcher() {
            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String projectName = s.toString();
                // Empty input clears the error but disables the positive button; mResult keeps its
                // previous value.
                if (projectName.length() <= 0) {
                    ProjectNameInputDialog.this.notifyError(null);
                    ProjectNameInputDialog.this.updateEnableButton(false, ((AlertDialog) ProjectNameInputDialog.this.getDialog()).getButton(-1));
                    return;
                }
                // mResult is updated only when the check returns null, so it holds the last valid
                // name or its empty starting value.
                String errMessage = ProjectNameInputDialog.this.isInvalidInput(projectName);
                ProjectNameInputDialog.this.notifyError(errMessage);
                ProjectNameInputDialog.this.updateEnableButton(TextUtils.isEmpty(errMessage), ((AlertDialog) ProjectNameInputDialog.this.getDialog()).getButton(-1));
                if (errMessage != null) {
                    return;
                }
                ProjectNameInputDialog.this.mResult = projectName;
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
            }
        };
        builder.setView(customView);
        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not close it; back still cancels it through onCancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public void onShow(DialogInterface dialogInterface) {
                // The default name is entered and fully selected, so typing replaces it. A valid,
                // non-empty default becomes the result at once. Otherwise the positive button
                // starts disabled.
                if (TextUtils.isEmpty(ProjectNameInputDialog.this.mEditText.getText())) {
                    ProjectNameInputDialog.this.mEditText.setText(ProjectNameInputDialog.this.mDefaultProjectName);
                    ProjectNameInputDialog.this.mEditText.selectAll();
                    if (ProjectNameInputDialog.this.isInvalidInput(ProjectNameInputDialog.this.mDefaultProjectName) == null && !TextUtils.isEmpty(ProjectNameInputDialog.this.mDefaultProjectName)) {
                        ProjectNameInputDialog.this.mResult = ProjectNameInputDialog.this.mEditText.getText().toString();
                    } else {
                        ProjectNameInputDialog.this.updateEnableButton(false, ((AlertDialog) ProjectNameInputDialog.this.getDialog()).getButton(-1));
                    }
                } else {
                    String currentName = ProjectNameInputDialog.this.mEditText.getText().toString();
                    if (ProjectNameInputDialog.this.isInvalidInput(currentName) == null) {
                        ProjectNameInputDialog.this.mResult = currentName;
                    }
                }
                // The watcher is attached only after the initial text is set, so filling in the
                // default does not run the per-keystroke checks a second time.
                ProjectNameInputDialog.this.mEditText.addTextChangedListener(textWatcher);
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // Keeps the soft keyboard open while the dialog is shown, so the user can type at
            // once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons send the same mResult, and only the result code tells the caller which one
        // was pressed; any other button code counts as dismissive.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                setResult(OnDialogResultListener.RESULT_DISMISSIVE, getResult());
                break;
            case DialogInterface.BUTTON_POSITIVE:
                setResult(OnDialogResultListener.RESULT_AFFIRMATIVE, getResult());
                break;
            default:
                setResult(OnDialogResultListener.RESULT_DISMISSIVE, getResult());
                break;
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or another cancel is reported like the negative button, with the current mResult
        // attached.
        setResult(OnDialogResultListener.RESULT_DISMISSIVE, getResult());
        finish();
    }

    /**
     * Null arguments keep the default, and a stored resource id of 0 is treated as absent.
     */
    private static String getTitle(Context context, Bundle args, String defaultValue) {
        int titleRes;
        if (args == null) {
            return defaultValue;
        }
        if (args.containsKey(EXTRA_TITLE_RES) && (titleRes = args.getInt(EXTRA_TITLE_RES)) != 0) {
            defaultValue = context.getString(titleRes);
        }
        return defaultValue;
    }

    private static CharSequence getMessage(Context context, Bundle args, String defaultValue) {
        int messageRes;
        if (args == null) {
            return defaultValue;
        }
        if (args.containsKey(EXTRA_MESSAGE_RES) && (messageRes = args.getInt(EXTRA_MESSAGE_RES)) != 0) {
            defaultValue = context.getString(messageRes);
        }
        return defaultValue;
    }

    @NonNull
    private Intent getResult() {
        Intent intent = new Intent();
        // The caller reads the name under EXTRA_RESULT; it is "" if no valid name was ever
        // entered.
        intent.putExtra(EXTRA_RESULT, this.mResult);
        return intent;
    }

    public static final String EXTRA_RESULT = EXTRA + "RESULT";
    private static final String EXTRA_TITLE_RES = EXTRA + "TITLE_RES";
    private static final String EXTRA_DEFAULT_PROJECT_NAME = EXTRA + "DEFAULT_PROJECT_NAME";
    private static final String EXTRA_MESSAGE_RES = EXTRA + "MESSAGE_RES";
    private static final String EXTRA_AFFIRMATIVE_ACTION = EXTRA + "AFFIRMATIVE_ACTION";
    private static final String EXTRA_DISMISSIVE_ACTION = EXTRA + "DISMISSIVE_ACTION";
    /**
     * Characters rejected anywhere in a name; isInvalidChar fails on the first one it finds.
     */
    private final char[] INVALID_CHAR_LIST = {'\\', '/', ':', ',', ';', '*', '?', '\"', '<', '>', '|'};
    private String mResult = "";
    private String mDefaultProjectName = "";

    /**
     * Returns the error text to show, or null when the name is acceptable. Checks run in order: a
     * leading dot (code 46), then any listed character, then an existing project. For example,
     * ".clip" fails the first check, "a/b" fails the second, and a name whose folder under
     * CINEMA_PROJECT_DIR already holds .project_info fails the third. The file-system check runs
     * on every keystroke.
     */
    private String isInvalidInput(String projectName) {
        if (projectName.indexOf(46) == 0) {
            return getString(R.string.cine_arch_error_message_invalid_initial_character_txt);
        }
        if (isInvalidChar(projectName)) {
            return getString(R.string.cine_arch_error_message_invalid_character_txt);
        }
        // A project with this name already exists if its info file is present
        if (new File(FileUtils.concat(Constants.CINEMA_PROJECT_DIR + "/" + projectName, ".project_info")).exists()) {
            return getString(R.string.cine_arch_error_message_duplicate_name_txt);
        }
        return null;
    }

    private boolean isInvalidChar(String s) {
        for (char ch : this.INVALID_CHAR_LIST) {
            if (s.indexOf(ch) >= 0) {
                return true;
            }
        }
        return false;
    }

    private void notifyError(String errMessage) {
        this.mEditText.setError(errMessage);
    }

    private void updateEnableButton(boolean isValid, Button button) {
        button.setEnabled(isValid);
    }
}
