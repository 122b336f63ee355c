package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.google.gson.annotations.SerializedName;

/**
 * <code>Authorities</code> wrapper.
 */
public class AuthoritiesHolder<T> {

    @SerializedName("services")
    public T[] mAuthorities;

    /**
     * Authorities getter.
     *
     * @return Authorities, or null when the response has no "services".
     */
    public T[] getAuthorities() {
        // Returns a copy. T is erased, so no empty T[] can be made for a response without "services".
        return mAuthorities != null ? mAuthorities.clone() : null;
    }

}
