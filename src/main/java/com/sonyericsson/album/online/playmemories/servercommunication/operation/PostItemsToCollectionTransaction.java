package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

import java.util.List;

/**
 * Transacts a POST request to the server to add existing items to a collection/album.
 */
public final class PostItemsToCollectionTransaction extends ServerTransaction {

    /**
     * The server expects this parameter name, although the field is named after online ids.
     */
    private static final String ONLINE_IDS = "item_ids";

    private final String mCollectionId;
    private final List<String> mOnlineIds;

    /**
     * Creates a transaction for posting item ids to a collection.
     *
     * @param context      Application context.
     * @param collectionId Id of the collection to update.
     * @param onlineIds    Online ids of items to add to collection.
     */
    public PostItemsToCollectionTransaction(Context context, String collectionId,
            List<String> onlineIds) {
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), HttpMethod.POST));
        mCollectionId = collectionId;
        mOnlineIds = onlineIds;
    }

    /**
     * The ids are sent as one comma-separated value. For example, ["a", "b"] is sent as "a,b".
     */
    @Override
    public String buildUrl() {
        RequestUriBuilder builder = new RequestUriBuilder(mContext);
        builder.collectionItems(mCollectionId);
        builder.appendParameter(ONLINE_IDS, TextUtils.join(",", mOnlineIds));
        return builder.build();
    }

    /**
     * No parameter check is made, so transact always goes on to buildUrl.
     */
    @Override
    public boolean hasRequiredServerParams() {
        return true;
    }
}
