/*
 * Holds one media item as parsed from the server's JSON: identity, owner, file name, size, MIME
 * type, dimensions, duration, hash, flags, several date strings, nested metadata and an optional
 * soundphoto block. Most getters return fields unchanged, while getFileType and getSoundPhotoUrl
 * derive their values from the soundphoto block. Both treat a missing soundphoto object and a
 * soundphoto without an aac entry alike, returning the plain-item result. The class is also the
 * base of the updated-item model, which adds a deletion flag.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get item response model class.
 */
public class GetItemResponse {
    @SerializedName("content_modified_date")
    private String mContentModifiedDate;

    @SerializedName("modified_date")
    private String mDateModified;

    /**
     * Duration and file size are longs and the flags are booleans, so keys that are absent read as
     * 0 or false, not null.
     */
    @SerializedName("duration")
    private long mDuration;

    @SerializedName("file_name")
    private String mFileName;

    @SerializedName("file_size")
    private long mFileSize;

    @SerializedName("framing_info")
    private String mFramingInfo;

    @SerializedName("hash")
    private String mHash;

    @SerializedName("height")
    private int mHeight;

    @SerializedName("is_3d")
    private boolean mIs3d;

    @SerializedName("is_original")
    private boolean mIsOriginal;

    @SerializedName("is_panoramic")
    private boolean mIsPanoramic;

    @SerializedName("item_id")
    private String mItemId;

    @SerializedName("meta_modified_date")
    private String mMetadataModifiedDate;

    /**
     * The nested metadata object is null when the key is absent, so callers must check it before
     * reading its description, device or gps.
     */
    @SerializedName("metadata")
    private GetItemMetaDataResponse mMetadata;

    @SerializedName("mime_type")
    private String mMimeType;

    @SerializedName("owner_id")
    private String mOwnerId;

    @SerializedName("score")
    private double mScore;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("uploaded_date")
    private String mUploadDate;

    @SerializedName("url_mp4_video")
    private String mUrlMp4Video;

    @SerializedName("width")
    private int mWidth;

    /**
     * Soundphoto is read by getFileType and getSoundPhotoUrl, which allow it to be absent from
     * the JSON.
     */
    @SerializedName("soundphoto")
    private GetItemSoundPhotoResponse mSoundPhoto;

    public int getWidth() {
        return mWidth;
    }

    public String getUrlMp4Video() {
        return mUrlMp4Video;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getFileName() {
        return mFileName;
    }

    public GetItemMetaDataResponse getMetadata() {
        return mMetadata;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getDateModified() {
        return mDateModified;
    }

    public String getHash() {
        return mHash;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getFramingInfo() {
        return mFramingInfo;
    }

    public double getScore() {
        return mScore;
    }

    public boolean isPanoramic() {
        return mIsPanoramic;
    }

    public String getContentModifiedDate() {
        return mContentModifiedDate;
    }

    public String getUploadDate() {
        return mUploadDate;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean isOriginal() {
        return mIsOriginal;
    }

    public String getMetadataModifiedDate() {
        return mMetadataModifiedDate;
    }

    public boolean is3d() {
        return mIs3d;
    }

    /**
     * Returns the file type of this get item response.
     *
     * @return The file type constant.
     */
    public int getFileType() {
        // The type is 42 only when both the soundphoto object and its aac entry are present;
        // otherwise it is 0. For example, "soundphoto": {"aac": {...}} gives 42, while
        // "soundphoto": {} or no soundphoto key gives 0.
        return mSoundPhoto != null && mSoundPhoto.getAac() != null ? 42 : 0;
    }

    /**
     * Returns the sound photo download URL, or null if none.
     *
     * @return The url as a String.
     */
    public String getSoundPhotoUrl() {
        // The URL starts as null and is replaced only under the same condition that makes
        // getFileType return 42, so an item typed 0 always yields null here.
        String soundPhotoUrl = null;
        if (mSoundPhoto != null && mSoundPhoto.getAac() != null) {
            soundPhotoUrl = mSoundPhoto.getAac().getUrl();
        }
        return soundPhotoUrl;
    }
}
