/*
 * Finds every file with a given name across storage on a background thread and hands the results,
 * grouped by storage type, to registered listeners on the main thread. doInBackground first checks
 * only the direct children of each storage root from RecoveryUtils. It then walks each configured
 * search path recursively and merges the hits into one list per storage type. Listeners are added
 * and removed on the main thread and are notified from onPostExecute. Cancelling stops the walk
 * early.
 */
package com.sonyericsson.album.recovery;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.sonyericsson.album.recovery.util.RecoveryUtils;
import com.sonyericsson.album.util.StoragePaths.StorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Search file.
 */
public class SearchFileTask extends AsyncTask<Void, Void, Map<StorageType, List<File>>> {
    private final Context mContext;
    private final String mTargetFileName;
    /**
     * As a HashSet, adding the same listener twice still notifies it once, and the order of
     * notification is not defined.
     */
    private final Set<SearchCompleteListener> mListenerSet = new HashSet<>();
    /**
     * Interface for an object that notifies the finish event for {@link SearchFileTask}.
     */
    interface SearchCompleteListener {
        /**
         * It's called when finish searching files.
         *
         * @param foundFiles Not null map of found files per storage type.
         */
        void onSearchComplete(Map<StorageType, List<File>> foundFiles);
    }

    /**
     * Constructor.
     *
     * @param context {@link Context}
     * @param targetFileName File name to search
     */
    public SearchFileTask(@NonNull Context context, @NonNull String targetFileName) {
        mContext = context;
        mTargetFileName = targetFileName;
    }

    @Override
    protected Map<StorageType, List<File>> doInBackground(Void... params) {
        Map<StorageType, List<File>> foundFiles = new HashMap<>();

        Map<StorageType, String> rootPaths = RecoveryUtils.getRootPaths(mContext);
        for (Entry<StorageType, String> rootEntry : rootPaths.entrySet()) {
            // Passing false means subdirectories of a root are not entered here; only the search
            // paths are walked deeply.
            List<File> foundFileList = searchFile(new File(rootEntry.getValue()), false);
            // Types with no hits get no key, so every list in the map is non-empty; the map itself
            // may be empty but is never null.
            if (!foundFileList.isEmpty()) {
                foundFiles.put(rootEntry.getKey(), foundFileList);
            }
        }

        Map<StorageType, List<String>> searchPaths = RecoveryUtils.getSearchPaths(mContext);
        for (Entry<StorageType, List<String>> searchPathEntry : searchPaths.entrySet()) {
            List<File> fileList = new ArrayList<>();
            for (String path : searchPathEntry.getValue()) {
                List<File> foundFileList = searchFile(new File(path), true);
                fileList.addAll(foundFileList);
            }

            if (!fileList.isEmpty()) {
                StorageType storageType = searchPathEntry.getKey();
                // A type that already has root hits gets its search-path hits appended to the same
                // list; otherwise the new list becomes its entry.
                List<File> files = foundFiles.get(storageType);
                if (files == null) {
                    foundFiles.put(storageType, fileList);
                } else {
                    files.addAll(fileList);
                }
            }
        }
        return foundFiles;
    }

    @Override
    protected void onPostExecute(Map<StorageType, List<File>> foundFiles) {
        super.onPostExecute(foundFiles);
        for (SearchCompleteListener listener : mListenerSet) {
            listener.onSearchComplete(foundFiles);
        }
    }

    /**
     * Collects files whose name equals mTargetFileName exactly, case included. Hidden directories
     * are never entered, but a matching file is added whether it is hidden or not. listFiles
     * returns null for a missing or unreadable path, and that yields an empty list.
     */
    private List<File> searchFile(File root, boolean shouldIncludeSubDirectory) {
        List<File> foundFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                // Checked before each entry so cancellation stops the walk promptly; the files
                // found so far are returned.
                if (isCancelled()) {
                    return foundFiles;
                }
                if (file.isDirectory()) {
                    if (!file.isHidden() && shouldIncludeSubDirectory) {
                        foundFiles.addAll(searchFile(file, true));
                    }
                } else {
                    if (mTargetFileName.equals(file.getName())) {
                        foundFiles.add(file);
                    }
                }
            }
        }
        return foundFiles;
    }

    @MainThread
    void addListener(SearchCompleteListener listener) {
        if (listener != null) {
            mListenerSet.add(listener);
        }
    }

    @MainThread
    void removeListener(SearchCompleteListener listener) {
        if (listener != null) {
            mListenerSet.remove(listener);
        }
    }
}
