/*
 * A DialogFragment that lists the '.nomedia' paths found, grouped by storage volume, and offers
 * clear and skip buttons. show puts a copy of the paths in the fragment arguments and, in one
 * transaction, replaces any dialog with the same tag. onCreateDialog sorts each path by the
 * storage root it starts with, turns it into a readable form and builds the message text. The
 * positive button, the negative button and cancelling are forwarded to the host activity's
 * listener, which onAttach takes when the activity implements the interface.
 */
package com.sonyericsson.album.recovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.recovery.util.RecoveryUtils;
import com.sonyericsson.album.util.StoragePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * The class of a dialog that enumerate every '.nomedia' file found in the storages before
 * recovery. The dialog shows the file path of '.nomedia' files and a question whether they should
 * be removed or not.
 */
public class RecoveryNoMediaListDialog extends DialogFragment {
    /**
     * show, isShown and the replacement of an earlier instance all find the dialog through this
     * tag.
     */
    static final String TAG = "RecoveryNoMediaListDialog";
    private static final String KEY_FILE_PATHS = "file_paths";
    /**
     * Platform line separator, used both between paragraphs and between the listed paths.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Indents each listed path by one space under its volume title.
     */
    private static final String HALF_SPACE = " ";

    private RecoveryNoMediaListDialogListener mListener;
    /**
     * Positive maps to ok and negative to skip; any other button value is ignored.
     */
    private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    if (mListener != null) {
                        mListener.onNoMediaListOk(RecoveryNoMediaListDialog.this);
                    }
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    if (mListener != null) {
                        mListener.onNoMediaListSkip(RecoveryNoMediaListDialog.this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Show the dialog.
     *
     * @param activity the owner activity.
     * @param filePaths the paths of '.nomedia' files.
     */
    public static synchronized void show(RecoveryHostActivity activity, List<String> filePaths) {
        // Requests made while the host is paused are dropped, and so is a null list. An empty list
        // is still shown.
        if (!activity.isTransactionAllowed()) {
            return;
        }
        if (filePaths == null) {
            return;
        }

        final FragmentManager fm = activity.getFragmentManager();
        final DialogFragment instance = new RecoveryNoMediaListDialog();
        final Bundle args = new Bundle();
        // Bundle needs an ArrayList; the copy also keeps later changes to the caller's list out of
        // the arguments.
        args.putStringArrayList(KEY_FILE_PATHS, new ArrayList<>(filePaths));
        instance.setArguments(args);

        // The old dialog is removed and the new one shown in the same transaction, so only the new
        // instance stays under TAG.
        final DialogFragment existing = (DialogFragment)fm.findFragmentByTag(TAG);
        final FragmentTransaction tr = fm.beginTransaction();
        if (existing != null) {
            tr.remove(existing);
        }
        instance.show(tr, TAG);
    }

    /**
     * Check whether the dialog is being shown or not.
     *
     * @param activity the owner activity.
     * @return true if shown.
     */
    public static synchronized boolean isShown(Activity activity) {
        // True while a fragment with TAG is added, whether or not its window is visible.
        return activity.getFragmentManager().findFragmentByTag(TAG) != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a listener, button clicks and cancels do nothing.
        if (activity instanceof RecoveryNoMediaListDialogListener) {
            mListener = (RecoveryNoMediaListDialogListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context appContext = getActivity().getApplicationContext();

        // Taking the paths from the arguments lets the dialog be rebuilt after the fragment is
        // recreated.
        final ArrayList<String> filePaths = getArguments().getStringArrayList(KEY_FILE_PATHS);
        List<String> sdCards = new ArrayList<>();
        List<String> extCards = new ArrayList<>();
        List<String> extUsbs = new ArrayList<>();
        StoragePaths sp = StoragePaths.getInstance(appContext);
        String sdCard = sp.getSdCardPath();
        String extCard = sp.getExtCardPath();
        String extUsb = sp.getExtUsbPath();
        if (filePaths != null) {
            for (String filePath : filePaths) {
                // The first matching root wins, in the order internal, SD card, USB, and null or
                // empty roots are skipped. With root /x, the path /x/DCIM/.nomedia goes to the
                // internal list. Paths under no root are only logged and not shown.
                if (!TextUtils.isEmpty(sdCard) && filePath.startsWith(sdCard)) {
                    sdCards.add(RecoveryUtils.getReadablePath(filePath, sdCard));
                } else if (!TextUtils.isEmpty(extCard) && filePath.startsWith(extCard)) {
                    extCards.add(RecoveryUtils.getReadablePath(filePath, extCard));
                } else if (!TextUtils.isEmpty(extUsb) && filePath.startsWith(extUsb)) {
                    extUsbs.add(RecoveryUtils.getReadablePath(filePath, extUsb));
                } else {
                    Logger.d(LogCat.RECOVERY, "Unknown storage path : " + filePath);
                }
            }
        }

        StringBuilder msg = new StringBuilder();
        String body1 = getString(R.string.find_and_fix_problem_nomedia_dialog_body_1_txt);
        String body2 = getString(R.string.find_and_fix_problem_nomedia_dialog_body_2_txt);
        String body3 = getString(R.string.find_and_fix_problem_nomedia_dialog_body_3_txt);
        // The three body strings are separated by blank lines, with a line break after the last
        // one.
        msg.append(body1)
                .append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR)
                .append(body2)
                .append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR)
                .append(body3)
                .append(LINE_SEPARATOR);

        // A section is added only for a non-empty group, in the order internal memory, SD card,
        // USB.
        if (!sdCards.isEmpty()) {
            String title = getString(R.string.album_internal_memory_txt);
            addPathsInVolume(msg, title, sdCards);
        }
        if (!extCards.isEmpty()) {
            String title = getString(R.string.album_sd_card_txt);
            addPathsInVolume(msg, title, extCards);
        }
        if (!extUsbs.isEmpty()) {
            String title = getString(R.string.album_dashboard_tile_usb_txt);
            addPathsInVolume(msg, title, extUsbs);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.find_and_fix_problem_nomedia_dialog_title_txt)
                .setMessage(msg)
                .setNegativeButton(R.string.gui_skip_txt, mClickListener)
                .setPositiveButton(R.string.find_and_fix_problem_dialog_button_clear_txt,
                        mClickListener)
                .create();
    }

    /**
     * Each section starts with a blank line and the volume title, followed by one indented line
     * per path. Empty readable paths are left out.
     */
    private static void addPathsInVolume(StringBuilder msg, String title, List<String> paths) {
        msg.append(LINE_SEPARATOR)
                .append(title)
                .append(LINE_SEPARATOR);
        for (String filePath : paths) {
            if (TextUtils.isEmpty(filePath)) {
                continue;
            }

            msg.append(HALF_SPACE)
                    .append(filePath)
                    .append(LINE_SEPARATOR);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onNoMediaListCancel(this);
        }
    }

    /**
     * An interface to listen to the dialog's events.
     */
    public interface RecoveryNoMediaListDialogListener {
        /**
         * Called when the dialog's ok button is clicked.
         *
         * @param dialog this object.
         */
        void onNoMediaListOk(DialogFragment dialog);

        /**
         * Called when the dialog's skip button is clicked.
         *
         * @param dialog this object.
         */
        void onNoMediaListSkip(DialogFragment dialog);

        /**
         * Called when the dialog is cancelled.
         *
         * @param dialog this object.
         */
        void onNoMediaListCancel(DialogFragment dialog);
    }
}
