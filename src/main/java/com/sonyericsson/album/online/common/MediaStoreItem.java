package com.sonyericsson.album.online.common;

import android.net.Uri;

/**
 * A media store item holds data related to GPS, orientation, mime type and rating.
 *
 */
public final class MediaStoreItem {

    /**
     * This is the file path. LocalMetaDataPersister opens it as a File for the size and passes it
     * to the EXIF writer.
     */
    private String mData;

    private Uri mUri;

    /**
     * Fields are boxed, so null means "not set". Geo EXIF is written only when latitude and
     * longitude are both non-null.
     */
    private Double mLatitude;

    private Double mLongitude;

    /**
     * This is compared case-insensitively with image/jpeg to decide on EXIF writes; null means no
     * EXIF write.
     */
    private String mMimeType;

    private Integer mRating;

    /**
     * A non-null orientation alone is enough to trigger an EXIF write for a JPEG item.
     */
    private Integer mOrientation;

    private Long mDateTaken;

    private Integer mIsPrivate;

    private Long mFileSize;

    /** The media store id of the item; null when not set. */
    private Long mId;

    /**
     * Gets the data.
     *
     * @return the data
     */
    public String getData() {
        return mData;
    }

    /**
     * Sets the data.
     *
     * @param data the data
     * @return the media store item
     */
    public MediaStoreItem setData(String data) {
        // Setters return this, so an item can be built in one chained expression.
        mData = data;
        return this;
    }


    /**
     * Gets the media store id.
     *
     * @return the id, or null when not set
     */
    public Long getId() {
        return mId;
    }

    /**
     * Sets the media store id.
     *
     * @param id the id
     * @return the media store item
     */
    public MediaStoreItem setId(Long id) {
        mId = id;
        return this;
    }

    public Long getFileSize() {
        return mFileSize;
    }

    /**
     * This stays null until set. LocalMetaDataPersister replaces it with the file length after a
     * fully successful EXIF write.
     */
    public MediaStoreItem setFileSize(Long size) {
        mFileSize = size;
        return this;
    }

    /**
     * Gets the uri.
     *
     * @return the uri
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Sets the uri.
     *
     * @param uri the uri
     * @return the media store item
     */
    public MediaStoreItem setUri(Uri uri) {
        mUri = uri;
        return this;
    }

    /**
     * Gets the latitude.
     *
     * @return the latitude
     */
    public Double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the latitude.
     *
     * @param latitude the latitude
     * @return the media store item
     */
    public MediaStoreItem setLatitude(Double latitude) {
        mLatitude = latitude;
        return this;
    }

    /**
     * Gets the longitude.
     *
     * @return the longitude
     */
    public Double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the longitude.
     *
     * @param longitude the longitude
     * @return the media store item
     */
    public MediaStoreItem setLongitude(Double longitude) {
        mLongitude = longitude;
        return this;
    }

    /**
     * Gets the mime type.
     *
     * @return the mime type
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Sets the mime type.
     *
     * @param mimeType the mime type
     * @return the media store item
     */
    public MediaStoreItem setMimeType(String mimeType) {
        mMimeType = mimeType;
        return this;
    }

    /**
     * Gets the rating.
     *
     * @return the rating
     */
    public Integer getRating() {
        return mRating;
    }

    /**
     * Sets the rating.
     *
     * @param rating the rating
     * @return the media store item
     */
    public MediaStoreItem setRating(Integer rating) {
        mRating = rating;
        return this;
    }

    /**
     * Gets the orientation.
     *
     * @return the orientation
     */
    public Integer getOrientation() {
        return mOrientation;
    }

    /**
     * Sets the orientation.
     *
     * @param orientation the orientation
     * @return the media store item
     */
    public MediaStoreItem setOrientation(Integer orientation) {
        mOrientation = orientation;
        return this;
    }

    /**
     * Gets the date taken.
     *
     * @return the date taken
     */
    public Long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Sets the date taken.
     *
     * @param dateTaken the date taken
     * @return the media store item
     */
    public MediaStoreItem setDateTaken(Long dateTaken) {
        mDateTaken = dateTaken;
        return this;
    }

    /**
     * Gets if it is private.
     *
     * @return the state
     */
    public Integer isPrivate() {
        // This returns the stored Integer, which is null when never set, not a boolean.
        return mIsPrivate;
    }

    /**
     * Sets the private state of the item.
     *
     * @param isPrivate State to set.
     * @return the media store item
     */
    public MediaStoreItem setPrivate(Integer isPrivate) {
        mIsPrivate = isPrivate;
        return this;
    }
}
