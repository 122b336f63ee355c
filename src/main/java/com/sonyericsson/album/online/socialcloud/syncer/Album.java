package com.sonyericsson.album.online.socialcloud.syncer;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for album data from network.
 * <p>
 * This class only handles simple attributes.
 * </p>
 */
public class Album {

    /**
     * Gson fills these fields from the JSON keys named in the annotations. The Java names differ
     * from the keys, so a server key is renamed only in its annotation.
     */
    @SerializedName("id")
    private String mExternalId;

    @SerializedName("name")
    private String mTitle;

    /**
     * Dates are boxed Long, so a JSON object without the key leaves null instead of 0. Callers
     * must check for null before unboxing.
     */
    @SerializedName("time_updated")
    private Long mDateModified;

    @SerializedName("time_created")
    private Long mDateCreated;

    private Long mServiceId;

    private Long mDbId;

    /**
     * Gets the unique external id of this object.
     *
     * @return the unique external id, or null if none has been set
     */
    public String getExternalId() {
        return mExternalId;
    }

    /**
     * Gets the display title of this album object.
     *
     * @return the display title, or null if none has been set
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Gets the number of milliseconds since epoch when this object was last modified.
     *
     * @return the milliseconds since epoch for last modified, or null if none has been set
     */
    public Long getDateModified() {
        return mDateModified;
    }

    /**
     * Gets the number of milliseconds since epoch when this object was created.
     *
     * @return the milliseconds since epoch for creation, or null if none has been set
     */
    public Long getDateCreated() {
        return mDateCreated;
    }

    /**
     * Gets the database id of the service associated with this album instance.
     *
     * @return the service database id, or null if none has been set
     */
    public Long getServiceId() {
        return mServiceId;
    }

    /**
     * Sets the database id of the service associated with this album instance
     *
     * @param id The database id of the related service
     * @return An instance of this for chaining
     */
    public Album setServiceId(Long id) {
        mServiceId = id;
        return this;
    }

    /**
     * Sets the display title of this album
     *
     * @param title The display title
     * @return An instance of this for chaining
     */
    public Album setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Sets the number of milliseconds since epoch when this object was last modified
     *
     * @param dateMod The number of milliseconds since epoch for last modified
     * @return An instance of this for chaining
     */
    public Album setDateModified(Long dateMod) {
        mDateModified = dateMod;
        return this;
    }

    /**
     * Sets the number of milliseconds since epoch when this object was created.
     *
     * @param date Milliseconds since epoch for creation
     * @return An instance of this for chaining
     */
    public Album setDateCreated(Long date) {
        mDateCreated = date;
        return this;
    }

    /**
     * Sets the unique external id of this object.
     *
     * @param extId The unique external id
     * @return An instance of this for chaining
     */
    public Album setExternalId(String extId) {
        mExternalId = extId;
        return this;
    }

    /**
     * Gets the unique database id of this object.
     *
     * @return The unique database id
     */
    public Long getDbId() {
        // Null until setDbId is called, or until Gson finds a key named "mDbId".
        return mDbId;
    }

    /**
     * Sets the unique database id of this object.
     *
     * @param id The unique database id
     * @return An instance of this for chaining
     */
    public Album setDbId(Long id) {
        mDbId = id;
        return this;
    }
}
