/*
 * Holds the list of albums parsed from the albums key, together with the total album count, which
 * comes from its own key and is not computed from the list.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The get albums response model class.
 */

public class GetAlbumsResponse {
    @SerializedName("total_user_album_count")
    private int mTotalAlbumCount;

    @SerializedName("albums")
    private final List<GetAlbumResponse> mAlbums = new ArrayList<GetAlbumResponse>();

    /**
     * Get Albums
     * @return list
     */
    public List<GetAlbumResponse> getAlbums() {
        // Returns the live list rather than a copy, so changes made by a caller are seen by this
        // response.
        return mAlbums;
    }

    public int getTotalAlbumCount() {
        return mTotalAlbumCount;
    }
}
