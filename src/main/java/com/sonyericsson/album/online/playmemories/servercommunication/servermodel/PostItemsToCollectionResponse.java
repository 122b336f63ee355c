package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class with members for "Add items to a collection" server response.
 */
public class PostItemsToCollectionResponse {
    /**
     * Set by Gson. This is null, not an empty list, when the response has no "added_item_ids" key.
     */
    @SerializedName("added_item_ids")
    private List<String> mAddedItemIds;

    /**
     * Returns a list with all the IDs on the new items.
     *
     * @return list of item ID
     */
    public List<String> getAddedItemIds() {
        return mAddedItemIds;
    }
}
