package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.sonyericsson.album.R;
import com.sonyericsson.album.folders.FolderTask;
import com.sonyericsson.album.folders.SimpleTextValidator;
import com.sonyericsson.album.folders.StorageUtil;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.StoragePaths;

import java.io.File;
import java.util.Set;

/**
 * Fragment to create new folder in Manage folders.
 */
public class CreateFolderDialog extends DialogFragment implements FolderTask.CompletionListener {
    /**
     * Fragment id.
     */
    public static final String FRAGMENT_ID = "create_folder_dialog";
    /**
     * Invalid char.
     */
    private static final char RESERVED_CHAR = '/'; // reserved character in file system
    /**
     * Only a leading '.' is rejected; a dot elsewhere in the name is allowed.
     */
    private static final char INVALID_INITIAL_CHAR = '.';
    private OnClickListener mPosClickListener;
    private View mMainView;
    private EditText mEditText;
    private Spinner mSpinner;
    private boolean mIsExternalFolderSelected = false;
    private String mFolderName = null;
    private AsyncTaskWrapper<Void, Void, Pair<Set<String>, Set<String>>> mFolderTask;
    private SimpleTextValidator mSimpleTextValidator;
    private AlertDialog mDialog;

    /**
     * Create dialog fragment with init data used by dialog itself.
     *
     * @param posClickListener Callback when Ok button is clicked.
     * @return Dialog fragment.
     */
    public static CreateFolderDialog newInstance(OnClickListener posClickListener) {
        CreateFolderDialog f = new CreateFolderDialog();
        f.mPosClickListener = posClickListener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mMainView is inflated in onCreateDialog, which DialogFragment runs before onCreateView.
        mEditText = (EditText) mMainView.findViewById(R.id.folder_name_input);
        mSpinner = (Spinner) mMainView.findViewById(R.id.folder_location_chooser);

        mEditText.setEnabled(true);
        mEditText.requestFocus();

        // Set selection for Spinner
        StorageUtil.StorageState storageState = StorageUtil.getStorageState(getActivity().getApplicationContext());
        // Without mixed mounted storage, the spinner offers only internal storage and is disabled,
        // so mIsExternalFolderSelected stays false.
        if (storageState != StorageUtil.StorageState.MIXED_MOUNTED) {
            setInternalSpinnerOnly();
        } else {
            updateMountPointSelection();
        }

        // Execute task getting list of folders asynchronously.
        mFolderTask = new FolderTask(getActivity().getApplicationContext(), this, storageState);
        // This runs on the shared pool. The OK button stays disabled until onTaskCompleted
        // installs the validator.
        mFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mFolderTask != null) {
            // The folder scan is cancelled and dropped once the view is gone.
            mFolderTask.cancel(true);
            mFolderTask = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        mMainView = View.inflate(activity, R.layout.create_folder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // 1. Set up title, main view, positive button.
        builder.setTitle(R.string.manage_folder_create_new_folder_title);
        builder.setView(mMainView);

        builder.setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String parentFolder = null;
                if (mIsExternalFolderSelected) {
                    parentFolder = StoragePaths.getInstance(getActivity().getApplicationContext()).getExtCardPath()
                            + Environment.DIRECTORY_PICTURES;
                } else {
                    File primaryStorage = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);
                    parentFolder = primaryStorage.getAbsolutePath();
                }
                String folderInput = mEditText.getText().toString().trim();
                // add '/' to user input as to show: Pictures/test/
                folderInput += "/";
                File destFolder = new File(parentFolder, folderInput);

                String finalFolderName = null;
                // mFolderName holds an existing folder's own spelling when the input matched it
                // ignoring case, so that folder is reused instead of a case variant.
                if (mFolderName != null) {
                    finalFolderName = new File(parentFolder, mFolderName).getAbsolutePath();
                }
                InputFolderNameResult userInputFolder = new InputFolderNameResult(
                        destFolder.getAbsolutePath(), finalFolderName);
                if (mPosClickListener != null) {
                    mPosClickListener.onClickOk(userInputFolder);
                }
            }
        });
        /* 2. Set up cancel button. */
        builder.setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        mDialog = builder.create();

        // Always show the soft keyboard
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        mDialog.setCanceledOnTouchOutside(false);
        // The button only exists once the dialog is shown, so it is disabled here. Only the
        // validator enables it again.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // initially set to disable
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        return mDialog;
    }

    @Override
    public void onTaskCompleted(final Pair<Set<String>, Set<String>> result) {
        // When the task finished getting list of folder, setup components:
        // Notification (TextWatcher) to validate input name as soon as users change folder name
        mSimpleTextValidator = new SimpleTextValidator() {
            @Override
            public void validateInput(String input) {
                // Whitespace-only input counts as empty, so OK stays disabled with no error text.
                input = input.trim();
                if (input.length() <= 0) {
                    updateInputNotification(null, false);
                    return;
                }
                String notificationMsg = isInvalidInput(input);
                // A null message means the input is valid; it clears the error and enables OK.
                updateInputNotification(notificationMsg, TextUtils.isEmpty(notificationMsg));
                //check if there is any existing folder name
                updateInputFolderNameIfExists(result, input);
            }
        };
        mEditText.addTextChangedListener(mSimpleTextValidator);
        mSimpleTextValidator.validateInput(mEditText.getText().toString());

        mEditText.setEnabled(true);

        /* Update the spinner choice to notify user which folder is being edited */
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After switching storage, the name is checked again, so mFolderName refers to the
                // folder list of the selected storage.
                updateMountPointSelection();
                // after select mount point,
                // we need to check new folder must not exist
                mSimpleTextValidator.validateInput(mEditText.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Check input for new folder name.
     *
     * @param input Input name.
     * @return null/empty if input is valid name, otherwise error message will be returned.
     */
    private String isInvalidInput(String input) {
        // Returns null for a valid name. A leading dot is checked before the reserved '/', and
        // each has its own message.
        String errMsg = null;

        int errPos = input.indexOf(INVALID_INITIAL_CHAR);
        if (errPos == 0) {
            errMsg = getString(R.string.album_tips_error_name_folder_txt);
        } else {
            errPos = input.indexOf(RESERVED_CHAR);
            if (errPos >= 0) {
                errMsg = getString(R.string.manage_folder_invalid_input);
            }
        }
        return errMsg;
    }

    private void setInternalSpinnerOnly() {
        String[] list = new String[]{
                getResources().getString(R.string.manage_folder_option_internal)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list);

        mSpinner.setAdapter(adapter);
        mSpinner.setEnabled(false);
    }

    /* Update the notification below edittext */
    private void updateInputNotification(String msg, boolean isInputValid) {
        //update enable for Ok button
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isInputValid);
        //update error message
        mEditText.setError(msg);
    }

    /* Update which storage is selected from the spinner choice */
    private void updateMountPointSelection() {
        // A null selection leaves the current storage flag unchanged.
        String selectedItem = (String) mSpinner.getSelectedItem();
        if (selectedItem != null) {
            String externalStorage = getString(R.string.manage_folder_option_sdcard);
            mIsExternalFolderSelected = externalStorage.equals(selectedItem);
        }
    }

    private void updateInputFolderNameIfExists(Pair<Set<String>, Set<String>> result, String input) {
        // Reset first so a stale match from the other storage or an earlier input never survives.
        // result.first is the external list and result.second is the internal one.
        mFolderName = null;
        if (mIsExternalFolderSelected) {
            mFolderName = getFolderNameIfExists(result.first, input);
        } else {
            mFolderName = getFolderNameIfExists(result.second, input);
        }
    }

    /* centralize checking the folder name here to avoid duplicating */
    private String getFolderNameIfExists(Set<String> nameList, String inputName) {
        // With no list, or empty input, the name is treated as new.
        if (nameList == null) {
            return null;
        }

        if (TextUtils.isEmpty(inputName)) {
            return null;
        }

        String folderNameIfExists = null;
        for (String name : nameList) {
            // Matching ignores case; the first match in set iteration order is returned with its
            // stored spelling.
            if (inputName.equalsIgnoreCase(name)) {
                folderNameIfExists = name;
                break;
            }
        }

        return folderNameIfExists;
    }

    /**
     * Data structure returned by this dialog from user's input name.
     */
    public static class InputFolderNameResult {
        private final String mUserInputFolder;
        private final String mExistFolder;

        /**
         * Constructor.
         *
         * @param userInputFolder absolute path of user input folder.
         * @param existFolder     absolute path of the same folder but existing in the storage.
         */
        private InputFolderNameResult(String userInputFolder, String existFolder) {
            mUserInputFolder = userInputFolder;
            mExistFolder = existFolder;
        }

        /**
         * Get user input folder path.
         *
         * @return User input folder path.
         */
        public String getUserInputFolderPath() {
            return mUserInputFolder;
        }

        /**
         * Get exist folder path.
         *
         * @return Exist folder path.
         */
        public String getExistFolderPath() {
            return mExistFolder;
        }

        /**
         * Get destination folder path.
         *
         * @return Destination folder path.
         */
        public String getDestFolderPath() {
            // An existing folder takes precedence; the typed path is used only when no match was
            // found.
            return TextUtils.isEmpty(mExistFolder) ? mUserInputFolder : mExistFolder;
        }
    }

    /**
     * Callback of OnClickListener to return the folder paths from user's input name.
     */
    public interface OnClickListener {
        public void onClickOk(InputFolderNameResult folderName);
    }
}
