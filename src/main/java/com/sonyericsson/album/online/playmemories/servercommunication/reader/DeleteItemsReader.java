package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.DeleteItemsResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes deserialization of server response information to provider items data.
 */
public class DeleteItemsReader implements ReadableItem {

    private final Deserializable mDeserializer;

    /**
     * Makes an instance of the {@link DeleteItemsReader}.
     */
    public DeleteItemsReader() {
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public List<Item> read(InputStreamReader reader) throws IOException {
        DeleteItemsResponse response = mDeserializer.fromJson(reader, DeleteItemsResponse.class);
        String[] deletedItems = response.getDeletedItems();
        // Returns null, not an empty list, when the server reports no deleted items.
        return deletedItems.length > 0 ? createItemList(deletedItems) : null;
    }

    /**
     * Creating items list of {Item} type. With only onlineId, other params are empty.
     *
     * @param onlineIds onlineIds of items
     * @return created items
     */
    protected static List<Item> createItemList(String[] onlineIds) {
        // Order follows onlineIds, and duplicate ids stay as separate Items.
        int count = onlineIds.length;
        List<Item> result = new ArrayList<Item>(count);
        for (int i = 0; i < count; i++) {
            result.add(new Item().setOnlineId(onlineIds[i]));
        }
        return result;
    }
}
