/*
 * Parses a recall response body into a single collection with its items. read() deserializes the
 * JSON into GetRecallResponse and builds a recall collection owned by the stored account user. It
 * titles the collection from the recall type description, converts each server item with
 * ItemReader, and returns a one-element list. An account user must be stored in the provider,
 * otherwise read throws IllegalStateException.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import android.content.Context;

import com.sonyericsson.album.online.common.CollectionType;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetItemResponse;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetRecallResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the reader interface. Read recall playback from reader.
 */
public class RecallReader implements ReadableRecall {

    /**
     * The same fixed online id is given to every recall collection this reader builds.
     */
    private static final String DUMMY_ONLINE_ID = "recall_playback";
    private final Context mContext;
    private final Deserializable mDeserializer;

    /**
     * Create a new instance of a RecallReader.
     *
     * @param context The context
     */
    public RecallReader(final Context context) {
        mContext = context;
        // The deserializer is always JSON; the constructor takes no other.
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public List<CollectionItem> read(final InputStreamReader reader) throws IOException {
        GetRecallResponse getRecall = mDeserializer.fromJson(reader, GetRecallResponse.class);
        Collection recallCollection = createRecallCollection(getRecall.getRecallType());
        CollectionItem collectionItem = new CollectionItem(recallCollection);
        readRecallFromModel(mContext, getRecall, collectionItem);
        List<CollectionItem> result = new ArrayList<CollectionItem>(1);
        result.add(collectionItem);
        return result;
    }

    private static void readRecallFromModel(
            final Context context,
            final GetRecallResponse recall,
            final CollectionItem collectionItem) {
        collectionItem.getCollection().setTitle(recall.getRecallTypeDescription());
        // Items keep the server's order; an empty item list yields a titled collection with no
        // items.
        for (GetItemResponse listItem : recall.getItems()) {
            collectionItem.addItem(ItemReader.createItemFromModel(context, listItem));
        }
    }

    private Collection createRecallCollection(final int recallType) {
        // The owner comes from the account user stored in the provider; its db id and online id
        // tie the collection to that user.
        User owner = QueryFacade.getAccountUser(mContext.getContentResolver()).getUser();
        if (owner == null) {
            throw new IllegalStateException("There is no account user persisted!");
        }
        // Type 5 marks a recall collection
        Collection recallCollection = new Collection()
                .setUserId(owner.getDbId())
                .setOwnerOnlineId(owner.getOnlineId())
                .setType(CollectionType.RECALL_PLAYBACK_COLLECTION)
                .setOnlineId(DUMMY_ONLINE_ID);
        return recallCollection;
    }
}
