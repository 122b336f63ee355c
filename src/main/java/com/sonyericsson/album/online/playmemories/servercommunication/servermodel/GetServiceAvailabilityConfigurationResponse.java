package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get service availability configuration response model class.
 */

public class GetServiceAvailabilityConfigurationResponse {
    /**
     * This reads as false when the premium key is missing. ServiceReader reads it only for an
     * available service.
     */
    @SerializedName("premium")
    private boolean mPremium;

    /**
     * @return whether or not the user has premium service.
     */
    public boolean getPremium() {
        return mPremium;
    }

}
