package com.sonyericsson.album.pdc;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.list.AlbumItem;

import java.util.List;

/**
 * Helper class to serve the purpose of finalizing and verifying PDC saving.
 */
public class PdcSaveTaskActionManager {
    private final ItemAdapter mAdapter;
    private final PdcSaveListener mListener;
    /**
     * Decides when saved items count as visible. See the two factory methods.
     */
    private final TaskCompletionChecker mTaskCompletionChecker;
    /**
     * Last result passed to onCompleteSaveIfNeeded. The adapter listener re-checks against it on
     * content changes.
     */
    private PdcSaveResult mResult;
    /**
     * Makes completion one-shot: once set, no further completion checks or dispatches happen.
     */
    private boolean mSaveCompleted;

    private PdcSaveTaskActionManager(ItemAdapter adapter, PdcSaveListener listener,
            TaskCompletionChecker taskCompletionChecker) {
        mAdapter = adapter;
        mListener = listener;
        mTaskCompletionChecker = taskCompletionChecker;
    }

    /**
     * Creates save task action manager instance.
     * @hide
     * @param adapter The item adapter.
     * @param listener The {@link com.sonyericsson.album.pdc.PdcSaveListener}.
     * @return The save task action manager instance.
     */
    public static PdcSaveTaskActionManager create(ItemAdapter adapter, PdcSaveListener listener) {
        return new PdcSaveTaskActionManager(adapter, listener, new TaskCompletionChecker());
    }

    /**
     * Creates save task action manager instance that doesn't do wait for content changes.
     * @hide
     * @param adapter The item adapter.
     * @param listener The {@link com.sonyericsson.album.pdc.PdcSaveListener}.
     * @return The save task action manager instance.
     */
    public static PdcSaveTaskActionManager createWithImmediateCompletionChecker(ItemAdapter adapter,
            PdcSaveListener listener) {
        // This checker reports completion on the first check, without waiting for the adapter to
        // show the saved uris.
        return new PdcSaveTaskActionManager(adapter, listener, new ImmediateTaskCompletionChecker());
    }

    /**
     * Each adapter content change re-runs the completion check with the stored result. Changes
     * arriving before any result has been stored are ignored.
     */
    private final AdapterListener mAdapterListener = new AdapterListener() {

        @Override
        public void onFirstItemsReady() { }

        @Override
        public void onAdapterResult(AdapterResult result) { }

        @Override
        public void onContentChange(Uri uri) {
            if (mResult != null) {
                onCompleteSaveIfNeeded(mResult);
            }
        }
    };

    /**
     * Initiates the PdcSaveTask and starts listening to adapter content changes.
     * @hide
     */
    @MainThread
    void onSaveStarted() {
        // Starts listening before notifying, so content changes caused after onSaveStarted are not
        // missed.
        mAdapter.addAdapterListener(mAdapterListener);
        dispatchSaveStarted();
    }

    /**
     * Will dispatch the event on the PdcSaveListener.
     */
    private void dispatchSaveStarted() {
        if (mListener != null) {
            mListener.onSaveStarted();
        }
    }

    /**
     * Called when items have been saved.
     * @param result The PdcSaveResult.
     * @hide
     */
    @WorkerThread
    void onItemSaved(PdcSaveResult result) {
        dispatchItemsSaved(result);
    }

    /**
     * Will dispatch the event on the PdcSaveListener.
     * @param result The PdcSaveResult.
     */
    private void dispatchItemsSaved(PdcSaveResult result) {
        if (mListener != null) {
            mListener.onItemsSaved(result);
        }
    }

    /**
     * Call this method to verify completion of all procedures.
     * Use onSaveCompleted to stay informed about completeness.
     *
     * @param result PdcSaveResult PDC results.
     * @hide
     */
    @MainThread
    void onCompleteSaveIfNeeded(PdcSaveResult result) {
        if (!mSaveCompleted) {
            // Stored even when not yet complete, so later content changes can retry with it.
            mResult = result;
            if (mTaskCompletionChecker.isSaveCompleted(mAdapter, result)) {
                onSaveCompleted(result);
                mSaveCompleted = true;
            }
        }
    }

    /**
     * All saved items (and verified uris) will be synchronized when this method is called.
     * @hide
     * @param result The PdcSaveResult.
     */
    @MainThread
    private void onSaveCompleted(PdcSaveResult result) {
        // Stops listening first so no more content changes trigger checks once completion has been
        // dispatched.
        mAdapter.removeAdapterListener(mAdapterListener);
        dispatchSaveCompleted(result);
    }

    /**
     * Will dispatch the event on the PdcSaveListener.
     * @param result The PdcSaveResult.
     */
    private void dispatchSaveCompleted(PdcSaveResult result) {
        if (mListener != null) {
            mListener.onSaveCompleted(result);
        }
    }

    @MainThread
    void onSaveFailed(PdcSaveResult result) {
        // Failure also stops listening to content changes.
        mAdapter.removeAdapterListener(mAdapterListener);
        dispatchSaveFailed(result);
    }

    private void dispatchSaveFailed(PdcSaveResult result) {
        if (mListener != null) {
            mListener.onSaveFailed(result);
        }
    }

    /**
     * TaskCompletionChecker.
     */
    private static class TaskCompletionChecker {
        /**
         * Will verify that every saved Uri from the PdcSaveResult is present in the adapter.
         *
         * @param adapter The adapter of current screen.
         * @param result The result of all pdc produced items
         * @return True if all saved Uris are found in the adapter.
         */
        boolean isSaveCompleted(ItemAdapter adapter, PdcSaveResult result) {
            // Every uri is checked without an early exit. An empty result counts as complete at
            // once. An item with a null uri is never found, so a result containing one is not
            // reported complete by this checker.
            boolean verified = true;
            List<Uri> saveUris = result.getSaveUris();
            for (Uri uri : saveUris) {
                if (!adapterContains(adapter, uri)) {
                    verified = false;
                }
            }
            return verified;
        }

        /**
         * Returns true if adapter contains an AlbumItem for the given Uri.
         * @param uri Uri in which we are interested in,
         * @return true if the adapter contains item for this Uri.
         */
        private boolean adapterContains(ItemAdapter adapter, Uri uri) {
            return getAdapterPosition(adapter, uri) != -1;
        }

        /**
         * Gets the position in adapter for specific Uri.
         * @param uri Uri in which we are interested in,
         * @return The position of the AlbumItem, or -1 if not found.
         */
        private int getAdapterPosition(ItemAdapter adapter, Uri uri) {
            // Returns -1 for a null uri, a closed adapter, a uri not in the adapter, or a position
            // whose item is not an AlbumItem.
            if (uri == null) {
                return -1;
            }
            if (adapter.isClosed()) {
                return -1;
            }
            int position = adapter.getPosition(uri);
            if (position == -1) {
                return -1;
            }
            Object currentItem = adapter.getItem(position);
            if (!(currentItem instanceof AlbumItem)) {
                return -1;
            }
            return position;
        }
    }

    /**
     * Always reports completion, whatever the adapter holds.
     */
    private static class ImmediateTaskCompletionChecker extends TaskCompletionChecker {
        @Override
        boolean isSaveCompleted(ItemAdapter adapter, PdcSaveResult result) {
            return true;
        }
    }
}
