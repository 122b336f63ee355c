/*
 * Holds the items changed on the server, parsed from updated_items as updated-item models that
 * each carry a deletion flag. It also holds per-type change totals and a last-updated date string.
 * The updated-item reader turns the list into application items and passes the date on with them.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The get updated items response model class.
 */
public class GetUpdatedItemsResponse {
    @SerializedName("total_updated_image_count")
    private int mTotalUpdatedImageCount;

    @SerializedName("total_updated_item_count")
    private int mTotalUpdatedItemCount;

    @SerializedName("total_updated_video_count")
    private int mTotalUpdatedVideoCount;

    /**
     * Kept as the raw server string; the updated-item reader passes it unchanged into
     * UpdatedItems.
     */
    @SerializedName("last_updated_date")
    private String mLastUpdatedDate;

    @SerializedName("updated_items")
    private final List<GetUpdatedItemResponse> mItems = new ArrayList<GetUpdatedItemResponse>();

    /**
     * Updated Items
     * @return the updated items
     */
    public List<GetUpdatedItemResponse> getItems() {
        // Returns the live list; the updated-item reader iterates it in order to build its item
        // list.
        return mItems;
    }

    public int getTotalUpdatedImageCount() {
        return mTotalUpdatedImageCount;
    }

    public int getTotalUpdatedVideoCount() {
        return mTotalUpdatedVideoCount;
    }

    public int getTotalUpdatedItemCount() {
        return mTotalUpdatedItemCount;
    }

    public String getLastUpdatedDate() {
        return mLastUpdatedDate;
    }
}
