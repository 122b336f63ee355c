/*
 * Sends the metadata of one pending modified item to the server. When the server answers 200, it
 * removes the stored pending transaction for that item through ItemTransactionPersister.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.syncer.ModifiedPendingData;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemTransactionPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.provider.Result;

import java.net.HttpURLConnection;

/**
 * An operation that modifies a User Item on the server.
 */
public class ModifyItemOperation extends Operation {

    /**
     * May be null, in which case compose sends nothing and returns a failed result.
     */
    private final ModifiedPendingData mModifiedPendingData;

    /**
     * Creates an operation.
     *
     * @param context The context.
     * @param modifiedPendingData item to be modified.
     */
    public ModifyItemOperation(Context context, ModifiedPendingData modifiedPendingData) {
        super(context);
        mModifiedPendingData = modifiedPendingData;
    }

    @Override
    public Result compose() {
        // Stays failed when the request throws or when the status is anything but 200.
        Result result = Result.newFailed();
        if(mModifiedPendingData != null) {
            PutItemMetadataTransaction putItemMetadataTransaction = new PutItemMetadataTransaction(mContext,
                    mModifiedPendingData.getItem());
            Response response;

            try {
                response = putItemMetadataTransaction.transact();
            } catch (RequestException e) {
                Logger.e("Failed to modify item on PlayMemories server", e);
                return result;
            }

            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // Marked ok before the local delete, and the outcome of that delete does not
                    // change it; any other status leaves the pending transaction stored.
                    result.setOk(true);
                    ItemTransactionPersister modifyPersister = new ItemTransactionPersister(mContext.getContentResolver(),
                            mModifiedPendingData.getTransaction());
                    modifyPersister.delete();
                    break;
                default:
                    break;
            }
        }
        return result;
    }
}
