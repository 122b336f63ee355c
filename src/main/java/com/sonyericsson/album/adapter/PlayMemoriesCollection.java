package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * The class describes a collection from the PlayMemories Online service.
 */
public class PlayMemoriesCollection extends Album {

    private final String mOnlineId;
    private final int mCollectionType;
    private final String mOwner;

    /**
     * Creates a new PlaymemoriesCollection.
     *
     * @param albumName The name of this collection
     * @param albumId The collection id
     * @param uri The collections uri
     * @param onlineId Online id
     * @param type The collection type
     * @param owner The owner of the collection
     * @param recipientCount The recipient count
     */
    public PlayMemoriesCollection(final String albumName,
                                  final long albumId,
                                  final Uri uri,
                                  final String onlineId,
                                  final int type,
                                  final String owner,
                                  final int recipientCount) {
        // The collection is tagged as COLLECTION_ITEMS content and passes its own class name as
        // the last Album argument, the same pattern PlayMemoriesLibrary uses.
        super(albumName, albumId, uri, ContentTypes.COLLECTION_ITEMS,
                PlayMemoriesCollection.class.getName());
        // When built by PlayMemoriesCollectionsListAdapter, the online id and type come straight
        // from the collections cursor row.
        mOnlineId = onlineId;
        mCollectionType = type;
        // When built by PlayMemoriesCollectionsListAdapter, owner is null for every type except 0.
        // For type 0 it is never null, only possibly empty.
        mOwner = owner;
        // mRecipientsCount is inherited from Album. The list adapter passes 0 here for every type
        // except 1.
        mRecipientsCount = recipientCount;
    }

    /**
     * Creates an Adapter according to type
     *
     * @param uiItemRequester The uiItemRequester
     * @param imagePool The ItemPool
     * @param context The context
     *
     * @return An Adapter according to type
     */
    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester,
                                 ItemPools imagePool,
                                 Context context) {
        // These are the same type, online id and album id the list adapter used for the cover
        // query, so the grid and the list cover draw on the same property set.
        Properties[] columns = PropertiesCreator.getPlayMemoriesCollectionProperties(
                mCollectionType,
                mOnlineId,
                mAlbumId);
        return GridAdapterFactory.createAdapter(context, uiItemRequester, imagePool, columns);
    }

    /**
     * Returns the album(collection)'s onlineId
     *
     * @return The onlineId
     */
    public String getOnlineId() {
        return mOnlineId;
    }

    /**
     * Returns the online collection type.
     *
     * @return The type
     */
    public int getOnlineType() {
        return mCollectionType;
    }

    /**
     * Gets a owner of a collection
     *
     * @return the owner
     */
    public String getOwner() {
        return mOwner;
    }

    @Override
    public boolean supportsSelections() {
        // Type 0 is the collection the list adapter gives an owner subtitle and only the
        // UNSUBSCRIBE action, and selection is turned off for it.
        return mCollectionType != 0;
    }
}
