package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The aac sound of a sound photo in the get item response.
 */
public class Aac {

    @SerializedName("url")
    private String mUrl;

    /**
     * @return where the sound is served
     */
    public String getUrl() {
        return mUrl;
    }
}
