/*
 * Copies a cached online image into a hidden temp directory under a cache base directory and
 * reports the resulting file URI. execute asks the Source for data with this object as listener. A
 * FileDataResource result is posted to mHandler, and handleCopy locks it and starts a background
 * copy. The background task prunes old temp files, copies the bytes, and finishes in copyDone,
 * which unlocks the data and notifies the listener. The busy flag allows one job at a time: it is
 * set in execute and cleared by copyDone, a failure, or cancel.
 */
package com.sonyericsson.album.online;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.prirevik.album.FileDataResource;
import com.prirevik.album.Source;
import com.prirevik.album.SourceDataRequestListener;
import com.prirevik.album.StreamDataResource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Class that copies a cached online image to a new location on the disk.
 */
public class CachedOnlineItemCopyer implements SourceDataRequestListener {

    private static final String HIDDEN_DIR_NAME = ".temp";
    /**
     * Pruning runs before each new file is written, so the directory holds at most this many files
     * once a copy finishes.
     */
    private static final int MAX_NUMBER_OF_TEMP_FILES = 5;
    private static final String FILE_SCHEME = "file://";
    private static final int MSG_SEND_COPY_FAILED = 1;
    private static final int MSG_HANDLE_COPY = 2;

    /**
     * Callback interface, that informs caller when copy is done and give result
     * data or when copy failed.
     */
    public interface CopyListener {
        /**
         * Called when copy is done.
         * @param fileUri The location on the disk.
         * @param mimeType The MimeType of the item
         */
        public void onCopyDone(Uri fileUri, String mimeType);

        /**
         * Called when copy failed.
         */
        public void onCopyFailed();
    }

    /**
     * This is the resource locked for the current copy and unlocked in copyDone. The copy task
     * keeps its own reference for use on cancellation.
     */
    private FileDataResource mData;
    private final CopyListener mListener;
    private Source mSource;
    private String mMimeType;
    private Handler mHandler;
    private String mTempDirPath;

    /**
     * While this is true, execute and setCacheDirectory throw IllegalStateException.
     */
    private boolean busy = false;

    private AsyncTask<String, Void, Uri> mCopyTask;

    public CachedOnlineItemCopyer(File cacheBaseDirectory, CopyListener copyListener) {
        // A null directory leaves the path null, and execute then throws until setCacheDirectory
        // supplies one. For example, "/c" becomes "/c/.temp/".
        mTempDirPath = (null != cacheBaseDirectory ? cacheBaseDirectory.getPath() : null);
        if (null != mTempDirPath) {
            mTempDirPath += File.separator + HIDDEN_DIR_NAME + File.separator;
        }
        // A Handler created without a Looper binds to the constructing thread's looper. Source
        // callbacks, from whatever thread they arrive, are therefore handled and reported on that
        // thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_HANDLE_COPY:
                        handleCopy((FileDataResource)msg.obj);
                        break;
                    case MSG_SEND_COPY_FAILED:
                        busy = false;
                        mListener.onCopyFailed();
                        break;
                    default:
                        throw new IllegalArgumentException("Cannot handle message: " + msg.what);
                }
            }
        };
        mListener = copyListener;
    }

    @Override
    public void onRequestCompleted(Source source) {
        // The data was already delivered through onRequestResult, so completion only releases the
        // source.
        source.recycle();
    }

    @Override
    public void onRequestFailed(Source source, Throwable t) {
        // Failure is posted rather than reported directly, so the listener and the busy flag are
        // touched only on the handler thread.
        mHandler.sendEmptyMessage(MSG_SEND_COPY_FAILED);
        source.recycle();
    }

    @Override
    public void onRequestResult(Source source, StreamDataResource data) {
        // Stream data is ignored.
    }

    @Override
    public void onRequestResult(Source source, FileDataResource data) {
        // The resource travels as msg.obj, and the MSG_HANDLE_COPY branch casts it back.
        Message msg = mHandler.obtainMessage(MSG_HANDLE_COPY, data);
        mHandler.sendMessage(msg);
    }

    public void setCacheDirectory(File cacheBaseDirectory) {
        // The background task builds its target path from mTempDirPath, so the path may not change
        // while a job runs.
        if (busy) {
            throw new IllegalStateException("Cannot change cache path while job is running.");
        }
        mTempDirPath = (null != cacheBaseDirectory ? cacheBaseDirectory.getPath() : null);
        if (null != mTempDirPath) {
            mTempDirPath += File.separator + HIDDEN_DIR_NAME + File.separator;
        }
    }

    public void execute(Source source, String mimeType) {
        if (busy) {
            throw new IllegalStateException("Another job is already running.");
        }

        if (mTempDirPath == null) {
            throw new IllegalStateException("Cache directory is not set.");
        }
        // busy is set before the request so that a second execute during the request is rejected.
        busy = true;
        mSource = source;
        mMimeType = mimeType;
        mSource.requestData(this, false, null);
    }

    public void cancel() {
        // Dropping queued messages first stops a pending copy or failure message from reaching the
        // listener after cancel. Neither listener method is called for a cancelled job.
        mHandler.removeCallbacksAndMessages(null);
        if (busy) {
            // The source is recycled once its request has completed or failed, and only a live
            // request is cancelled.
            if (!mSource.isRecycled()) {
                mSource.cancelRequest();
            }
            if (mCopyTask != null) {
                mCopyTask.cancel(true);
                mCopyTask = null;
            }
            busy = false;
        }
    }

    private void handleCopy(FileDataResource data) {
        try {
            mData = data;
            // lock() returns the cached file's path. The lock is released in copyDone, or in the
            // task's onCancelled when the task is cancelled.
            String cachedImagePath = mData.lock();
            mCopyTask = new MirrorCachedImageToDiskTask().execute(cachedImagePath);
        } catch (IOException e) {
            Log.e("Album", e.getMessage());
            // This already runs on the handler thread, so the failure is reported directly.
            busy = false;
            mListener.onCopyFailed();
        }
    }

    /**
     * A null URI means the copy failed. busy is cleared only after the listener returns, so
     * calling execute from inside onCopyDone or onCopyFailed throws.
     */
    private void copyDone(final Uri diskUri) {
        mData.unlock();
        if (null != diskUri) {
            mListener.onCopyDone(diskUri, mMimeType);
        } else {
            mListener.onCopyFailed();
        }
        busy = false;
    }

    /**
     * Gets the local file name in the temp directory. Removes the oldest temp
     * files when the maximum number of temp files is reached.
     */
    private String getLocalFileName(String cachePath) {
        // delete old files from directory
        File dir = new File(mTempDirPath);
        // With five or more files, sorting oldest first and deleting length minus five plus one
        // leaves four, so the new file makes five. For example, seven files means three are
        // deleted. A failed delete is only logged.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (null != files && files.length >= MAX_NUMBER_OF_TEMP_FILES) {
                Arrays.sort(files, new DateComparator());
                final int filesToDelete = files.length - MAX_NUMBER_OF_TEMP_FILES + 1;
                for (int fileIndex = 0; fileIndex < filesToDelete; fileIndex++) {
                    if (!files[fileIndex].delete()) {
                        Log.w("Album", "Failed deleting temp file: " + files[fileIndex].getPath());
                    }
                }
            }
        } else {
            // make the directory if it doesn't exist
            dir.mkdir();
        }

        // get original file name
        String cachedFileName = cachePath.substring(cachePath.lastIndexOf(File.separator) + 1);

        // The name is the last path segment of the cached file plus the extension for the MIME
        // type. For example, ".../abc" with "image/png" gives "abc.png".
        return mTempDirPath + cachedFileName + "."
                + MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);
    }

    private static class DateComparator implements Comparator<File> {

        /**
         * Compares the last modification date.
         * @param file1 The object of interest
         * @param file2 The other object
         * @return the result of comparison.
         */
        @Override
        public int compare(File file1, File file2) {
            // Sorts by ascending modification time, so index 0 is the oldest file.
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    }

    private class MirrorCachedImageToDiskTask extends AsyncTask<String, Void, Uri> {

        /**
         * This is captured when the task is built on the handler thread. onCancelled then unlocks
         * the resource this task was given, even if mData is later reassigned.
         */
        private final FileDataResource mLockedData = mData;

        @Override
        protected void onCancelled() {
            // cancel(true) routes the task here instead of onPostExecute, so this is the only
            // place the lock is released for a cancelled copy.
            mLockedData.unlock();
        }

        @Override
        protected Uri doInBackground(final String... cachedFileName) {
            Uri diskUri = null;
            // The argument is the full path of the cached file returned by lock().
            String cacheFileNamePrefix = cachedFileName[0];
            // Pruning and directory creation run here on the background thread, before the output
            // file is opened.
            final String diskFileName = getLocalFileName(cacheFileNamePrefix);

            InputStream in = null;
            OutputStream out = null;
            try {
                // open files and populate image data
                in = new BufferedInputStream(new FileInputStream(cacheFileNamePrefix));
                out = new BufferedOutputStream(new FileOutputStream(diskFileName));
                int data;
                // Reads one byte per call; the buffered streams keep each read and write from
                // reaching the disk separately.
                while ((data = in.read()) != -1) {
                    out.write(data);
                }
                // create link to the saved image
                diskUri = Uri.parse(FILE_SCHEME + diskFileName);
            } catch (IOException e) {
                Log.e("Album", e.getMessage());
            } finally {
                // The streams are closed whether or not the copy succeeded. A close error is only
                // logged and does not change the returned URI.
                try {
                    if (null != in) {
                        in.close();
                    }
                    if (null != out) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e("Album", e.getMessage());
                }
            }

            return diskUri;
        }

        /**
         * Inform the listener that the item is copied.
         * @param diskUri The {@link Uri} to the location on the disk.
         */
        @Override
        protected void onPostExecute(Uri diskUri) {
            // Runs on the main thread and hands over to copyDone, which does the unlocking and the
            // reporting.
            copyDone(diskUri);
        }
    }
}
