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
     * @return Objects as <code>T[]</code>.
     */
    public T[] getData() {
        // Returns a copy and is never null: a response without "data" gives an empty array.
        return mData != null ? mData.clone() : (T[]) new Object[0];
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
