package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get service availability response model class.
 */

public class GetServiceAvailabilityResponse {
    /**
     * Configuration is null when absent. ServiceReader reads it and guide_url only when
     * is_available is true.
     */
    @SerializedName("configuration")
    private GetServiceAvailabilityConfigurationResponse mConfiguration;

    @SerializedName("guide_url")
    private String mGuideUrl;

    /**
     * This is false when the key is missing, which makes the service count as unavailable.
     */
    @SerializedName("is_available")
    private boolean mIsAvailable;

    /**
     * @return the availability configuration for the PlayMemories Online service.
     */
    public GetServiceAvailabilityConfigurationResponse getConfiguration() {
        return mConfiguration;
    }

    /**
     * @return the URL to the PlayMemories Online start guide.
     */

    public String getGuideUrl() {
        return mGuideUrl;
    }

    /**
     * @return if the PlayMemories Online service is available.
     */
    public boolean getIsAvailable() {
        return mIsAvailable;
    }

}
