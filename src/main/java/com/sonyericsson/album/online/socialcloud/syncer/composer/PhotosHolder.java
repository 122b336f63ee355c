package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.online.socialcloud.syncer.Photo;

public class PhotosHolder extends PagingHolder {

    @SerializedName("data")
    private Photo[] mData;

    @SerializedName("etag")
    private String mEtag;

    /**
     * get etag data.
     * @return etag data.
     */
    public String getEtag() {
        return mEtag;
    }

    /**
     * get photo data.
     * @return photo data.
     */
    public Photo[] getData() {
        // Returns a copy so callers cannot alter the parsed array, and an empty array instead of
        // null.
        return mData != null ? mData.clone() : new Photo[0];
    }
}
