package com.sonyericsson.album.online.playmemories;

import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * Class used to search for images in the Album database with play memories online hashes.
 */
public class OriginalFileSearcher {
    private final ContentResolver mResolver;
    private final Callback mListener;
    private AsyncTaskWrapper<String, Void, Boolean> mTask;

    /**
     * The single ? is bound to the one hash passed to search.
     */
    private static final String SEARCH_SELECTION = "hash_code =? AND is_original = 0";

    private static final String[] PROJECTION_ITEMS_URL = {
            "item_online_id", "hash_code"
    };

    /**
     * Listener for results from the searcher. Called on completion.
     */
    public interface Callback {
        /**
         * Called back after performing search for a hash.
         * @param found True if an item with the hash was found in the database
         */
        void onOriginalFileSearchResult(boolean found);
    }

    /**
     * Runs the lookup off the UI thread and reports to the listener.
     */
    private class FileHashTask extends AsyncTaskWrapper<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... hashCode) {
            return searchOriginal(mResolver, hashCode);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // mListener is final and checked non-null in the constructor. result is never null
            // because searchOriginal returns a primitive boolean.
            mListener.onOriginalFileSearchResult(result);
        }

    }

    /**
     * Constructs a file hash searcher.
     * @param resolver content resolver with access to the PlayMemories Database
     * @param listener Callback to be notified on completion.
     */
    public OriginalFileSearcher(ContentResolver resolver, Callback listener) {
        if (resolver == null) {
            throw new IllegalArgumentException("resolver cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Callback listener cannot be null");
        }
        mResolver = resolver;
        mListener = listener;
    }

    /**
     * Initiates a search for a stored item with the given file hash.
     * @param fileHash file hash to search for
     */
    public void search(String fileHash) {
        // Overwrites mTask, so cancelCurrent only reaches the latest search.
        mTask = new FileHashTask().execute(new String[] {fileHash});
    }

    /**
     * Cancels the current search in progress.
     * @return true if a search was cancelled
     */
    public boolean cancelCurrent() {
        if (mTask != null) {
            return mTask.cancel(true);
        } else {
            return false;
        }
    }

    /**
     * hashCode supplies the selection arguments and must hold exactly one value for the single
     * placeholder. A null cursor counts as no match.
     */
    private static boolean searchOriginal(ContentResolver resolver, String[] hashCode) {
        boolean isOriginal = false;
        Cursor cursor = QueryWrapper.query(resolver, Items.CONTENT_URI, PROJECTION_ITEMS_URL,
                SEARCH_SELECTION,
                hashCode);
        if (cursor != null) {
            try {
                // Only whether any row exists matters. The projected columns are never read.
                if (cursor.moveToNext()) {
                    isOriginal = true;
                }
            } finally {
                cursor.close();
            }
        }
        return isOriginal;
    }

}
