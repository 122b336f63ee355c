/*
 * Holds the ids of deleted items, parsed from the deleted_item_ids key of a delete-items response.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The delete items response model class.
 */
public class DeleteItemsResponse {
    @SerializedName("deleted_item_ids")
    private String[] mDeletedItemsIds;

    public String[] getDeletedItems() {
        // Returns a copy, so callers cannot change the parsed array, and returns an empty array
        // rather than null when the field is null.
        return (mDeletedItemsIds != null)? mDeletedItemsIds.clone() : new String[0];
    }
}
