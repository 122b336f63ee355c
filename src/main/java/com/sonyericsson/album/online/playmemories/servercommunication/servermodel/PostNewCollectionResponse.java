package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * A class that is used in the response for create new collection.
 */
public class PostNewCollectionResponse {

    /**
     * The server calls this key "album_id" but it holds the collection ID. It is null if the key
     * is absent.
     */
    @SerializedName("album_id")
    private String mCollectionId;

    /** Returns the ID of the created collection.
     *
     * @return the created collection ID
     */
    public String getCollectionId() {
        return mCollectionId;
    }

}
