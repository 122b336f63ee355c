package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.google.gson.annotations.SerializedName;

/**
 * The paging information from cloud service.
 *
 */
public class Paging {

    /**
     * Gson fills this from the "next" field; it stays null when the response has none.
     */
    @SerializedName("next")
    private String mNext;

    @SerializedName("previous")
    private String mPrevious;

    /**
     * Get the next page.
     *
     * @return next page.
     */
    public String getNext() {
        return mNext;
    }

    /**
     * Get the previous page.
     *
     * @return previous page.
     */
    public String getPrevious() {
        return mPrevious;
    }
}
