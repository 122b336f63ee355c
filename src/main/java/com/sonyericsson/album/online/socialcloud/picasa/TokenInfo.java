/*
 * Gson target for the tokeninfo reply; only expires_in, the remaining seconds, is mapped.
 */
package com.sonyericsson.album.online.socialcloud.picasa;

import com.google.gson.annotations.SerializedName;

public class TokenInfo {

    @SerializedName("expires_in")
    private long mExpireTime;

    public long getExpireTime() {
        return mExpireTime;
    }
}
