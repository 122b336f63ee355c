package com.sonyericsson.album.selection;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Utility class for handling actions dispatching correctly when a {@link ItemSaveTask} has
 * been run.
 */
public class ItemSaveTaskActionManager {
    /**
     * Each value maps to one checker in create(), which decides when completion is dispatched.
     */
    public enum SaveTaskActionType {
        /** Marks the save task to leaving the process after all items are saved to the database. */
        WAIT_FOR_ITEMS_SAVE,
        /** Marks the save task to leaving the process after the focus item is saved to database. */
        WAIT_FOR_FOCUS_ITEM_SAVE,
        /** Make save task to leave the process immediate (without waiting database). */
        IMMEDIATE_COMPLETION
    }

    private final ItemAdapter mAdapter;

    private final ItemsSaveChecker mItemsSaveChecker;

    private boolean mSaveCompleted;

    private ItemSaveResult mResult;

    private final ItemSaveListener mListener;

    /**
     * Saved rows can reach the adapter after the task has finished, so every content change
     * re-runs the completion check.
     */
    private final AdapterListener mAdapterListener = new AdapterListener() {

        @Override
        public void onContentChange(Uri changedItemUri) {
            // Content changes that arrive before onCompleteSaveIfNeeded has stored a result are
            // ignored.
            if (mResult == null) {
                return;
            }
            onCompleteSaveIfNeeded(mResult);
        }

        @Override
        public void onFirstItemsReady() {
            // Not used
        }

        @Override
        public void onAdapterResult(AdapterResult item) {
            // Not used
        }
    };

    private ItemSaveTaskActionManager(ItemAdapter adapter, ItemSaveListener listener,
            ItemsSaveChecker itemsSaveChecker) {
        // All checks run against an items-only adapter built from the given one, not against the
        // given adapter itself.
        mAdapter = GridAdapterFactory.createItemsOnlyAdapter(adapter);
        mListener = listener;
        mItemsSaveChecker = itemsSaveChecker;
    }

    /**
     * Create an instance of ItemSaveTaskActionManager.
     *
     * @param actionType the type of action to take when the save operation is completed
     * @param itemAdapter the adapter where to keep the items
     * @param listener the listener that should be informed about the progress of the save operation
     * @return A ItemSaveTaskActionManager instance
     */
    public static ItemSaveTaskActionManager create(SaveTaskActionType actionType,
            ItemAdapter itemAdapter, ItemSaveListener listener) {
        // A null actionType throws NullPointerException from the switch.
        switch (actionType) {
            case WAIT_FOR_ITEMS_SAVE:
                return new ItemSaveTaskActionManager(itemAdapter, listener, new ItemsSaveChecker());

            case WAIT_FOR_FOCUS_ITEM_SAVE:
                return new ItemSaveTaskActionManager(itemAdapter, listener,
                        new FocusItemSaveChecker());

            case IMMEDIATE_COMPLETION:
                return new ItemSaveTaskActionManager(itemAdapter, listener,
                        new ImmediateSaveChecker());

            default:
                // Only reached by an enum value that has no case above.
                throw new IllegalArgumentException("default is not supported");
        }
    }

    /**
     * This method should be called by the {@link ItemSaveTask} when it's
     * saving has begun.
     */
    @MainThread
    public void onSaveStarted() {
        // The listener is registered before the save starts, so content changes made during the
        // save trigger re-checks.
        mAdapter.addAdapterListener(mAdapterListener);
        dispatchSaveStarted();
    }

    private void dispatchSaveStarted() {
        if (mListener != null) {
            mListener.onSaveStarted();
        }
    }

    /**
     * This method should be called by the {@link ItemSaveTask} when it's
     * content has been inserted into the database. This method will be called on a worker thread.
     *
     * @param result result item with added items
     */
    @WorkerThread
    public void onItemSaved(ItemSaveResult result) {
        dispatchItemsSaved(result);
    }

    private void dispatchItemsSaved(ItemSaveResult result) {
        if (mListener != null) {
            mListener.onItemsSaved(result);
        }
    }

    /**
     * This method waits for the save operation to be completed (meaning the saved item is inserted
     * into the database) and then takes an action depending on the specified actionType.
     *
     * @param result the result of the previously executed save task
     */
    @MainThread
    public void onCompleteSaveIfNeeded(ItemSaveResult result) {
        // Completion is dispatched at most once. Later content changes and calls are no-ops.
        if (mSaveCompleted) {
            return;
        }
        // Stored so the adapter listener can repeat the check with the same result.
        mResult = result;

        if (mItemsSaveChecker.isSaveCompleted(mAdapter, result)) {
            onSaveCompleted(result);
            mSaveCompleted = true;
        }
    }

    @MainThread
    private void onSaveCompleted(ItemSaveResult result) {
        mAdapter.removeAdapterListener(mAdapterListener);
        dispatchSaveCompleted(result);
    }

    private void dispatchSaveCompleted(ItemSaveResult result) {
        if (mListener != null) {
            mListener.onSaveCompleted(result);
        }
    }

    /**
     * This method will handle when an {@link ItemSaveTask} has failed to save items.
     */
    @MainThread
    public void onSaveFailed(ItemSaveResult result) {
        // Removing the listener stops further content-change checks. mSaveCompleted is left
        // unchanged.
        mAdapter.removeAdapterListener(mAdapterListener);
        dispatchSaveFailed(result);
    }

    private void dispatchSaveFailed(ItemSaveResult result) {
        if (mListener != null) {
            mListener.onSaveFailed(result);
        }
    }

    private static class ItemsSaveChecker {
        /**
         * Every Uri must be found. An empty result counts as completed at once.
         */
        boolean isSaveCompleted(ItemAdapter adapter, ItemSaveResult result) {
            boolean isCompleted = true;
            for (Uri saveUri : result.getSaveUris()) {
                if (!adapterContains(adapter, saveUri)) {
                    isCompleted = false;
                }
            }
            return isCompleted;
        }

        protected boolean adapterContains(ItemAdapter adapter, Uri saveUri) {
            return getAdapterPosition(adapter, saveUri) != -1;
        }

        /**
         * Returns -1 for a null Uri, a closed adapter, an unknown Uri, or a position that does not
         * hold an AlbumItem.
         */
        private int getAdapterPosition(ItemAdapter adapter, Uri saveUri) {
            if (saveUri == null) {
                return -1;
            }
            if (adapter.isClosed()) {
                return -1;
            }

            int position = adapter.getPosition(saveUri);
            if (position == -1) {
                return -1;
            }

            if (adapter.getItem(position) instanceof AlbumItem) {
                return position;
            }
            return -1;
        }
    }

    private static class FocusItemSaveChecker extends ItemsSaveChecker {

        private FocusItemSaveChecker() {
            super();
        }

        @Override
        boolean isSaveCompleted(ItemAdapter adapter, ItemSaveResult result) {
            // Without a focus item or its Uri, this mode never reports completion.
            Uri saveUri = result.getFocusItem() != null ? result.getFocusItem().getUri() : null;
            if (saveUri == null) {
                return false;
            }

            boolean completed = adapterContains(adapter, saveUri);
            return completed;
        }
    }

    private static class ImmediateSaveChecker extends ItemsSaveChecker {

        private ImmediateSaveChecker() {
            super();
        }

        @Override
        boolean isSaveCompleted(ItemAdapter adapter, ItemSaveResult result) {
            // Completes on the first check whatever the adapter holds.
            return true;
        }
    }
}
