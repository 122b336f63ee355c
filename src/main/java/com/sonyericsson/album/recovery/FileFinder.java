package com.sonyericsson.album.recovery;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Asynchronous utility for finding files by name.
 */
public class FileFinder extends AsyncTask<FileFinder.TargetDirectory, Void, List<String>> {

    private final String mFilename;
    private boolean mSortEnabled;
    private boolean mIgnoreHiddenDirectories;
    /**
     * Zero means the scan starts without waiting.
     */
    private long mMinDurationMillis = 0L;
    /**
     * Filled only on completion and cleared in onPreExecute; stays empty after a cancel.
     */
    private List<String> mResults = new ArrayList<String>();

    /**
     * Held weakly so the task does not keep the listener alive; once it is collected, callbacks
     * are skipped.
     */
    private WeakReference<FileFinderListener> mListener;

    /**
     * Constructor.
     *
     * @param filename the target filename to be found.
     * @param listener {@link FileFinderListener} to handle callbacks. Held weakly.
     */
    public FileFinder(final String filename, final FileFinderListener listener) {
        mFilename = filename;
        mListener = new WeakReference<FileFinderListener>(listener);
    }

    /**
     * Set whether the results should be sorted.
     *
     * @param sort whether the results should be sorted.
     * @return the {@link FileFinder} instance for convenience.
     */
    public FileFinder setSortEnabled(boolean sort) {
        mSortEnabled = sort;
        return this;
    }

    /**
     * Set whether hidden directories should not be checked at all. Hidden directories
     * and subsequent directories should not be scanned if set.
     *
     * @param ignore whether hidden directories should be ignored.
     * @return the {@link FileFinder} instance for convenience.
     */
    public FileFinder setIgnoreHiddenDirectories(boolean ignore) {
        mIgnoreHiddenDirectories = ignore;
        return this;
    }

    /**
     * Set minimum duration in milliseconds.
     *
     * @param idleDuration minimum duration in milliseconds.
     * @return the {@link FileFinder} instance for convenience.
     */
    public FileFinder setMinimumDuration(final long idleDuration) {
        mMinDurationMillis = idleDuration;
        return this;
    }

    @Override
    @MainThread
    protected void onPreExecute() {
        mResults.clear();
        FileFinderListener l = mListener.get();
        if (l != null) {
            l.onFileFinderStart();
        }
    }

    @Override
    protected List<String> doInBackground(TargetDirectory... paths) {
        try {
            // The scan waits this long before it starts. An interrupt ends the wait early and the
            // scan still runs. A negative value makes Thread.sleep throw IllegalArgumentException.
            Thread.sleep(mMinDurationMillis);
        } catch (InterruptedException e) {
            // Ignored, the search proceeds anyway.
        }
        // With no paths the list is empty.
        List<String> results = find(Arrays.asList(paths), mIgnoreHiddenDirectories);
        if (mSortEnabled) {
            // Plain String order on absolute paths, so case-sensitive: "/B" sorts before "/a".
            Collections.sort(results);
        }
        return results;
    }

    /**
     * For each directory, its matches are added before its subdirectories are searched by
     * recursion. The hidden check runs on every directory as it is entered, nested ones included.
     */
    private List<String> find(List<TargetDirectory> directories,
            boolean ignoreHiddenDirectories) {
        List<String> list = new ArrayList<String>();
        for (TargetDirectory target : directories) {
            if (isCancelled()) {
                break;
            }
            final File dir = target.get();
            final boolean isIncludingSubDirectories = target.includeSubdirectories();
            // Missing, non-directory and, if asked, hidden entries are skipped without notice.
            if (!dir.exists() || !dir.isDirectory() || (ignoreHiddenDirectories && dir.isHidden())) {
                continue;
            }

            final File[] files = dir.listFiles();
            // listFiles gives null when the directory cannot be read.
            if (files == null || files.length == 0) {
                continue;
            }

            final List<TargetDirectory> subDirs = new ArrayList<TargetDirectory>();

            for (File file : files) {
                // Returns the partial list at once. Subdirectories already gathered for this
                // directory are not searched.
                if (isCancelled()) {
                    // abort while we're looping files
                    return list;
                }
                if (!file.exists()) {
                    continue;
                }
                // A directory whose name matches is recorded and then not descended into.
                if (hasTargetFilename(file)) {
                    list.add(file.getAbsolutePath());
                } else if (isIncludingSubDirectories && file.isDirectory()) {
                    // A subdirectory is only added when the flag is true, so nested targets always
                    // keep it true.
                    subDirs.add(new TargetDirectory(file, isIncludingSubDirectories));
                }
            }
            if (!subDirs.isEmpty()) {
                list.addAll(find(subDirs, ignoreHiddenDirectories));
            }
        }
        return list;
    }

    /**
     * Verify {@link File} against the set name for this {@link FileFinder}.
     *
     * @param file the {@link File} to be verified.
     * @return if {@link File} has an equivalent target filename.
     */
    private boolean hasTargetFilename(final File file) {
        String filename = file.getName();
        // Name only, ignoring case: "IMG.JPG" matches a target of "img.jpg". mFilename must be
        // non-null.
        if (mFilename.equalsIgnoreCase(filename)) {
            return true;
        }
        return false;
    }

    @Override
    @MainThread
    protected void onPostExecute(List<String> list) {
        // A cancelled task reports cancellation, never completion.
        if (isCancelled()) {
            onCancelled();
            return;
        }
        onCompleted(list);
    }

    @Override
    @MainThread
    protected void onCancelled() {
        FileFinderListener l = mListener.get();
        if (l != null) {
            l.onFileFinderCancelled();
        }
    }

    @MainThread
    private void onCompleted(List<String> list) {
        // Appends; results from an earlier run were removed in onPreExecute.
        mResults.addAll(list);
        FileFinderListener l = mListener.get();
        if (l != null) {
            l.onFileFinderCompleted(list);
        }
    }

    /**
     * Convenience method for acquiring completed results.
     *
     * @return completed results.
     */
    public List<String> getResults() {
        // The live list, empty until the task completes.
        return mResults;
    }

    /**
     * Callbacks on {@link FileFinder} changed.
     */
    public interface FileFinderListener {

        /**
         * Callback on start.
         */
        public void onFileFinderStart();

        /**
         * Callback on completion. Will pass on the results found.
         *
         * @param results collected result paths.
         */
        public void onFileFinderCompleted(List<String> results);

        /**
         * Callback on task cancelled.
         */
        public void onFileFinderCancelled();

    }

    /**
     * Wrapper class to keep state.
     */
    public static class TargetDirectory {
        private final File mDirectory;
        private final boolean mIncludeSubdirectories;

        /**
         * Constructor.
         *
         * @param path the path to scan.
         * @param includeSubdirectories whether subdirectories should be included.
         */
        public TargetDirectory(final String path, final boolean includeSubdirectories) {
            this(new File(path), includeSubdirectories);
        }

        /**
         * Constructor.
         *
         * @param f the {@link File} to scan.
         * @param includeSubdirectories whether subdirectories should be included.
         */
        public TargetDirectory(final File f, final boolean includeSubdirectories) {
            mDirectory = f;
            mIncludeSubdirectories = includeSubdirectories;
        }

        /**
         * Getter.
         *
         * @return the {@link File}.
         */
        public File get() {
            return mDirectory;
        }

        /**
         * Getter.
         *
         * @return whether subdirectories should be included.
         */
        public boolean includeSubdirectories() {
            return mIncludeSubdirectories;
        }

        @Override
        public String toString() {
            return "PATH=" + mDirectory.getAbsolutePath() + ", INCLUDE_DIRS="
                    + mIncludeSubdirectories;
        }
    }
}
