package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

import java.util.List;

/**
 * Transaction to delete items from a collection on the PlayMemories server.
 */
public final class DeleteCollectionItemsTransaction extends ServerTransaction {

    private static final String ITEM_IDS = "item_ids";

    /**
     * The id list is not final, so the owning operation can change it for each batch.
     */
    private List<String> mOnlineIds;
    private final String mOnlineCollectionId;

    /**
     * Creates a DeleteCollectionItemsTransaction.
     * @param context Application context.
     * @param onlineCollectionId Online id of collection to delete items from.
     */
    public DeleteCollectionItemsTransaction(Context context, String onlineCollectionId) {
        // The request is sent as a DELETE on the collection-items URL.
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context),
                HttpMethod.DELETE));
        mOnlineCollectionId = onlineCollectionId;
    }

    /**
     * Sets the items to be deleted from the collection.
     * @param onlineIds Online ids of items to delete.
     */
    public void setOnlineIds(List<String> onlineIds) {
        mOnlineIds = onlineIds;
    }

    @Override
    public String buildUrl() {
        RequestUriBuilder b = new RequestUriBuilder(mContext)
                .collectionItems(mOnlineCollectionId);
        // The ids are joined with commas, so ["a", "b"] becomes item_ids=a,b. Without setOnlineIds
        // the parameter is left out entirely.
        if (mOnlineIds != null) {
            b.appendParameter(ITEM_IDS, TextUtils.join(",", mOnlineIds));
        }
        return b.build();
    }

    @Override
    public boolean hasRequiredServerParams() {
        // No server parameters are needed before this request can be sent.
        return true;
    }
}
