// Stand-in for Google Play services location (com.google.android.gms.location, not served by any
// registry): the fused location provider. Play services are missing here, so no client is ever
// connected and every request answers API_NOT_CONNECTED without sending a location.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sends fused location updates to listeners.
 */
public final class FusedLocationProviderApi {

    /* package */ FusedLocationProviderApi() {
    }

    /**
     * Asks for location updates.
     *
     * @param client the connected client
     * @param request the wanted updates
     * @param listener told of each location
     * @return the result of the request
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, LocationListener listener) {
        return new PendingResult<Status>(statusFor(client));
    }

    /**
     * Stops location updates to a listener.
     *
     * @param client the connected client
     * @param listener the listener to stop
     * @return the result of the request
     */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationListener listener) {
        return new PendingResult<Status>(statusFor(client));
    }

    private static Status statusFor(GoogleApiClient client) {
        return new Status(client.isConnected() ? Status.SUCCESS : Status.API_NOT_CONNECTED);
    }
}
