package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Transactional POST call to create a new collection at the PlayMemories server.
 */
public class PostNewCollectionTransaction extends ServerTransaction {
    /**
     * These are URL query parameter names. The collection name is sent as "album_name".
     */
    static final String DESCRIPTION = "description";
    static final String NAME = "album_name";
    static final String ONLINE_IDS = "item_ids";

    private final String mName;
    private final String mDescription;
    private List<String> mOnlineIds;

    /**
     * Creates a new transaction to post meta data for a collection to the server.
     *
     * @param context Application context.
     * @param name Name of the collection.
     * @param description Description of the collection.
     */
    public PostNewCollectionTransaction(Context context, String name, String description) {
        // With no ids, the collection is created empty and no item_ids parameter is sent.
        this(context, name, description, null);
    }

    /**
     * Creates a new transaction to post meta data for a collection to the server.
     *
     * @param context Application context.
     * @param name Name of the collection.
     * @param description Description of the collection.
     * @param onlineIds An optional list of online ids to add to the collection.
     */
    public PostNewCollectionTransaction(Context context, String name, String description, List<String> onlineIds) {
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), HttpMethod.POST));
        mName = name;
        mDescription = description;
        // The list is copied, so later changes by the caller do not reach the URL. An empty list
        // is stored as null, the same as an absent list, so an empty item_ids value is never sent.
        int onlineIdsLength = onlineIds != null ? onlineIds.size() : 0;
        if (onlineIdsLength > 0) {
            mOnlineIds = new ArrayList<>(onlineIds);
        } else {
            mOnlineIds = null;
        }
    }

    /**
     * Each parameter is added only when its value is non-null. A transaction with no name and no
     * description still posts to the collections path.
     */
    @Override
    public String buildUrl() {
        RequestUriBuilder builder = new RequestUriBuilder(mContext).collections();
        if (mName != null) {
            builder.appendParameter(NAME, mName);
        }
        if (mDescription != null) {
            builder.appendParameter(DESCRIPTION, mDescription);
        }
        if (mOnlineIds != null) {
            builder.appendParameter(ONLINE_IDS, TextUtils.join(",", mOnlineIds));
        }
        return builder.build();
    }

    /**
     * Name and description are optional, so every combination passes the check.
     */
    @Override
    public boolean hasRequiredServerParams() {
        return true;
    }
}
