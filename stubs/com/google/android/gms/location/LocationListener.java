// Stand-in for Google Play services location (com.google.android.gms.location, not served by any
// registry): told of new fused locations.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Told of new locations from the fused location provider.
 */
public interface LocationListener {

    /**
     * @param location the new location
     */
    void onLocationChanged(Location location);
}
