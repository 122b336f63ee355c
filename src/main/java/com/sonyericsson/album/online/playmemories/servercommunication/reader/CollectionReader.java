/*
 * Converts an albums-list JSON response into provider Collection objects, one per album, in the
 * server's order. The collection type is not read from the response. The constructor fixes it for
 * each reader instance, so one reader serves one kind of collection.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.PlayMemoriesDateUtil;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetAlbumResponse;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetAlbumsResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the deserialization of server collection data to provider collection data.
 */
public class CollectionReader implements ReadableCollection {
    private final Deserializable mDeserializer;
    /**
     * Stamped unchanged on every Collection this reader produces.
     */
    private final int mCollectionType;

    /**
     * Constructor for reading collection responses.
     *
     * @param collectionType see {@link com.sonyericsson.album.online.playmemories.provider.item.album.CollectionTypes}.
     */
    public CollectionReader(int collectionType) {
        mCollectionType = collectionType;
        this.mDeserializer = new JsonDeserializer();
    }

    @Override
    public List<Collection> read(InputStreamReader reader) throws IOException {
        GetAlbumsResponse response = mDeserializer.fromJson(reader, GetAlbumsResponse.class);
        // An empty album array gives an empty list, not null.
        List<Collection> collections = new ArrayList<>();
        for (GetAlbumResponse album : response.getAlbums()) {
            Collection collection = new Collection().setType(mCollectionType);
            // Created and modified dates go through the same helper with different flags: false
            // for creation and true for modification.
            collection.setDateCreated(PlayMemoriesDateUtil.parseDateSilently(album.getCreatedDate(), false));
            collection.setDateModified(PlayMemoriesDateUtil.parseDateSilently(album.getModifiedDate(), true));
            collection.setDescription(album.getDescription());
            // The album id maps to onlineId and the owner id to ownerOnlineId, while the album
            // name becomes the title below.
            collection.setOnlineId(album.getAlbumId());
            collection.setRecipientsCount(album.getTotalRecipientCount());
            collection.setOwnerOnlineId(album.getOwnerId());
            collection.setTitle(album.getAlbumName());
            collections.add(collection);
        }
        return collections;
    }
}
