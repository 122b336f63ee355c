package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

/**
 * Deletes a collection from the PlayMemories server.
 */
public final class DeleteCollectionTransaction extends ServerTransaction {

    private final String mCollectionId;

    /**
     * Creates a new {@link DeleteCollectionTransaction}.
     * @param context Application context.
     * @param onlineId The online id of the collection to delete.
     */
    public DeleteCollectionTransaction(Context context, String onlineId) {
        // The request is a DELETE on the URL built from the collection's online id, with no query
        // parameters.
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context),
                HttpMethod.DELETE));
        mCollectionId = onlineId;
    }

    @Override
    public String buildUrl() {
        RequestUriBuilder b = new RequestUriBuilder(mContext);
        return b.collection(mCollectionId).build();
    }

    @Override
    public boolean hasRequiredServerParams() {
        // No server parameters are needed before this request can be sent.
        return true;
    }
}
