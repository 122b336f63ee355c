/*
 * Holds the list parsed from the items key, along with the server's image, item and video totals.
 * The totals are read from their own keys, not counted from the list, so they can differ from its
 * size.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The get items response model class.
 */
public class GetItemsResponse {
    @SerializedName("total_image_count")
    private int mTotalImageCount;

    @SerializedName("total_item_count")
    private int mTotalItemCount;

    @SerializedName("total_video_count")
    private int mTotalVideoCount;

    @SerializedName("items")
    private final List<GetItemResponse> mItems = new ArrayList<GetItemResponse>();

    /**
     * Items
     * @return mItems items
     */
    public List<GetItemResponse> getItems() {
        // Returns the live list rather than a copy.
        return mItems;
    }

    public int getTotalImageCount() {
        return mTotalImageCount;
    }

    public int getTotalItemCount() {
        return mTotalItemCount;
    }

    public int getTotalVideoCount() {
        return mTotalVideoCount;
    }

}
