/*
 * Three small listener wrappers that can be registered with the Google API client and location
 * services. The real receiver can be attached, swapped or detached through a setter while the
 * wrapper stays registered. Each wrapper forwards every callback unchanged to its current delegate
 * and silently drops the callback when the delegate is null.
 */
package com.sonyericsson.album.amazon.checker;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

class GoogleApiClientProxy {

    /**
     * A Location proxy class.
     */
    static class LocationListenerProxy implements LocationListener {

        /**
         * Null until set, and can be reset to null to stop forwarding without unregistering the
         * proxy.
         */
        private LocationListener mLocationListener;

        @Override
        public void onLocationChanged(Location location) {
            // The null check makes a detached proxy a no-op instead of throwing.
            if (null != mLocationListener) {
                mLocationListener.onLocationChanged(location);
            }
        }

        /**
         * LocationListener setter.
         *
         * @param listener the LocationListener.
         */
        void setLocationListener(@Nullable LocationListener listener) {
            // Passing null detaches the receiver; later location updates are then dropped.
            mLocationListener = listener;
        }
    }

    /**
     * A OnConnectionFailedListener proxy class.
     */
    static class OnConnectionFailedListenerProxy implements GoogleApiClient.OnConnectionFailedListener {

        private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener;

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Forwards the same ConnectionResult object unchanged, or nothing when detached.
            if (null != mOnConnectionFailedListener) {
                mOnConnectionFailedListener.onConnectionFailed(connectionResult);
            }
        }

        /**
         * OnConnectionFailedListener setter.
         *
         * @param listener the OnConnectionFailedListener.
         */
        void setOnConnectionFailedListener(@Nullable GoogleApiClient.OnConnectionFailedListener listener) {
            mOnConnectionFailedListener = listener;
        }
    }

    /**
     * A ConnectionCallbacks proxy class.
     */
    static class ConnectionCallbacksProxy implements GoogleApiClient.ConnectionCallbacks {

        private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // onConnected and onConnectionSuspended both check the same delegate, so one setter
            // controls both callbacks.
            if (null != mConnectionCallbacks) {
                mConnectionCallbacks.onConnected(bundle);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (null != mConnectionCallbacks) {
                mConnectionCallbacks.onConnectionSuspended(i);
            }
        }

        /**
         * ConnectionCallbacks setter.
         *
         * @param callbacks the ConnectionCallbacks.
         */
        void setConnectionCallbacks(@Nullable GoogleApiClient.ConnectionCallbacks callbacks) {
            // Replaces the delegate for both callbacks at once; null silences both of them.
            mConnectionCallbacks = callbacks;
        }
    }
}
