package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.DeleteItemsResponse;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Čita listu obrisanih predmeta pomoću svojstava modela sa servera.
 */
public class DeleteCollectionItemsReader {
    private final Deserializable mDeserializer;
    private final Context mContext;
    /**
     * Only this database id is set on the Collection that the returned CollectionItem is built
     * from.
     */
    private final long mCollectionId;

    /**
     * Makes an instance of the {@link DeleteCollectionItemsReader}.
     *
     * @param context      the context for this reader.
     * @param collectionId the collection that should be filled with items.
     */
    public DeleteCollectionItemsReader(Context context, long collectionId) {
        mContext = context;
        mCollectionId = collectionId;
        mDeserializer = new JsonDeserializer();
    }

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link CollectionItem}.
     *
     * @param responseReader Reader used to read the json data.
     * @return A CollectionItem object of the parsed data.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public CollectionItem read(InputStreamReader responseReader) throws IOException {
        DeleteItemsResponse response = mDeserializer.fromJson(responseReader, DeleteItemsResponse.class);
        String[] deletedItemIds = response.getDeletedItems();
        // Stays null when the server reports no deleted items or the query gives no cursor.
        // Callers must handle a null result.
        CollectionItem collectionItem = null;
        int itemsCount = deletedItemIds.length;
        if (itemsCount > 0) {
            // One placeholder per id, so the ids are bound as selection arguments and are not
            // pasted into the SQL text.
            String where = buildWhere(itemsCount);
            List<Item> items = getItems(where, deletedItemIds);
            if (items != null) {
                Collection collection = new Collection();
                collection.setDbId(mCollectionId);
                collectionItem = new CollectionItem(collection);
                collectionItem.addItems(items);
            }
        }
        return collectionItem;
    }

    /**
     * Maps online ids to local database ids through the Items provider. Ids with no local row are
     * left out, so the list can be shorter than values. Returns null when there is no cursor.
     */
    private List<Item> getItems(String where, String[] values) {
        List<Item> result = null;
        Cursor cursor = QueryWrapper.query(mContext.getContentResolver(), Items.CONTENT_URI,
                new String[]{"_id"}, where, values);
        if (cursor != null) {
            result = new ArrayList<>(cursor.getCount());
            try {
                int id = cursor.getColumnIndex("_id");
                while (cursor.moveToNext()) {
                    result.add(new Item().setDbId(cursor.getLong(id)));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * For valuesCount 3 this builds "item_online_id IN (?,?,?)". It is only called with a count
     * above zero.
     */
    private String buildWhere(int valuesCount) {
        StringBuilder sbWhere = new StringBuilder();
        sbWhere.append("item_online_id IN (");
        for (int i = 0; i < valuesCount; i++) {
            sbWhere.append("?,");
        }
        // Drops the trailing comma left by the loop.
        sbWhere.setLength(sbWhere.length() - 1);
        sbWhere.append(")");
        return sbWhere.toString();
    }
}
