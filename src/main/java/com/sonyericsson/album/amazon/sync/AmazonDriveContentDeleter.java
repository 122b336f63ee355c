package com.sonyericsson.album.amazon.sync;

import android.content.Context;
import android.os.CancellationSignal;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ConflictError;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.MoveNodeToTrashResponse;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;

import java.util.ArrayList;

/**
 * An {@link AmazonDriveContentDeleter} used to delete medias which are on Amazon Drive.
 */
public class AmazonDriveContentDeleter {

    private Context mContext;
    private AmazonDriveContentRetriever mRetriever;
    private Listener mListener;

    /**
     * Listener interface is used callback result.
     */
    public interface Listener {
        /**
         * Notify progress of delete the content finished completely.
         */
        void onFinish();

        /**
         * Notify progress of delete the content can not be complete.
         *
         * @param error {@link SyncError} to be notified.
         */
        void onError(SyncError error);
    }

    /**
     * Create AmazonDriveContentDeleter instance.
     *
     * @param context App context.
     * @param retriever {@link AmazonDriveContentRetriever} for registering node to content provider.
     * @param listener {@link Listener} for progress or error results.
     */
    public AmazonDriveContentDeleter(Context context, AmazonDriveContentRetriever retriever, Listener listener) {
        mContext = context;
        mRetriever = retriever;
        mListener = listener;
    }

    /**
     * Delete medias which are on Amazon Drive.
     *
     * @param dismissedNodeIds List of nodeIds to be deleted.
     */
    public void deleteMedia(ArrayList<String> dismissedNodeIds) {
        // Nodes are trashed one at a time in list order. The first failure reports a single error
        // and returns, so nodes already trashed stay trashed and onFinish is not called. An empty
        // list goes straight to onFinish.
        for (String nodeId : dismissedNodeIds) {
            MoveNodeToTrashRequest moveNodeToTrashRequest = new MoveNodeToTrashRequest(nodeId);
            MoveNodeToTrashResponse moveNodeToTrashResponse;
            try {
                moveNodeToTrashResponse = AmazonCloudDriveClientHolder.get(mContext)
                        .moveNodeToTrash(moveNodeToTrashRequest);
            } catch (CloudDriveException e) {
                // A conflict and a missing resource are both reported as the item no longer
                // existing on the server.
                if (isNotExistItem(e)) {
                    mListener.onError(SyncError.NO_EXIST_SERVER);
                } else {
                    mListener.onError(CloudDriveExceptionUtil.toSyncError(e));
                }
                return;
            } catch (InterruptedException e) {
                mListener.onError(SyncError.UNKNOWN);
                return;
            }
            try {
                // The node returned by the trash call is registered again in the content provider.
                // The new signal is never cancelled, so this step cannot be cancelled from here.
                mRetriever.addCloudMedia(moveNodeToTrashResponse, new CancellationSignal());
            } catch (SyncException e) {
                mListener.onError(e.getError());
                return;
            }
        }
        mListener.onFinish();
    }

    private boolean isNotExistItem(CloudDriveException e) {
        return (e instanceof ConflictError)
                || (e instanceof ResourceNotFound);
    }
}
