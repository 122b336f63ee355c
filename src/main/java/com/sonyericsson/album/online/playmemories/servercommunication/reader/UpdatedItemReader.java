package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.UpdatedItems;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetUpdatedItemResponse;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetUpdatedItemsResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UpdatedItemReader implements ReadableUpdatedItem {
    /** Json deserializer */
    private final Deserializable mDeserializer;
    /** Application context **/
    private final Context mContext;

    /** Constructor */
    public UpdatedItemReader(Context context) {
        mContext = context;
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public UpdatedItems read(InputStreamReader input, String token) throws IOException {
        // The result holds the server's last updated date and one Item per entry.
        GetUpdatedItemsResponse items = mDeserializer.fromJson(input, GetUpdatedItemsResponse.class);
        List<Item> itemList = createItemListFromModel(mContext, items);
        String updatedDate = items.getLastUpdatedDate();
        return new UpdatedItems(updatedDate, itemList);
    }

    /**
     * Create item list from server model class.
     *
     * @param context the application context.
     * @param items getUpdatedItemsResponse the server model item list.
     * @return the list of items for the application model.
     */
    protected static List<Item> createItemListFromModel(Context context, GetUpdatedItemsResponse items) {
        List<Item> itemList = new ArrayList<Item>();
        // This makes one Item per server entry, in server order. Deleted entries are kept, not
        // filtered out.
        for (GetUpdatedItemResponse listItem : items.getItems()) {
            itemList.add(createItemFromModel(context, listItem));
        }
        return itemList;
    }

    /**
     * Create item from server model class.
     *
     * @param context A context.
     * @param updatedItem the updated item.
     * @return The item.
     */
    protected static Item createItemFromModel(Context context, GetUpdatedItemResponse updatedItem) {
        // A deleted entry yields only its online id and the deleted flag. None of its other fields
        // are read.
        if (updatedItem.isDeleted()) {
            return new Item().setIsDeleted(Boolean.valueOf(true)).setOnlineId(updatedItem.getItemId());
        } else {
            // A live entry reuses ItemReader's mapping for a plain item and is then marked as not
            // deleted.
            return ItemReader.createItemFromModel(context, updatedItem).setIsDeleted(Boolean.valueOf(false));
        }
    }
}
