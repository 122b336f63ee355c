/*
 * Holds one album as parsed from the server's JSON: its id, name, description and owner, its
 * created, modified and shared dates as raw strings, and its image, item, recipient and video
 * totals. Getters return the fields as parsed, with no conversion or checks. It is the element
 * type of the albums list in the albums response.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get album response model class.
 */
public class GetAlbumResponse {
    @SerializedName("album_id")
    private String mAlbumId;

    @SerializedName("album_name")
    private String mAlbumName;

    /**
     * The dates stay raw strings exactly as the server sent them; nothing here parses or validates
     * them.
     */
    @SerializedName("created_date")
    private String mCreatedDate;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("modified_date")
    private String mModifiedDate;

    @SerializedName("owner_id")
    private String mOwnerId;

    @SerializedName("shared_date")
    private String mSharedDate;

    /**
     * The totals are primitive ints, so a key that is absent reads as 0 rather than null.
     */
    @SerializedName("total_image_count")
    private int mTotalImageCount;

    @SerializedName("total_item_count")
    private int mTotalItemCount;

    @SerializedName("total_recipient_count")
    private int mTotalRecipientCount;

    @SerializedName("total_video_count")
    private int mTotalVideoCount;

    public String getAlbumId() {
        return mAlbumId;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getModifiedDate() {
        return mModifiedDate;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getSharedDate() {
        return mSharedDate;
    }

    public int getTotalImageCount() {
        return mTotalImageCount;
    }

    public int getTotalItemCount() {
        return mTotalItemCount;
    }

    public int getTotalRecipientCount() {
        return mTotalRecipientCount;
    }

    public int getTotalVideoCount() {
        return mTotalVideoCount;
    }
}
