/*
 * Mutable holder for one media item's attributes as the syncer moves them around: file and
 * thumbnail locations, size and type, several dates, orientation, location, rating, visibility,
 * flags, and database and online ids. Every setter stores its argument and returns this for
 * chaining, with no checks or conversion. Fields are boxed and start null, so an unset value
 * differs from 0 or false, and any reader must handle null.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

public class Item {

    private String mTitle;
    /**
     * mData, mThumbData and mScreenThumbData are three independent strings for the item and its
     * two thumbnail variants; nothing here checks their format or keeps them in step.
     */
    private String mData;
    private String mThumbData;
    private String mScreenThumbData;
    /**
     * mStatus is free text; no set of allowed values is enforced here.
     */
    private String mStatus;
    private Integer mWidth;
    private Integer mHeight;
    private String mMimeType;
    /**
     * The date fields are Longs whose unit and origin are whatever the caller supplies; this class
     * converts nothing.
     */
    private Long mDateTaken;
    private Long mDateModified;
    private Long mDateAdded;
    /**
     * mOrientation and mThumbnailOrientation are separate, so an item and its thumbnail can carry
     * different rotation values.
     */
    private Integer mOrientation;
    private Integer mThumbnailOrientation;
    /**
     * Coordinates stay null when absent, keeping that case distinct from a real 0.0 reading.
     */
    private Double mLatitude;
    private Double mLongitude;
    private Double mAltitude;
    /**
     * The Boolean flags start null, giving three states: true, false and unset.
     */
    private Boolean mExistsLocally;
    private Integer mRating;
    private Integer mVisibility;
    /**
     * mUserId is a Long while mOwnerId is a String; the two are set separately and nothing links
     * them.
     */
    private Long mUserId;
    /**
     * Stays null unless setDbId is called.
     */
    private Long mDbId;
    private String mOnlineId;
    private String mOwnerId;
    private String mFramingInfo;
    /**
     * mHashCode is an ordinary string field, unrelated to Object.hashCode.
     */
    private String mHashCode;
    private Double mScore;
    private Boolean mIsPanoramic;
    private Long mContentModifiedDate;
    private Boolean mIsOriginal;
    private Long mUploadDate;
    private Long mMetadataModifiedDate;
    private Long mFileSize;
    private String mFileName;
    private Boolean mIsDeleted;
    private Boolean mIs3d;

    /**
     * The six Ms-prefixed fields are a second set of URL, date, MIME type, size and rotation
     * values, separate from mData, mMimeType, mWidth, mHeight and mOrientation; setting one set
     * never changes the other.
     */
    private String mMsContentUrl;
    private Long mMsDateUpdated;
    private String mMsMimeType;
    private Integer mMsHeight;
    private Integer mMsWidth;
    private Integer mMsRotation;

    /**
     * mFileType is an Integer code, distinct from the mMimeType string; nothing here derives one
     * from the other.
     */
    private Integer mFileType;

    public String getTitle() {
        return mTitle;
    }

    public Item setTitle(final String title) {
        mTitle = title;
        return this;
    }

    public String getData() {
        return mData;
    }

    public Item setData(final String data) {
        mData = data;
        return this;
    }

    public String getThumbData() {
        return mThumbData;
    }

    public Item setThumbData(final String thumbData) {
        mThumbData = thumbData;
        return this;
    }

    public String getScreenThumbData() {
        return mScreenThumbData;
    }

    public Item setScreenThumbData(final String screenThumbData) {
        mScreenThumbData = screenThumbData;
        return this;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public Item setWidth(final Integer width) {
        mWidth = width;
        return this;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public Item setHeight(final Integer height) {
        mHeight = height;
        return this;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public Item setMimeType(final String mimeType) {
        mMimeType = mimeType;
        return this;
    }

    public Long getDateTaken() {
        return mDateTaken;
    }

    public Item setDateTaken(final Long dateTaken) {
        mDateTaken = dateTaken;
        return this;
    }

    /**
     * mDateModified is separate from mContentModifiedDate and mMetadataModifiedDate; each is set
     * on its own and none is computed from another.
     */
    public Long getDateModified() {
        return mDateModified;
    }

    public Item setDateModified(final Long dateModified) {
        mDateModified = dateModified;
        return this;
    }

    public Long getDateAdded() {
        return mDateAdded;
    }

    public Item setDateAdded(final Long dateAdded) {
        mDateAdded = dateAdded;
        return this;
    }

    public Integer getOrientation() {
        return mOrientation;
    }

    public Item setOrientation(final Integer orientation) {
        mOrientation = orientation;
        return this;
    }

    public Integer getThumbnailOrientation() {
        return mThumbnailOrientation;
    }

    public Item setThumbnailOrientation(final Integer thumbnailOrientation) {
        mThumbnailOrientation = thumbnailOrientation;
        return this;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Item setLatitude(final Double latitude) {
        mLatitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Item setLongitude(final Double longitude) {
        mLongitude = longitude;
        return this;
    }

    public Double getAltitude() {
        return mAltitude;
    }

    public Item setAltitude(final Double altitude) {
        mAltitude = altitude;
        return this;
    }

    /**
     * Returns the stored string; Item overrides neither hashCode nor equals, so two Items holding
     * the same values are still different keys in a HashMap.
     */
    public String getHashCode() {
        return mHashCode;
    }

    public Item setHashCode(final String hashCode) {
        mHashCode = hashCode;
        return this;
    }

    /**
     * Returns null when unset; writing if (item.existsLocally()) unboxes it and throws
     * NullPointerException, while Boolean.TRUE.equals(item.existsLocally()) reads unset as false.
     * The same holds for isPanoramic, isOriginal, isDeleted and is3d.
     */
    public Boolean existsLocally() {
        return mExistsLocally;
    }

    public Item setExistsLocally(final Boolean bool) {
        mExistsLocally = bool;
        return this;
    }

    public Integer getRating() {
        return mRating;
    }

    public Item setRating(final Integer rating) {
        mRating = rating;
        return this;
    }

    public Integer getVisibility() {
        return mVisibility;
    }

    public Item setVisibility(final Integer visibility) {
        mVisibility = visibility;
        return this;
    }

    public Long getUserId() {
        return mUserId;
    }

    public Item setUserId(final Long userId) {
        mUserId = userId;
        return this;
    }

    public String getOnlineId() {
        return mOnlineId;
    }

    public Item setOnlineId(final String onlineId) {
        mOnlineId = onlineId;
        return this;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public Item setOwnerId(final String ownerId) {
        mOwnerId = ownerId;
        return this;
    }

    public String getFramingInfo() {
        return mFramingInfo;
    }

    public Item setFramingInfo(final String framingInfo) {
        mFramingInfo = framingInfo;
        return this;
    }

    public Double getScore() {
        return mScore;
    }

    public Item setScore(final Double score) {
        mScore = score;
        return this;
    }

    public Boolean isPanoramic() {
        return mIsPanoramic;
    }

    public Item setIsPanoramic(final Boolean isPanoramic) {
        mIsPanoramic = isPanoramic;
        return this;
    }

    /**
     * Modified date of the content on the server side
     */
    public Long getContentModifiedDate() {
        return mContentModifiedDate;
    }

    /**
     * Modified date of the content
     */
    public Item setContentModifiedDate(final Long contentModifiedDate) {
        mContentModifiedDate = contentModifiedDate;
        return this;
    }

    public Long getUploadDate() {
        return mUploadDate;
    }

    public Item setUploadDate(final Long uploadDate) {
        mUploadDate = uploadDate;
        return this;
    }

    public String getFileName() {
        return mFileName;
    }

    public Item setFileName(final String fileName) {
        mFileName = fileName;
        return this;
    }

    public Long getFileSize() {
        return mFileSize;
    }

    /**
     * Accepts any Long, including null or a negative value; no range check is made.
     */
    public Item setFileSize(final Long fileSize) {
        this.mFileSize = fileSize;
        return this;
    }

    public String getStatus() {
        return mStatus;
    }

    public Item setStatus(final String status) {
        this.mStatus = status;
        return this;
    }

    public Boolean isOriginal() {
        return mIsOriginal;
    }

    public Item setIsOriginal(final Boolean isOriginal) {
        this.mIsOriginal = isOriginal;
        return this;
    }

    public Long getMetadataModifiedDate() {
        return mMetadataModifiedDate;
    }

    /**
     * Modified date of the metadata of the content on the server side
     */
    public Item setMetadataModifiedDate(final Long metadataModifiedDate) {
        this.mMetadataModifiedDate = metadataModifiedDate;
        return this;
    }

    public Boolean is3d() {
        return mIs3d;
    }

    public Item setIs3d(final Boolean is3d) {
        this.mIs3d = is3d;
        return this;
    }

    public Boolean isDeleted() {
        return mIsDeleted;
    }

    public Item setIsDeleted(final Boolean isDeleted) {
        this.mIsDeleted = isDeleted;
        return this;
    }

    public Long getDbId() {
        return mDbId;
    }

    public Item setDbId(Long dbId) {
        this.mDbId = dbId;
        return this;
    }

    public String getMsContentUrl() {
        return mMsContentUrl;
    }

    public Item setMsContentUrl(String msContentUrl) {
        this.mMsContentUrl = msContentUrl;
        return this;
    }

    public Long getMsDateUpdated() {
        return mMsDateUpdated;
    }

    public Item setMsDateUpdated(Long msDateUpdated) {
        this.mMsDateUpdated = msDateUpdated;
        return this;
    }

    public Integer getMsHeight() {
        return mMsHeight;
    }

    public Item setMsHeight(Integer msHeight) {
        this.mMsHeight = msHeight;
        return this;
    }

    public String getMsMimeType() {
        return mMsMimeType;
    }

    public Item setMsMimeType(String msMimeType) {
        this.mMsMimeType = msMimeType;
        return this;
    }

    public Integer getMsRotation() {
        return mMsRotation;
    }

    public Item setMsRotation(Integer msRotation) {
        this.mMsRotation = msRotation;
        return this;
    }

    public Integer getMsWidth() {
        return mMsWidth;
    }

    public Item setMsWidth(Integer msWidth) {
        this.mMsWidth = msWidth;
        return this;
    }

    public Integer getFileType() {
        return mFileType;
    }

    public Item setFileType(final Integer fileType) {
        this.mFileType = fileType;
        return this;
    }
}
