// Stand-in for Google Play services location (com.google.android.gms.location, not served by any
// registry): the entry point of the location APIs.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location APIs of Play services.
 */
public final class LocationServices {

    /** The location API, to add to a GoogleApiClient. */
    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    /** The fused location provider. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
