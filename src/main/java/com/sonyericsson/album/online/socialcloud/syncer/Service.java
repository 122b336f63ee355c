/*
 * Holds one service scheme that Gson fills from the "service", "display_name", "display_icon_url"
 * and "paths" JSON keys, plus a database id that is set afterwards through setId. Setters return
 * this so calls can be chained. equals and hashCode agree on all five fields, so services can be
 * compared or kept in hash sets.
 */
package com.sonyericsson.album.online.socialcloud.syncer;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Model class for service scheme information from network.
 */
public class Service {

    @SerializedName("service")
    private String mAuthority;

    /**
     * Not read from JSON, so it stays null until setId is called.
     */
    private Long mId;

    @SerializedName("display_name")
    private String mName;

    @SerializedName("display_icon_url")
    private String mBadgeData;

    @SerializedName("paths")
    private Path[] mPaths;

    public String getAuthority() {
        return mAuthority;
    }

    public Service setAuthority(String authority) {
        mAuthority = authority;
        return this;
    }

    public Long getId() {
        return mId;
    }

    public Service setId(Long id) {
        mId = id;
        return this;
    }

    public String getName() {
        return mName;
    }

    public Service setName(String name) {
        mName = name;
        return this;
    }

    public String getBadgeData() {
        return mBadgeData;
    }

    /**
     * Hands out a shallow copy, so callers cannot swap out this object's elements, but the Path
     * instances inside are shared.
     */
    public Path[] getPaths() {
        return mPaths != null ? mPaths.clone() : null;
    }

    public Service setBadgeData(String badgeData) {
        mBadgeData = badgeData;
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field folds in as 31 * result + its hash, with null counting as 0; with every field
        // null the result is 31^5 = 28629151.
        result = prime * result + ((mAuthority == null) ? 0 : mAuthority.hashCode());
        result = prime * result + ((mBadgeData == null) ? 0 : mBadgeData.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + Arrays.hashCode(mPaths);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass never equals a Service.
        if (getClass() != obj.getClass())
            return false;
        Service other = (Service)obj;
        if (mAuthority == null) {
            if (other.mAuthority != null)
                return false;
        } else if (!mAuthority.equals(other.mAuthority))
            return false;
        if (mBadgeData == null) {
            if (other.mBadgeData != null)
                return false;
        } else if (!mBadgeData.equals(other.mBadgeData))
            return false;
        if (mId == null) {
            if (other.mId != null)
                return false;
        } else if (!mId.equals(other.mId))
            return false;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        // Path defines no equals, so elements match only when they are the same instance.
        if (!Arrays.equals(mPaths, other.mPaths))
            return false;
        return true;
    }

}
