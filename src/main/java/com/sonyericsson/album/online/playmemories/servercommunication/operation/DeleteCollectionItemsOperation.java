package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionItemPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.DeleteCollectionItemsReader;
import com.sonyericsson.album.provider.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * This operation deletes items from a collection. Requires a collection online id and a list of item
 * online ids.
 */
public class DeleteCollectionItemsOperation extends Operation {

    private String mCollectionOnlineId;
    /**
     * compose needs setOnlineIds to have been called with a non-null list. The collection ids must
     * be set through their setters as well.
     */
    protected List<String> mOnlineIds;

    protected long mCollectionId;

    /**
     * Creates a DeleteCollectionItemsOperation.
     * @param context Application context.
     */
    public DeleteCollectionItemsOperation(Context context) {
        super(context);
    }

    /**
     * Sets the online id for the collection from which items will be deleted. Required.
     * @param onlineCollectionId Online id of collection.
     * @return This object.
     */
    public DeleteCollectionItemsOperation setCollectionOnlineId(String onlineCollectionId) {
        mCollectionOnlineId = onlineCollectionId;
        return this;
    }

    /**
     * Sets the local id for the collection from which items will be deleted. Required.
     * @param collectionId Local id of collection.
     * @return This object.
     */
    public DeleteCollectionItemsOperation setCollectionId(long collectionId) {
        mCollectionId = collectionId;
        return this;
    }

    /**
     * Sets the items to be deleted from the collection. Required.
     * @param onlineIds Online ids of items to delete.
     * @return This object.
     */
    public DeleteCollectionItemsOperation setOnlineIds(List<String> onlineIds) {
        mOnlineIds = onlineIds;
        return this;
    }

    @Override
    public Result compose() {
        // The result starts as failed and becomes ok once any batch response parses. An empty id
        // list sends nothing and returns failed.
        Result result = Result.newFailed();

        int size = mOnlineIds.size();
        // One transaction is reused for every batch; only its id list changes.
        DeleteCollectionItemsTransaction transaction = new DeleteCollectionItemsTransaction(mContext,
                mCollectionOnlineId);

        int batchSize = transaction.batchSize();
        // batchSize must be above zero for the loop to advance. For example, 250 ids with a batch
        // size of 100 are sent as 0-99, 100-199 and 200-249.
        for (int pos = 0; pos < size; pos += batchSize) {
            List<String> subList = mOnlineIds.subList(pos, Math.min(pos + batchSize, size));

            transaction.setOnlineIds(subList);
            Response response;

            try {
                response = transaction.transact();
            } catch (RequestException e) {
                Logger.e("Failed to delete items on PlayMemories server", e);
                // A transport failure stops further batches but returns the accumulated result, so
                // an earlier successful batch still reads as ok.
                return result;
            }

            int statusCode = response.getStatusCode();
            switch (statusCode) {

                case HttpURLConnection.HTTP_OK:
                    DeleteCollectionItemsReader reader = new DeleteCollectionItemsReader(mContext,
                            mCollectionId);
                    CollectionItem parsedResponse;

                    try {
                        parsedResponse = reader.read(response.getReader());
                        result.setOk(true);
                    } catch (IOException e) {
                        Logger.e("Got IOException deleting collection items.", e);
                        // A parse failure returns a new failed result, discarding the outcome of
                        // earlier batches even though those deletions already happened.
                        return Result.newFailed();
                    }

                    // When the reader yields nothing, no local rows are deleted for this batch.
                    if (parsedResponse != null) {
                        result.append(new CollectionItemPersister(mContext.getContentResolver(),
                                parsedResponse).delete());
                    }

                    break;

                // A 404 or any other status leaves the result unchanged, and the loop goes on to
                // the next batch.
                case HttpURLConnection.HTTP_NOT_FOUND:
                    Logger.w("Tried to delete items that does not exist on the PlayMemories server.");
                    break;

                default:
                    Logger.w("Unknown status code: " + statusCode);
            }
        }

        return result;
    }

}
