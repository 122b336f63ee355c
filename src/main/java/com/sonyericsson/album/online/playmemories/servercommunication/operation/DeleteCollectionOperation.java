/*
 * Deletes one collection on the server by its online id. When the server confirms that same id, it
 * also removes the matching local row. setCollectionId must be called before compose, which runs a
 * DeleteCollectionTransaction and branches on the HTTP status. A 200 whose body parses marks the
 * result ok even if the returned id is missing or different. Only a matching id sets the result's
 * count to the number of rows deleted locally and its id to the requested one. A 404, any other
 * status or a request failure leaves the result failed.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.Deserializable;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.DeleteCollectionResponse;
import com.sonyericsson.album.provider.Result;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Operation to delete a collection from the server. The result of this operation is {@code ok} when
 * the collection was deleted. Once deleted, the collection will be removed from the local database.
 */
public class DeleteCollectionOperation extends Operation {

    /**
     * Parses the body of a 200 reply into a DeleteCollectionResponse.
     */
    private final Deserializable mDeserializer;
    /**
     * Online id, null until setCollectionId is called; it is sent to the server and compared with
     * the id the server returns.
     */
    protected String mCollectionId;

    /**
     * Creates a new {@link DeleteCollectionOperation}.
     * @param context Application context.
     */
    public DeleteCollectionOperation(Context context) {
        super(context);
        mDeserializer = new JsonDeserializer();
    }

    /**
     * Sets the online id of collection to delete. Required.
     * @param collectionId Online id of collection to delete.
     */
    public void setCollectionId(String collectionId) {
        mCollectionId = collectionId;
    }

    @Override
    public Result compose() {
        // Starts failed; only the 200 branch turns it ok.
        Result result = Result.newFailed();
        DeleteCollectionTransaction t = new DeleteCollectionTransaction(mContext, mCollectionId);
        Response response;
        try {
            response = t.transact();
        } catch (RequestException e) {
            Logger.e("Failed to delete collection with id " + mCollectionId
                    + " on PlayMemories server", e);
            return Result.newFailed();
        }
        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                DeleteCollectionResponse deletedCollectionResponse;
                try {
                    deletedCollectionResponse = mDeserializer.fromJson(response.getReader(),
                            DeleteCollectionResponse.class);
                    // Set before the id check, so a 200 with a mismatched id still counts as
                    // success with no local delete.
                    result.setOk(true);
                } catch (IOException e) {
                    Logger.e("Got IOException deleting collection.", e);
                    return Result.newFailed();
                }
                Collection col = new Collection()
                        .setOnlineId(deletedCollectionResponse.getCollectionId());
                // Example: if "A" is requested and the server returns "A", the local row is
                // deleted; if it returns null or "B", the local row is kept and a warning is
                // logged.
                if (col.getOnlineId() != null && col.getOnlineId().equals(mCollectionId)) {
                    CollectionPersister persister =
                            new CollectionPersister(mContext.getContentResolver(), col);
                    Result persisterResult = persister.delete();
                    // The count comes from the local delete, for example 1 if one row matched or 0
                    // if none did.
                    result.setCount(persisterResult.getCount());
                    result.setId(mCollectionId);
                } else {
                    Logger.w("Wrong or no collection was deleted on server. "
                            + "Deleted collection id: " + col.getOnlineId()
                            + "Requested to delete: " + mCollectionId);
                }
                break;

            // A collection missing on the server is logged, the result stays failed, and the local
            // copy is left in place.
            case HttpURLConnection.HTTP_NOT_FOUND:
                Logger.w("Tried to delete collection that does not exist on the server. Collection "
                        + "id: " + mCollectionId);
                break;

            // Any other status falls through without logging, returning the failed result.
            default:
        }
        return result;
    }

}
