package com.sonyericsson.album.online.playmemories;

import android.content.ContentResolver;

import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Searches the PlayMemories database for the online ids of items with certain file hashes.
 */
public class FileHashSearcher {

    private final ContentResolver mResolver;

    /**
     * Not final, so setListener can swap the listener or clear it. While it is null, finished
     * results are dropped.
     */
    private Callback mListener;

    /**
     * Holds only the most recently started task.
     */
    private AsyncTaskWrapper<String, Void, HashMap<String, String>> mTask;

    /**
     * Constructs a file hash searcher.
     * @param resolver content resolver with access to the Play Memories database.
     * @param listener Callback to be notified on completion.
     */
    public FileHashSearcher(ContentResolver resolver, Callback listener) {
        if (resolver == null) {
            throw new IllegalArgumentException("resolver cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Callback listener cannot be null");
        }
        mResolver = resolver;
        mListener = listener;
    }

    /** Sets the listener for online URL result callback
     *
     * @param listener Callback to be notified on completion.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * Initiates a search for stored items with an online URL.
     * @param fileHash file hash to search for
     */
    public void search(String fileHash) {
        search(new String[] {fileHash});
    }

    /**
     * Initiates a search for stored items with an online URL.
     * @param fileHashes file hashes to search for
     */
    public void search(String[] fileHashes) {
        // Each call starts a new task and overwrites mTask. An earlier search keeps running and
        // still reports to the listener, but cancelCurrent can no longer reach it.
        mTask = new FileHashTask().execute(fileHashes);
    }

    /**
     * Cancels the current search in progress.
     * @return true if a search was cancelled
     */
    public boolean cancelCurrent() {
        // Returns false when no search has been started yet.
        return mTask != null ? mTask.cancel(true) : false;
    }


    /**
     * Async task that searches database without locking up the UI.
     */
    private class FileHashTask extends AsyncTaskWrapper<String, Void, HashMap<String, String>> {

        @Override
        protected HashMap<String, String> doInBackground(String... hashCodes) {
            return PlayMemoriesUtils.getOnlineIds(mResolver, hashCodes);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            // setListener may have cleared the listener while the task ran. The result is then
            // dropped.
            if (mListener != null) {
                mListener.onHashResult(result);
            }
        }

    }

    /**
     * Callback interface to be implemented for listening to the end result of the
     * online link search.
     */
    public interface Callback {

        /**
         * Called back after performing search for a hash.
         * @param onlineIdByHash a {@link Map} with key=hash, value=onlineId
         */
        void onHashResult(Map<String, String> onlineIdByHash);
    }

}
