package com.sonyericsson.album.online.playmemories.metadata.syncer;

/**
 * Data Transfer Object for local metadata.
 */
public final class MediaStoreItem {

    /**
     * Local media location. LocalMetaDataPersister opens it as a file path for exif writes and
     * size, and fills it from the hash lookup when null.
     */
    private String mData;

    /**
     * Key for the somchash match in MediaStore and for the album item lookup.
     */
    private String mHashCode;

    /**
     * Null or non-positive means the row is matched by hash instead of by id.
     */
    private Long mId;

    /**
     * All fields are boxed so that null means "not set"; the mapper leaves null fields out of the
     * update.
     */
    private Double mLatitude;

    private Double mLongitude;

    private String mMimeType;

    private Integer mRating;

    /**
     * Size in bytes, refreshed after an exif rewrite changes the file.
     */
    private Long mFileSize;

    /**
     * A non-null value triggers an exif write for JPEG items and is stored in the orientation
     * column.
     */
    private Integer mOrientation;

    /**
     * Passed along with the coordinates to the geo exif write, but never mapped to a column.
     */
    private Long mDateTaken;

    public String getData() {
        return mData;
    }

    /**
     * Setter for the data field.
     *
     * @param data Uri as a String of the local media
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setData(final String data) {
        mData = data;
        return this;
    }

    public String getHashCode() {
        return mHashCode;
    }

    public Long getFileSize() {
        return mFileSize;
    }

    /**
     * Setter for the file size field in bytes.
     *
     * @param fileSize the media's size in bytes
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setFileSize(final Long fileSize) {
        mFileSize = fileSize;
        return this;
    }

    /**
     * Setter for the hash code field.
     *
     * @param hashCode String representation of the hash code
     *                 taken from originating media source
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setHashCode(final String hashCode) {
        mHashCode = hashCode;
        return this;
    }

    public Long getId() {
        return mId;
    }

    /**
     * Setter for the id field.
     *
     * @param id media store id
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setId(final Long id) {
        mId = id;
        return this;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    /**
     * Setter for the latitude field.
     *
     * @param latitude geolocation latitude value
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setLatitude(final Double latitude) {
        mLatitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    /**
     * Setter for the longitude field.
     *
     * @param longitude geolocation longitude value
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setLongitude(final Double longitude) {
        mLongitude = longitude;
        return this;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Setter for the mime type field.
     *
     * @param mimeType Type of media
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setMimeType(final String mimeType) {
        mMimeType = mimeType;
        return this;
    }

    public Integer getRating() {
        return mRating;
    }

    /**
     * Setter for the rating field.
     *
     * @param rating user rating for the media source
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setRating(final Integer rating) {
        mRating = rating;
        return this;
    }

    public Integer getOrientation() {
        return mOrientation;
    }

    /**
     * Setter for the orientation field.
     *
     * @param orientation orientation
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setOrientation(Integer orientation) {
        mOrientation = orientation;
        return this;
    }

    public Long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Setter for the date taken field.
     *
     * @param dateTaken Time the media was taken
     * @return MediaStoreItem for chaining calls
     */
    public MediaStoreItem setDateTaken(Long dateTaken) {
        mDateTaken = dateTaken;
        return this;
    }

}
