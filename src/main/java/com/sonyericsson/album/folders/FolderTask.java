package com.sonyericsson.album.folders;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.StoragePaths;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Asynchronous task that retrieves list of folders in the root picture directory and returns the
 * result as a set of strings.
 */
public class FolderTask extends AsyncTaskWrapper<Void, Void, Pair<Set<String>, Set<String>>> {

    private CompletionListener mCompleteListener;

    /**
     * CompletionListener's callback interface
     */
    public interface CompletionListener {
        /**
         * Callback triggered when task completes.
         *
         * @param foldersResult Sets of folders on the SD card and in internal storage.
         */
        public void onTaskCompleted(Pair<Set<String>, Set<String>> foldersResult);
    }

    private StorageUtil.StorageState mStorageState;
    private Context mContext;

    /**
     * Creates new {@code FolderTask}
     * @param context The caller context.
     * @param listener The completion listener.
     * @param storageState The current state of storage.
     */
    public FolderTask(Context context, CompletionListener listener, StorageUtil.StorageState storageState) {
        mContext = context;
        mCompleteListener = listener;
        mStorageState = storageState;
    }

    @Override
    protected Pair<Set<String>, Set<String>> doInBackground(Void... param) {
        Set<String> sdFolderSet = null;
        // SD card folders are listed only in MIXED_MOUNTED state. Otherwise the first element of
        // the pair stays null.
        if (!isCancelled() && (!isCancelled() && mStorageState == StorageUtil.StorageState.MIXED_MOUNTED)) {
            // DIRECTORY_PICTURES is appended with no separator, so getExtCardPath() must end with
            // one.
            String sdCardPath = StoragePaths.getInstance(mContext).getExtCardPath() + Environment.DIRECTORY_PICTURES;
            sdFolderSet = getDirs(new File(sdCardPath));
        }

        if (!isCancelled()) {
            // The second element lists internal Pictures. A cancelled task returns null instead of
            // a pair.
            return Pair.create(sdFolderSet, getDirs(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Set<String>, Set<String>> result) {
        mCompleteListener.onTaskCompleted(result);
    }

    /**
     * Returns list of folders in the specified directory.
     * Will attempt to create the directory if it does not exist.
     *
     * @param dir The specified directory.
     * @return Set of directory names or null if the directory does not exist and cannot be created.
     */
    private Set<String> getDirs(File dir) {
        // mkdir() creates only the last path element. A missing parent makes this return null.
        if (!dir.isDirectory() && !dir.mkdir()) {
            return null;
        }
        File[] dirs = dir.listFiles();
        if (dirs != null) {
            Set<String> dirSet = new HashSet<String>(dirs.length);
            for (File folder : dirs) {
                // On cancellation, the folders collected so far are returned as a partial set.
                if (isCancelled()) {
                    return dirSet;
                }
                if (folder.isDirectory()) {
                    dirSet.add((folder.getName()));
                }
            }
            return dirSet;
        }
        // listFiles() returns null on an I/O error, and that null is passed on to the caller.
        return null;
    }
}
