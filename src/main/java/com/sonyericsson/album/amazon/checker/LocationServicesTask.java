/*
 * Gets one device location through Google Play services' fused location API, as one of the two
 * lookups that LocationTask runs side by side. getCurrentLocation builds a client wired to three
 * proxy objects, then either requests updates at once or connects and waits for onConnected to
 * request them. The first non-null fix tears the client down and re-runs the task on the thread
 * pool with that location, while a failed connection ends the lookup through done(). The proxies
 * are registered with the client in place of this task, and disconnectFromLocationService points
 * them back to null.
 */
package com.sonyericsson.album.amazon.checker;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.util.LocationPermissionUtil;

import java.util.concurrent.CountDownLatch;

/**
 * {@link android.os.AsyncTask} to get the current location using LocationServices API.
 */
public class LocationServicesTask extends LocationChildTaskBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final long UPDATE_INTERVAL_MS = 10000; // 10 secs
    private static final long FASTEST_UPDATE_INTERVAL_MS = 1000; // 1 sec
    /**
     * The request stops after three fixes, but the first non-null fix already ends the lookup in
     * onLocationChanged.
     */
    private static final int NUMBER_OF_UPDATES = 3;

    /**
     * Stays null until getCurrentLocation finds Play services and the location permission, so
     * teardown and reconnect skip their work in that case.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * The client holds these proxies rather than this task, and teardown clears their targets.
     */
    private GoogleApiClientProxy.ConnectionCallbacksProxy mConnectionCallbacksProxy =
            new GoogleApiClientProxy.ConnectionCallbacksProxy();
    private GoogleApiClientProxy.OnConnectionFailedListenerProxy mOnConnectionFailedListenerProxy =
            new GoogleApiClientProxy.OnConnectionFailedListenerProxy();
    private GoogleApiClientProxy.LocationListenerProxy mLocationListenerProxy =
            new GoogleApiClientProxy.LocationListenerProxy();

    /**
     * Constructor.
     *
     * @param context the {@link Context}.
     * @param listener the {@link LocationChildTaskBase.Listener}.
     */
    public LocationServicesTask(@NonNull Context context, LocationChildTaskBase.Listener listener) {
        super(context, listener);
    }

    /**
     * Points the proxies at this task before building, so callbacks reach it. The client is built
     * but not yet connected.
     */
    private GoogleApiClient buildGoogleApiClient(Context context) {
        LocalLogger.d("buildGoogleApiClient() start.");
        mConnectionCallbacksProxy.setConnectionCallbacks(this);
        mOnConnectionFailedListenerProxy.setOnConnectionFailedListener(this);
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(mConnectionCallbacksProxy)
                .addOnConnectionFailedListener(mOnConnectionFailedListenerProxy)
                .addApi(LocationServices.API)
                .build();
    }

    private LocationRequest createLocationRequest() {
        LocalLogger.d("createLocationRequest() start.");
        return new LocationRequest()
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_MS)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(NUMBER_OF_UPDATES);
    }

    private void disconnectFromLocationService() {
        LocalLogger.d("disconnectFromLocationService()");
        // Removing updates needs a connected client; the rest of the teardown also runs while the
        // client is still connecting.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListenerProxy);
            }
            // Remove Listener from Proxy so we do not leak Listener
            mLocationListenerProxy.setLocationListener(null);

            mGoogleApiClient.unregisterConnectionCallbacks(mConnectionCallbacksProxy);
            // Remove Listener from Proxy so we do not leak Listener
            mConnectionCallbacksProxy.setConnectionCallbacks(null);

            mGoogleApiClient.unregisterConnectionFailedListener(mOnConnectionFailedListenerProxy);
            // Remove Listener from Proxy so we do not leak Listener
            mOnConnectionFailedListenerProxy.setOnConnectionFailedListener(null);

            mGoogleApiClient.disconnect();
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
    }

    /**
     * Requires a connected client. The listener proxy gets its target before it is registered, so
     * an early fix is not lost.
     */
    private void requestLocationUpdates() {
        LocalLogger.d("requestLocationUpdates() start.");
        mLocationListenerProxy.setLocationListener(this);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                createLocationRequest(), mLocationListenerProxy);
    }

    @Override
    protected CountDownLatch createCountDownLatch() {
        return new CountDownLatch(1);
    }

    @Override
    protected void finishTask() {
        // Finishing and interruption both release the client through the same teardown.
        disconnectFromLocationService();
    }

    @Override
    protected boolean getCurrentLocation() {
        LocalLogger.d("getCurrentLocation() start.");
        // Returning false reports that no lookup was started. True means a request or a connection
        // is now pending.
        if (ActivityManager.isUserAMonkey()) {
            return false;
        }
        if (isGooglePlayServicesAvailable() && LocationPermissionUtil.isGranted(mContext)) {
            mGoogleApiClient = buildGoogleApiClient(mContext);
            // check isConnected, since there is a case which doesn't call onConnected
            if (mGoogleApiClient.isConnected()) {
                requestLocationUpdates();
            } else {
                // This method has async process
                mGoogleApiClient.connect();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void interrupted() {
        finishTask();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocalLogger.d("onConnected() start.");
        requestLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LocalLogger.d("onConnectionFailed(), result=" + result);
        // A failed connection yields no location, so the lookup ends here.
        done();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LocalLogger.d("onConnectionSuspended() start.");
        // Try to reconnect GoogleApiClient
        if (mGoogleApiClient != null) {
            // A successful reconnect calls onConnected again, which registers for updates again.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocalLogger.d("onLocationChanged(), location=" + location);
        // Null fixes are ignored, and the request keeps running until a real fix arrives or its
        // three updates are used.
        if (location != null) {
            finishTask();
            // On the pool: the check that waits for this lookup runs in an AsyncTask itself, and the
            // serial executor would start the lookup only after that check gave up.
            executeOnExecutor(THREAD_POOL_EXECUTOR, location);
        }
    }


    private static class LocalLogger {

        /**
         * For example, "[LocationTask:LocationServicesTask] ".
         */
        private static final String TAG = "[" + LocationTask.class.getSimpleName() + ":"
                + LocationServicesTask.class.getSimpleName() + "] ";

        private static void d(String msg) {
            Logger.d(TAG + msg);
        }
    }
}
