package com.sonyericsson.album.online.socialcloud.syncer;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for photo data from network.
 * <p>
 * This class only handles simple attributes, such as owner information (Social cloud enhanced).
 * </p>
 */
public class Photo {

    /**
     * Gson maps these JSON keys onto fields with different Java names, so a key is renamed only in
     * its annotation. All numbers are boxed: a key missing from the JSON leaves null rather than
     * 0, and callers must check before unboxing.
     */
    @SerializedName("width")
    private Integer mWidth;

    @SerializedName("height")
    private Integer mHeight;

    @SerializedName("thumbnail_url")
    private String mThumbUrl;

    @SerializedName("mime_type")
    private String mMimeType;

    @SerializedName("name")
    private String mTitle;

    @SerializedName("source_url")
    private String mSourceUrl;

    /**
     * getSmallThumbData and setSmallThumbData read and write this string, which is filled from the
     * "small_thumbnail_url" key.
     */
    @SerializedName("small_thumbnail_url")
    private String mSmallThumb;

    /**
     * The JSON key "time_created" fills mDateTaken, so getDateTaken returns the server's creation
     * time.
     */
    @SerializedName("time_created")
    private Long mDateTaken;

    @SerializedName("time_updated")
    private Long mDateModified;

    /**
     * Kept exactly as received; no range or set of allowed values is checked.
     */
    @SerializedName("orientation")
    private Integer mOrientation;

    /**
     * Latitude and longitude are independent, so one may be null while the other is set. Null
     * tells a missing coordinate apart from 0.0.
     */
    @SerializedName("latitude")
    private Double mLatitude;

    @SerializedName("longitude")
    private Double mLongitude;

    /**
     * The id arrives as a JSON string, not a number.
     */
    @SerializedName("id")
    private String mExternalId;

    @SerializedName("owner_name")
    private String mOwnerName;

    @SerializedName("owner_thumbnail_url")
    private String mOwnerThumb;

    private Long mServiceId;

    private Long mDbId;

    /**
     * Gets the display title of this photo object.
     *
     * @return the display title, or null if none has been set
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the display title of this photo
     *
     * @param title The display title
     * @return An instance of this for chaining
     */
    public Photo setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Gets the URL to the source image file.
     *
     * @return The image file location URL, or null if none has been set
     */
    public String getSourceUrl() {
        return mSourceUrl;
    }

    /**
     * Sets the URL to the source image file.
     *
     * @param url The URL of the image file
     * @return An instance of this for chaining
     */
    public Photo setSourceUrl(String url) {
        mSourceUrl = url;
        return this;
    }

    /**
     * Gets a URL containing small thumbnail data related to this photo.
     *
     * @return The small thumbnail image data, or null if one hasn't been set
     */
    public String getSmallThumbData() {
        // Returns the stored string as is; nothing is downloaded or decoded.
        return mSmallThumb;
    }

    /**
     * Sets the URL referencing small thumbnail data related to this photo.
     *
     * @param data The small thumbnail image URL
     * @return An instance of this for chaining
     */
    public Photo setSmallThumbData(String data) {
        mSmallThumb = data;
        return this;
    }

    /**
     * Gets the pixel width of this photo object.
     *
     * @return The pixel width of the image, or null if one hasn't been set
     */
    public Integer getWidth() {
        return mWidth;
    }

    /**
     * Sets the pixel width of this photo object.
     *
     * @param width The pixel width to set
     * @return An instance of this for chaining
     */
    public Photo setWidth(Integer width) {
        // Like the other setters, this stores the value as given, null included. There is no check
        // that it is positive or matches the image.
        mWidth = width;
        return this;
    }

    /**
     * Gets the pixel height of this photo object.
     *
     * @return The pixel height of the image, or null if one hasn't been set
     */
    public Integer getHeight() {
        return mHeight;
    }


    /**
     * Sets the pixel height of this photo object.
     *
     * @param height The pixel height to set
     * @return An instance of this for chaining
     */
    public Photo setHeight(Integer height) {
        mHeight = height;
        return this;
    }

    /**
     * Gets the MIME type of this photo object.
     *
     * @return The MIME type of the image, or null if one hasn't been set
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Sets the MIME type of this photo object.
     *
     * @param type The MIME type of the photo
     * @return An instance of this for chaining
     */
    public Photo setMimeType(String type) {
        mMimeType = type;
        return this;
    }

    /**
     * Gets the number of milliseconds since epoch when this object was taken.
     *
     * @return Date the photo was taken, in milliseconds since epoch, or null if not set
     */
    public Long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Sets the number of milliseconds since epoch of when this photo was taken.
     *
     * @param dateTaken Date the photo was taken, in milliseconds since epoch
     * @return An instance of this for chaining
     */
    public Photo setDateTaken(Long dateTaken) {
        mDateTaken = dateTaken;
        return this;
    }

    /**
     * Gets the number of milliseconds since epoch when this object was last modified.
     *
     * @return Modified date of object, in milliseconds since epoch, or null if not set
     */
    public Long getDateModified() {
        return mDateModified;
    }

    /**
     * Sets the number of milliseconds since epoch of when this photo was last modified.
     *
     * @param dateMod Date the photo was last modified, in milliseconds since epoch
     * @return An instance of this for chaining
     */
    public Photo setDateModified(Long dateMod) {
        mDateModified = dateMod;
        return this;
    }

    /**
     * Gets the orientation of the image referenced by this object.
     *
     * @return A constant representing the orientation, or null if not set
     */
    public Integer getOrientation() {
        return mOrientation;
    }

    /**
     * Sets the orientation of the image referenced by this object.
     *
     * @param orientation A constant representing the orientation of this photo
     * @return An instance of this for chaining
     */
    public Photo setOrientation(Integer orientation) {
        mOrientation = orientation;
        return this;
    }

    /**
     * Gets the latitude of this instance.
     *
     * @return The latitude, or null if not set
     */
    public Double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the latitude of this instance.
     *
     * @param latitude The geographical latitude
     * @return An instance of this for chaining
     */
    public Photo setLatitude(Double latitude) {
        mLatitude = latitude;
        return this;
    }

    /**
     * Gets the longitude of this instance.
     *
     * @return The longitude, or null if not set
     */
    public Double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the longitude of this instance.
     *
     * @param longitude The geographical longitude
     * @return An instance of this for chaining
     */
    public Photo setLongitude(Double longitude) {
        mLongitude = longitude;
        return this;
    }

    /**
     * Gets the unique external id of this object.
     *
     * @return the unique external id, or null if none has been set
     */
    public String getExternalId() {
        return mExternalId;
    }

    /**
     * Sets the unique external id of this object.
     *
     * @param extId the external id to set
     * @return an instance of this for chaining
     */
    public Photo setExternalId(String extId) {
        mExternalId = extId;
        return this;
    }

    /**
     * Gets the database id of the service associated with this photo instance.
     *
     * @return the service database id, or null if none has been set
     */
    public Long getServiceId() {
        return mServiceId;
    }

    /**
     * Sets the database id of the service associated with this photo instance
     *
     * @param serviceId The database id of the related service
     * @return An instance of this for chaining
     */
    public Photo setServiceId(Long serviceId) {
        this.mServiceId = serviceId;
        return this;
    }

    /**
     * Gets the unique database id of this object.
     *
     * @return The unique database id, or null if it hasn't been set.
     */
    public Long getDbId() {
        return mDbId;
    }

    /**
     * Sets the unique database id of this object.
     *
     * @param dbId The unique database id
     * @return An instance of this for chaining
     */
    public Photo setDbId(Long dbId) {
        mDbId = dbId;
        return this;
    }

    /**
     * Gets the name of the account owner of this photo instance.
     *
     * @return The name of the owner, or null if it hasn't been set.
     */
    public String getOwnerName() {
        return mOwnerName;
    }

    /**
     * Sets the name of the account owner of this photo instance.
     *
     * @param ownerName The name of the owner
     * @return An instance of this for chaining
     */
    public Photo setOwnerName(String ownerName) {
        mOwnerName = ownerName;
        return this;
    }

    /**
     * Gets the profile thumbnail of the account owner of this photo instance.
     *
     * @return The thumbnail URL of the owner, or null if it hasn't been set.
     */
    public String getOwnerThumb() {
        return mOwnerThumb;
    }

    /**
     * Sets the profile thumbnail of the account owner of this photo instance.
     *
     * @param thumbUrl The thumbnail URL
     * @return An instance of this for chaining
     */
    public Photo setOwnerThumb(String thumbUrl) {
        mOwnerThumb = thumbUrl;
        return this;
    }

    /**
     * Gets the thumbnail url of this photo instance.
     *
     * @return The thumbnail URL
     */
    public String getThumbUrl() {
        return mThumbUrl;
    }

    /**
     * Sets the associated thumbnail URL.
     *
     * @param thumbUrl The thumbnail URL.
     * @return An instance of this for chaining
     */
    public Photo setThumbUrl(String thumbUrl) {
        mThumbUrl = thumbUrl;
        return this;
    }
}
