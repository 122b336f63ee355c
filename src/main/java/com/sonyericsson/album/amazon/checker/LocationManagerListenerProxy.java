/*
 * Forwards LocationManager callbacks to a delegate that can be swapped or cleared at any time.
 * LocationManagerTask registers this proxy and sets the delegate to null when it removes updates,
 * so callbacks that arrive later are dropped.
 */
package com.sonyericsson.album.amazon.checker;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class LocationManagerListenerProxy implements LocationListener {
    private volatile LocationListener mLocationListener;

    @Override
    public void onLocationChanged(Location location) {
        // The volatile field is read once into a local, so a delegate cleared from another thread
        // between the check and the call cannot cause a NullPointerException.
        LocationListener listener = mLocationListener;
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationListener listener = mLocationListener;
        if (listener != null) {
            listener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListener listener = mLocationListener;
        if (listener != null) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationListener listener = mLocationListener;
        if (listener != null) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    void setLocationListener(LocationListener locationListener) {
        this.mLocationListener = locationListener;
    }
}
