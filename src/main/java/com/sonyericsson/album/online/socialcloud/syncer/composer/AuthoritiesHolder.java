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
     * @return Authorities.
     */
    public T[] getAuthorities() {
        // Returns a copy and is never null: a response without "services" gives an empty array.
        return mAuthorities != null ? mAuthorities.clone() : (T[]) new Object[0];
    }

}
