package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get item soundphoto response model class.
 */

public class GetItemSoundPhotoResponse {
    @SerializedName("aac")
    private Aac mAac;

    /**
     * @return the Json aac representation of the item.
     */
    public Aac getAac() {
        // This is null when the soundphoto object has no aac key.
        return mAac;
    }
}
