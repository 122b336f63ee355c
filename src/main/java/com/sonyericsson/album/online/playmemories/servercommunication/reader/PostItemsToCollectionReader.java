package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.PostItemsToCollectionResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the response from the server when adding items to collection.
 */
public class PostItemsToCollectionReader {
    private final Deserializable mDeserializer;
    private final Collection mCollection;

    /**
     * Makes an instance of the {@link PostItemsToCollectionReader}.
     *
     * @param collection to be read.
     */
    public PostItemsToCollectionReader(Collection collection) {
        mCollection = collection;
        mDeserializer = new JsonDeserializer();
    }

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link CollectionItem}.
     *
     * @param reader Reader used to read the json data.
     * @return A CollectionItem object of the parsed data.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public CollectionItem read(InputStreamReader reader) throws IOException {
        PostItemsToCollectionResponse response = mDeserializer.fromJson(reader, PostItemsToCollectionResponse.class);
        // This always returns a CollectionItem, possibly holding no items, and never null, unlike
        // DeleteCollectionItemsReader.
        CollectionItem collectionItem = new CollectionItem(mCollection);
        List<Item> items = new ArrayList<>();
        for (String id : response.getAddedItemIds()) {
            // The server returns only online ids, and local database ids are not looked up here.
            items.add(new Item().setOnlineId(id));
        }
        collectionItem.addItems(items);
        return collectionItem;
    }
}
