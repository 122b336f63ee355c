package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get updated item response model class.
 */
public class GetUpdatedItemResponse extends GetItemResponse {
    /**
     * Adds is_deleted to all the item fields. It is false when the key is absent.
     */
    @SerializedName("is_deleted")
    private boolean mIsDeleted;

    /**
     * Get deleted
     * @return boolean
     */
    public boolean isDeleted() {
        return mIsDeleted;
    }
}
