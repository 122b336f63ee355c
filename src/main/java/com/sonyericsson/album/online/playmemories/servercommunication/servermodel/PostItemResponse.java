package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * A class that is used in the response for create new item.
 */
public class PostItemResponse {

    /**
     * Gson sets these from the named JSON keys. Any key the server leaves out stays null, and the
     * getters return it unchanged.
     */
    @SerializedName("item_id")
    private String mItemId;

    @SerializedName("upload_url")
    private String mUploadUrl;

    @SerializedName("item_web_url")
    private String mItemWebUrl;

    /**
     * Returns the ID of the created item.
     * @return the item id
     */
    public String getItemId() {
        return mItemId;
    }

    /**
     * Returns the URL to where the file should be uploaded.
     * @return the url, null if not available
     */
    public String getUploadUrl() {
        return mUploadUrl;
    }

    /**
     * Returns an URL, if given, that the web view may be launched with.
     * @return the URL, null if not given
     */
    public String getItemWebUrl() { return mItemWebUrl; }
}
