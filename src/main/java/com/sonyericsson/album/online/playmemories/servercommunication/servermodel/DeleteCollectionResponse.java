/*
 * Holds the id of the deleted album, parsed from the deleted_album_id key of a delete-collection
 * response.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The delete collections response model.
 */
public class DeleteCollectionResponse {
    @SerializedName("deleted_album_id")
    private String mCollectionId;

    public String getCollectionId() {
        return mCollectionId;
    }
}
