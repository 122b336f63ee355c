package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the paging information.
 *
 */
public class PagingHolder {

    /**
     * Null when the response carries no "paging" object.
     */
    @SerializedName("paging")
    private Paging mPaging;

    /**
     * Get the Paging information.
     *
     * @return Paging.
     */
    public Paging getPaging() {
        return mPaging;
    }
}
