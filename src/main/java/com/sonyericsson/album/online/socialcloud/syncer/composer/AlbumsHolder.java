package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.online.socialcloud.syncer.Album;

/**
 * A class that holds response data for albums.
 */
public class AlbumsHolder extends PagingHolder {

    @SerializedName("data")
    private Album[] mData;

    @SerializedName("etag")
    private String mEtag;

    /**
     * @return etag
     */
    public String getEtag() {
        return mEtag;
    }

    /**
     * @return array of {@code Album}'s.
     */
    public Album[] getData() {
        // Returns a copy and is never null: a response without "data" gives an empty array, so
        // callers can use length safely.
        return mData != null ? mData.clone() : new Album[0];
    }
}
