/*
 * Describes an HTTP PUT to the user's own "me" resource that carries the sync type as a query
 * parameter. HttpStackFactory.newStack is called once for each transaction that is constructed.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

public class PutUserMeTransaction extends ServerTransaction {
    static final String SYNC_TYPE = "sync_type";

    private final String mSyncType;

    public PutUserMeTransaction(Context context, String syncType) {
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), HttpMethod.PUT));
        mSyncType = syncType;
    }

    @Override
    public String buildUrl() {
        RequestUriBuilder uriBuilder = new RequestUriBuilder(mContext)
                .me();
        // A null sync type leaves the sync_type parameter off the URL entirely instead of sending
        // an empty value.
        if (mSyncType != null) {
            uriBuilder.appendParameter(SYNC_TYPE, mSyncType);
        }
        return uriBuilder.build();
    }

    @Override
    public boolean hasRequiredServerParams() {
        return true;
    }
}
