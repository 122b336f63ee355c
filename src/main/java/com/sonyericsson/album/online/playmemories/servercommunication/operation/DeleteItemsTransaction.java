package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

import java.util.List;

/**
 * A transaction that deletes items on the server.
 */
public final class DeleteItemsTransaction extends ServerTransaction {

    private static final String ITEM_IDS = "item_ids";

    private List<String> mOnlineIds;

    /**
     * Creates this transaction.
     *
     * @param context The context.
     */
    public DeleteItemsTransaction(Context context) {
        super(context, new HttpResponseCreator(
                context, HttpStackFactory.newStack(context), HttpMethod.DELETE));
    }

    /**
     * Sets the online identifiers of the items to delete.
     *
     * @param onlineIds The online identifiers.
     */
    public void setOnlineIds(List<String> onlineIds) {
        mOnlineIds = onlineIds;
    }

    @Override
    public String buildUrl() {
        RequestUriBuilder uriBuilder = new RequestUriBuilder(mContext).items();
        if (mOnlineIds != null) {
            // Ids go into one comma-separated query parameter, for example item_ids=a,b,c. With
            // null ids the parameter is left out.
            uriBuilder.appendParameter(ITEM_IDS, TextUtils.join(",", mOnlineIds));
        }
        return uriBuilder.build();
    }

    @Override
    public boolean hasRequiredServerParams() {
        // The request always counts as having its required parameters.
        return true;
    }
}
