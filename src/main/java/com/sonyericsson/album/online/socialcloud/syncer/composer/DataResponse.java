package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.google.gson.annotations.SerializedName;

/**
 * Container class for list of objects and Etag.
 *
 * @param <T> Type of Object.
 */
public class DataResponse<T> {

    @SerializedName("data")
    private T[] mData;

    @SerializedName("etag")
    private String mEtag;

    /**
     * Object data getter.
     *
     * @return Objects as <code>T[]</code>, or null when the response has no "data".
     */
    public T[] getData() {
        // Returns a copy. T is erased, so no empty T[] can be made for a response without "data".
        return mData != null ? mData.clone() : null;
    }

    /**
     * Etag getter.
     *
     * @return Etag value.
     */
    public String getEtag() {
        return mEtag;
    }
}
