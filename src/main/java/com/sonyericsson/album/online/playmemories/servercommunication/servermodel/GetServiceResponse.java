package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get service response model class.
 */

public class GetServiceResponse {
    @SerializedName("description")
    private String mDescription;

    /**
     * This is null when the service_availability key is missing. ServiceReader dereferences it
     * without a check, so the server must always send it.
     */
    @SerializedName("service_availability")
    private GetServiceAvailabilityResponse mServiceAvailability;

    /**
     * The name and description are passed through to ServiceInformation unchanged.
     */
    @SerializedName("service_name")
    private String mServiceName;

    /**
     * @return string containing a description of the PlayMemories online service.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the service name of the PlayMemories Online service server.
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * @return the get service availability configuration part of the PlayMemories Online
     *         server response.
     */
    public GetServiceAvailabilityResponse getServiceAvailability() {
        return mServiceAvailability;
    }
}
