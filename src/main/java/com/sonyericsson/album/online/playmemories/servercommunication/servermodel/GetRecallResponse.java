package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of a get Recall list request.
 */
public class GetRecallResponse {

    /**
     * When the JSON has no "items" key, the list keeps this initial empty value instead of being
     * null.
     */
    @SerializedName("items")
    private final List<GetItemResponse> mItems = new ArrayList<>();

    @SerializedName("recall_type")
    private int mRecallType;

    @SerializedName("recall_type_description")
    private String mRecallTypeDescription;

    /**
     * Get Item list.
     *
     * @return mItems
     */
    public List<GetItemResponse> getItems() {
        // Returns the held list itself, so changes made by callers show up in this response.
        return mItems;
    }

    /**
     * Get Recall type ID.
     *
     * @return mRecallType. Recall type Id
     */
    public int getRecallType() {
        return mRecallType;
    }

    /**
     * Get Recall type description.
     *
     * @return mRecallTypeDescription. Recall type description.
     */
    public String getRecallTypeDescription() {
        return mRecallTypeDescription;
    }
}
