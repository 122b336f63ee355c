/*
 * Builds a dialog listing the parent folders of the given files, grouped by storage. newInstance
 * stores the per-storage file map in the fragment arguments. onCreateDialog reads that map back
 * and cuts each folder's storage root prefix using root paths from RecoveryUtils. It then
 * assembles the message from string resources, with internal, SD card and USB sections in that
 * order. Button presses and cancellation go to the inherited mCallback as onOk, onSkip or
 * onCancel, and each is dropped when no callback is set.
 */
package com.sonyericsson.album.recovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.recovery.util.RecoveryUtils;
import com.sonyericsson.album.util.StoragePaths.StorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Dialog Fragment for displaying search result.
 */
public class RecoveryNomediaDialogFragment extends RecoveryDialogFragmentBase {

    static final String TAG = RecoveryNomediaDialogFragment.class.getSimpleName();

    private static final String KEY_NOMEDIA_FILES = "key_nomedia_files";
    private static final String NEWLINE = System.getProperty("line.separator");
    private static final String SPACE = " ";

    /**
     * Create Instance.
     *
     * @param nomediaFiles .nomedia files
     * @return Instance of {@link RecoveryNomediaDialogFragment}
     */
    public static RecoveryNomediaDialogFragment newInstance(@NonNull Map<StorageType, List<File>> nomediaFiles) {
        Bundle args = new Bundle();
        // Copying into a HashMap gives a Serializable map whatever Map implementation the caller
        // passed, so it can be put in the argument bundle and restored when the fragment is
        // re-created.
        args.putSerializable(KEY_NOMEDIA_FILES, new HashMap<>(nomediaFiles));

        RecoveryNomediaDialogFragment fragment = new RecoveryNomediaDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Relies on the arguments set by newInstance; the cast is unchecked.
        final Map<StorageType, List<File>> nomediaFiles =
                (Map<StorageType, List<File>>) args.getSerializable(KEY_NOMEDIA_FILES);
        final Map<StorageType, List<String>> nomediaFilePaths = new HashMap<>();
        // Per storage type, the index at which a folder path is cut so that the storage root is
        // dropped but its trailing separator stays.
        final Map<StorageType, Integer> pathLengths = new HashMap<>();

        final Map<StorageType, String> rootPaths = RecoveryUtils.getRootPaths(getActivity());

        for (Entry<StorageType, String> rootEntry : rootPaths.entrySet()) {
            String rootPath = rootEntry.getValue();
            if (!TextUtils.isEmpty(rootPath)) {
                // Example: a root "/sdcard/" has length 8, so 7 is stored, and cutting
                // "/sdcard/DCIM" at 7 gives "/DCIM". Types whose root is null or empty get no
                // entry here.
                pathLengths.put(rootEntry.getKey(), rootPath.length() - 1);
            }
        }

        for (Entry<StorageType, List<File>> entry : nomediaFiles.entrySet()) {
            List<String> paths = new ArrayList<>();
            List<File> files = entry.getValue();
            if (files != null) {
                for (File file : files) {
                    String path = file.getParent();
                    Integer pathLength = pathLengths.get(entry.getKey());
                    // Files on a storage type with no stored length are skipped, but that type
                    // still gets a list entry below, possibly an empty one.
                    if (path != null && pathLength != null) {
                        String replacedPath = path.substring(pathLength);
                        // A file directly in the root has the parent "/sdcard" (File drops the
                        // trailing slash), which cuts to an empty string at 7, so the root itself
                        // is shown as a lone separator.
                        if (replacedPath.isEmpty()) {
                            replacedPath = File.separator;
                        }
                        paths.add(replacedPath);
                    }
                }
                // A type whose file list is null gets no entry at all; appendSearchedDirectory
                // treats that the same as an empty list.
                nomediaFilePaths.put(entry.getKey(), paths);
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.find_and_fix_problem_nomedia_dialog_body_1_txt)).append(NEWLINE);

        // Only these three storage types are shown, always in this order; folders under any other
        // key in the map do not appear.
        appendSearchedDirectory(stringBuilder, nomediaFilePaths.get(StorageType.INTERNAL),
                getString(R.string.album_internal_memory_txt));
        appendSearchedDirectory(stringBuilder, nomediaFilePaths.get(StorageType.EXTERNAL_CARD),
                getString(R.string.album_sd_card_txt));
        appendSearchedDirectory(stringBuilder, nomediaFilePaths.get(StorageType.EXTERNAL_USB),
                getString(R.string.album_dashboard_tile_usb_txt));

        stringBuilder.append(NEWLINE).append(getString(R.string.find_and_fix_problem_nomedia_dialog_body_2_txt))
                .append(NEWLINE).append(NEWLINE)
                .append(getString(R.string.find_and_fix_problem_nomedia_dialog_body_3_txt));

        // Both listeners are field initialisers, so they already exist when onCreateDialog runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.find_and_fix_problem_nomedia_dialog_title_txt))
                .setMessage(stringBuilder)
                .setNegativeButton(getString(R.string.gui_skip_txt), mNegativeClickListener)
                .setPositiveButton(getString(R.string.find_and_fix_problem_dialog_button_show_txt),
                        mPositiveClickListener);
        return builder.create();
    }

    /**
     * Cancelling the dialog is reported as onCancel, separately from the Skip button's onSkip.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancel(this);
        }
    }

    private final OnClickListener mPositiveClickListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onOk(RecoveryNomediaDialogFragment.this);
            }
        }
    };

    private final OnClickListener mNegativeClickListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mCallback != null) {
                mCallback.onSkip(RecoveryNomediaDialogFragment.this);
            }
        }
    };

    /**
     * Writes the storage label as a heading, then one space-indented line per folder; a null or
     * empty list writes nothing, so no bare heading appears.
     */
    private void appendSearchedDirectory(StringBuilder builder, List<String> dirList, String storageType) {
        if (dirList != null && !dirList.isEmpty()) {
            builder.append(NEWLINE).append(storageType).append(NEWLINE);
            for (String dir : dirList) {
                builder.append(SPACE + dir).append(NEWLINE);
            }
        }
    }

}
