/*
 * Deletes items on the server in batches and removes the same items from the local provider. The
 * caller sets the ids with setOnlineIds. compose then slices them to the batch size of one reused
 * DeleteItemsTransaction and sends each slice. For each 200 response it reads the returned item
 * list and deletes those items locally through ItemsPersister, appending every persister result
 * into one Result.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.DeleteItemsReader;
import com.sonyericsson.album.provider.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * An operation that affects User Items on the server.
 */
public class DeleteItemsOperation extends Operation {

    /**
     * Must be set through setOnlineIds before compose, which reads its size with no null check;
     * each batch is a subList view of it.
     */
    protected List<String> mOnlineIds;

    /**
     * Creates an operation.
     *
     * @param context The context.
     */
    public DeleteItemsOperation(Context context) {
        super(context);
    }

    /**
     * Sets the identifiers of the items to delete.
     *
     * @param onlineIds The identifiers.
     */
    public void setOnlineIds(List<String> onlineIds) {
        mOnlineIds = onlineIds;
    }

    @Override
    public Result compose() {
        // Starts failed and turns ok once any batch gets a readable 200 response; a 404 or any
        // other status leaves it as it is and moves on to the next batch.
        Result result = Result.newFailed();
        DeleteItemsTransaction transaction = new DeleteItemsTransaction(mContext);
        int totalSize = mOnlineIds.size();
        int batchSize = transaction.batchSize();
        // Example: 25 ids with a batch size of 10 give the slices 0-10, 10-20 and 20-25; an empty
        // list sends no request and returns a failed result.
        for (int i = 0; i < totalSize; i += batchSize) {
            int to = Math.min(i + batchSize, mOnlineIds.size());
            List<String> ids = mOnlineIds.subList(i, to);
            transaction.setOnlineIds(ids);
            Response response;
            try {
                response = transaction.transact();
            } catch (RequestException e) {
                Logger.e("Failed to delete items on PlayMemories server", e);
                // Returns what has been accumulated so far, so earlier batches that succeeded keep
                // the ok state.
                return result;
            }
            int statusCode = response.getStatusCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    DeleteItemsReader deleteItemsReader = new DeleteItemsReader();
                    List<Item> itemsList;
                    try {
                        itemsList = deleteItemsReader.read(response.getReader());
                        result.setOk(true);
                    } catch (IOException e) {
                        Logger.e("Got IOException deleting items.", e);
                        // A read failure drops everything accumulated so far and reports a plain
                        // failure.
                        return Result.newFailed();
                    }
                    if (itemsList != null) {
                        ItemsPersister itemPersister = new ItemsPersister(mContext.getContentResolver(),
                                itemsList);
                        result.append(itemPersister.delete());
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    Logger.w("Tried to delete items that does not exist on the PlayMemories server.");
                    break;
                default:
                    Logger.w("Unknown status code: " + statusCode);
                    break;
            }
        }

        return result;

    }
}
