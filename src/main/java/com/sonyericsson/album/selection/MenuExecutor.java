/*
 * Runs rating, rotation, geotag, hide and delete actions on a background task and reports
 * progress, success or failure to one ProgressListener. Each startAction overload builds an
 * OperationExecutor from an item list, an album or a Rater and executes it. doInBackground turns
 * that input into action and item-list pairs, builds the matching ExecutorAction for each pair and
 * merges the results. onPostExecute then reports the outcome and, when the last action returned
 * selection data, fires the follow-up intent for each action.
 */
package com.sonyericsson.album.selection;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuExecutor {

    private final Context mContext;
    private ProgressListener mProgressListener;
    /**
     * Each startAction call replaces this reference without cancelling the task it held before.
     */
    private OperationExecutor mOperationExecutor;
    /**
     * Volatile because the setter runs on the caller's thread while performAction reads it on the
     * worker thread; the value seen is the one current when a DELETE_ITEMS pair is performed, not
     * when the task started.
     */
    private volatile boolean mDeleteEntireBurstsMode = false;

    private class OperationExecutor extends AsyncTaskWrapper<Void, Integer, ExecutorActionResult> {

        private final ExecutorActions mAction;
        /**
         * Executor actions report progress through this listener, and publishProgress hands the
         * values on to onProgressUpdate.
         */
        private final MultiSourceExecutorAction.MultiSourceExecutorActionListener
                mMultiSourceExecutorActionListener =
                new MultiSourceExecutorAction.MultiSourceExecutorActionListener() {
                    @Override
                    public void onProgress(Integer... progresses) {
                        publishProgress(progresses);
                    }
                };
        private SelectionData mSelectionData;

        private Rater mRater;

        /**
         * One entry per action to run, in order; null on the album path and cleared once the task
         * has finished.
         */
        private List<Pair<ExecutorActions, List<AlbumItem>>> mMultiTypeSelection;
        private Album mAlbum = null;

        /**
         * On the rater path mAction stays null, so progress, success and failure callbacks receive
         * a null action.
         */
        public OperationExecutor(Rater rater) {
            mAction = null;
            mAlbum = null;
            mRater = rater;
        }

        public OperationExecutor(ExecutorActions action, Album album) {
            mAction = action;
            mAlbum = album;
        }

        /**
         * Wraps the single action in a one-element list so that it takes the same loop in
         * doInBackground as the rater path.
         */
        public OperationExecutor(ExecutorActions action, List<AlbumItem> selections) {
            mAction = action;
            List<Pair<ExecutorActions, List<AlbumItem>>> multiTypeSelection
                    = new ArrayList<>();
            multiTypeSelection.add(Pair.create(action, selections));
            mMultiTypeSelection = (multiTypeSelection);
        }

        @Override
        protected ExecutorActionResult doInBackground(Void... params) {
            ExecutorActionResult result = null;
            // The rater's collected changes are turned into action pairs here, on the worker
            // thread, and the rater is cleared so the same changes are not applied again.
            if (mRater != null) {
                mMultiTypeSelection = RatingHelper
                        .getExecutorActions(mContext, mRater);
                mRater.clear();
            }

            if (mMultiTypeSelection != null && !mMultiTypeSelection.isEmpty()) {
                for (Pair<ExecutorActions, List<AlbumItem>> pair : mMultiTypeSelection) {
                    // The first pair's result becomes the base and every later result is appended
                    // to it, so a two-pair rating change yields one merged result.
                    if (result == null) {
                        result = performAction(pair.first, pair.second, null);
                    } else {
                        result.append(performAction(pair.first, pair.second, null));
                    }
                }
            } else if (mAlbum != null) {
                result = performAction(mAction, null, mAlbum);
            } else {
                // Neither pairs nor an album, for example a rater with nothing collected, gives a
                // failed result with count 0, which onPostExecute reports through onFailed.
                result = new ExecutorActionResult(false, 0);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            // Only the first progress value is forwarded; an empty progress call is ignored.
            if (mProgressListener != null && progresses.length != 0) {
                mProgressListener.onProgressUpdate(progresses[0], mAction);
            }
        }

        @Override
        protected void onPostExecute(ExecutorActionResult actionResult) {
            if (actionResult.mSuccess) {
                if (mProgressListener != null) {
                    mProgressListener.onSuccess(mAction, actionResult);
                }
                // mSelectionData holds only the selection data of the last performed action,
                // because each performAction call overwrites it.
                if (mSelectionData != null) {
                    if (mMultiTypeSelection != null) {
                        for (Pair<ExecutorActions, List<AlbumItem>> pair : mMultiTypeSelection) {
                            fireIntent(mSelectionData, pair.first);
                        }
                    } else if (mAlbum != null) {
                        fireIntent(mSelectionData, mAction);
                    }
                }
            } else {
                if (mProgressListener != null) {
                    mProgressListener.onFailed(mAction, actionResult);
                }
            }
            // Clearing these fields drops the references to selections and album data once the
            // outcome has been reported.
            mSelectionData = null;
            mAlbum = null;
            mMultiTypeSelection = null;
        }

        private ExecutorActionResult performAction(ExecutorActions action,
                List<AlbumItem> items, Album album) {
            ExecutorAction actionExecutor;
            ContentResolver resolver = mContext.getContentResolver();
            // Each case builds a new executor for this one call; the album argument is not used by
            // any case.
            switch (action) {
                case CLEAR_FAVORITE:
                    actionExecutor = new RatingExecutorAction(
                            mContext, mMultiSourceExecutorActionListener,
                            items, Ratings.NON_FAVORITE);
                    break;

                case SET_FAVORITE:
                    actionExecutor = new RatingExecutorAction(
                            mContext, mMultiSourceExecutorActionListener,
                            items, Ratings.MID_FAVORITE);
                    break;

                case GEOTAG:
                    actionExecutor = new CreateSelectionExecutorAction(mContext, items);
                    break;

                case ROTATE_180:
                    actionExecutor = new RotateExecutorAction(mContext, resolver,
                            mMultiSourceExecutorActionListener, items, 180);
                    break;

                case ROTATE_LEFT:
                    // A left rotation is passed as 270 degrees and a right rotation as 90, so both
                    // cases use the same RotateExecutorAction with a clockwise angle.
                    actionExecutor = new RotateExecutorAction(mContext, resolver,
                            mMultiSourceExecutorActionListener, items, 270);
                    break;

                case ROTATE_RIGHT:
                    actionExecutor = new RotateExecutorAction(mContext, resolver,
                            mMultiSourceExecutorActionListener, items, 90);
                    break;

                case DELETE_ITEMS:
                    // Only the first item decides between permanent delete and removal from a
                    // collection, so the list must hold at least one item, and all items should
                    // support the same delete action.
                    AlbumItem item = items.get(0);
                    if (item.hasActionSupport(AlbumItemActions.DELETE)) {
                        actionExecutor = new PermanentDeleteExecutorAction(
                                mContext, mMultiSourceExecutorActionListener, items,
                                mDeleteEntireBurstsMode);
                    } else {
                        actionExecutor = new RemoveFromCollectionExecutorAction(
                                resolver, mMultiSourceExecutorActionListener, items);
                    }
                    break;

                case HIDE:
                    actionExecutor = new SetPrivateExecutorAction(mContext, resolver, items, true);
                    break;

                case UNHIDE:
                    actionExecutor = new SetPrivateExecutorAction(mContext, resolver, items, false);
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported action: " + mAction);
            }

            ExecutorActionResult result = actionExecutor.performAction(mContext);
            // Stored so onPostExecute can decide whether an intent must be fired after success.
            mSelectionData = result.getSelectionData();
            return result;
        }

        private void fireIntent(SelectionData selectionData, ExecutorActions action) {
            // Only GEOTAG has a follow-up intent, started only when at least one Uri was selected;
            // any other action reaching here throws an AssertionError.
            switch (action) {
                case GEOTAG:
                    ArrayList<Uri> uris = selectionData.getUris();
                    if (uris.size() > 0) {
                        IntentHelper.startEditLocation(
                                mContext, selectionData.getMimeType(), uris);
                    }
                    break;

                default:
                    throw new AssertionError("Trying to fire intent for action not supported: "
                            + action);
            }
        }
    }

    public MenuExecutor(Context context) {
        // The context is used for every content resolver call and intent, so it is rejected up
        // front rather than failing later on the worker thread.
        if (context == null) {
            throw new IllegalArgumentException("Context is not allowed to be null");
        }
        mContext = context;
    }

    /**
     * Sets the progress listener.
     *
     * @param progressListener The progress listener.
     */
    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Listener interface for progress updates.
     */
    public interface ProgressListener {
        /**
         * Called when the progress changed.
         *
         * @param progress the new progress
         * @param action the action which has progress
         */
        void onProgressUpdate(int progress, ExecutorActions action);

        /**
         * Called when the action has finished successfully.
         *
         * @param executorAction The executor action.
         * @param result The result.
         */
        void onSuccess(ExecutorActions executorAction, ExecutorActionResult result);

        /**
         * Called when the action has failed.
         *
         * @param executorAction The executor action.
         * @param result The result.
         */
        void onFailed(ExecutorActions executorAction, ExecutorActionResult result);
    }

    /**
     * Start a new operation.
     *
     * @param action the action to perform
     * @param selections the items to perform the action on
     */
    public void startAction(ExecutorActions action, List<AlbumItem> selections) {
        // The task is started at once, so a progress listener must be set beforehand to receive
        // its callbacks.
        mOperationExecutor = new OperationExecutor(action, selections);
        mOperationExecutor.execute();
    }

    /**
     * Start a new operation on an album.
     *
     * @param action The action that will be executed.
     * @param album The collection of selected items.
     */
    public void startAction(ExecutorActions action, Album album) {
        mOperationExecutor = new OperationExecutor(action, album);
        mOperationExecutor.execute();
    }

    /**
     * Start a new operation for the actions collected by the rater.
     *
     * @param rater The rater for selected items.
     */
    public void startAction(Rater rater) {
        mOperationExecutor = new OperationExecutor(rater);
        mOperationExecutor.execute();
    }

    /**
     * Set if we are in Delete Entire burst mode or not
     *
     * @param mode Delete Entire burst mode
     */
    public void setDeleteEntireBurstsMode(boolean mode) {
        // Takes effect for any DELETE_ITEMS action that is performed after this call, including
        // one from a task that is already running.
        mDeleteEntireBurstsMode = mode;
    }
}
