package com.sonyericsson.album.online.socialcloud.syncer;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for path information from network.
 */
public class Path {

    @SerializedName("path")
    private String mPath;

    @SerializedName("method")
    private String mMethod;

    /**
     * Filled from a JSON array of strings. It stays null when the key is absent.
     */
    @SerializedName("required_permissions")
    private String[] mPermissions;

    private Long mServiceId;

    /**
     * Gets the HTTP URL for this path.
     *
     * @return The URL, or null if one has not been set yet.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Gets the HTTP method for this path.
     *
     * @return The HTTP method, or null if one has not been set yet.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Gets the set of permissions required in order to be able to access this path.
     *
     * @return Array of required permissions, or null if none have been provided
     */
    public String[] getPermissions() {
        // Returns a shallow copy, so callers cannot replace entries in the stored array. A null
        // array stays null.
        return mPermissions != null ? mPermissions.clone() : null;
    }

    public Long getServiceId() {
        return mServiceId;
    }

    public Path setServiceId(Long id) {
        mServiceId = id;
        return this;
    }

    /**
     * Sets the HTTP URL for this path.
     *
     * @param path The URL of this network route/path
     * @return An instance of this for chaining
     */
    public Path setPath(String path) {
        mPath = path;
        return this;
    }

    /**
     * Sets the HTTP method for this path.
     *
     * @param method The HTTP method for the route/path
     * @return An instance of this for chaining
     */
    public Path setMethod(String method) {
        mMethod = method;
        return this;
    }

    /**
     * Sets the set of permissions required in order to be able to access this path.
     *
     * @param perms Array of required permissions
     * @return An instance of this for chaining
     */
    public Path setPermissions(String[] perms) {
        // Stores a copy, so later changes to the caller's array do not reach this object. Unlike
        // getPermissions, a null argument throws NullPointerException here.
        mPermissions = perms.clone();
        return this;
    }
}
