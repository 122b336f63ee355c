package com.sonyericsson.album.amazon.checker;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.util.LocationPermissionUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used by location check feature.<br>
 * This task uses {@link LocationManager#requestSingleUpdate} to get the location and
 * notifies the listener of the country code of the current location.<br>
 * Note:<br>
 * The wait for the location is at most 30 seconds.
 */
public class LocationManagerTask extends LocationChildTaskBase
        implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private HandlerThread mLocationHandlerThread = null;
    private LocationManager mLocationManager;
    private final LocationManagerListenerProxy mLocationManagerListenerProxy = new LocationManagerListenerProxy();
    private final AtomicInteger mRequestedProviderCount = new AtomicInteger();

    /**
     * @param context You should keep context from the caller's.
     *                Do not use application context.
     * @param listener The listener to receive result.
     */
    public LocationManagerTask(@NonNull Context context, @NonNull Listener listener) {
        super(context, listener);
    }

    @Override
    protected CountDownLatch createCountDownLatch() {
        // One count per entry in PROVIDERS, here 2. A provider that is not enabled, or becomes
        // disabled, counts down once. A reported country code also counts down once.
        return new CountDownLatch(PROVIDERS.length);
    }

    /**
     * @return false if something is wrong, true otherwise.
     */
    @Override
    protected boolean getCurrentLocation() {
        LocalLogger.d("getCurrentLocation() start.");

        // Returning false makes run() notify finished at once without asking for a location.
        if (ActivityManager.isUserAMonkey()) {
           return false;
        }

        if (!LocationPermissionUtil.isGranted(mContext)) {
            return false;
        }

        // Callbacks are delivered on this thread's looper because the executor thread that called
        // run() stays blocked in the latch wait.
        startHandlerThread();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        for (String provider : PROVIDERS) {
            requestLocationNotification(provider);
        }
        return true;
    }

    @Override
    protected void interrupted() {
        finishTask();
    }

    @Override
    protected void finishTask() {
        removeUpdates();
        stopHandlerThread();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocalLogger.d("onLocationChanged(), location=" + (location != null ? location.toString() : "null"));
        if (null == location) {
            return;
        }
        // Updates are removed first so no later location reaches execute(), which an AsyncTask
        // accepts only once.
        finishTask();
        // The other requested providers will not report now, so their counts are released.
        while (mRequestedProviderCount.decrementAndGet() > 0) {
            done();
        }
        // On the pool: the check that waits for this lookup runs in an AsyncTask itself, and the
        // serial executor would start the lookup only after that check gave up.
        executeOnExecutor(THREAD_POOL_EXECUTOR, location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocalLogger.d("onProviderDisabled(), provider=" + provider);
        // A disabled provider will not deliver a location, so its count is released.
        mRequestedProviderCount.decrementAndGet();
        done();
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocalLogger.d("onLocationChanged(), provider=" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocalLogger.d("onStatusChanged(), provider=" + provider + ", status=" + status);
    }

    private void removeUpdates() {
        if (mLocationManager != null) {
            // Both providers share this proxy, so one call removes every pending single update.
            mLocationManager.removeUpdates(mLocationManagerListenerProxy);
            mLocationManagerListenerProxy.setLocationListener(null);
        }
    }

    private void requestLocationNotification(String provider) {
        if (mLocationManager.isProviderEnabled(provider)) {
            LocalLogger.d("requestSingleUpdate() start, provider=" + provider);
            mLocationManagerListenerProxy.setLocationListener(this);
            mRequestedProviderCount.incrementAndGet();
            mLocationManager.requestSingleUpdate(provider, mLocationManagerListenerProxy,
                    mLocationHandlerThread.getLooper());
            return;
        }

        /*
         * When location is not provided, the CountDownLatch in super class is not counted down.
         * So release it here.
         */
        done();
    }

    private void startHandlerThread() {
        mLocationHandlerThread = new HandlerThread("LocationThread");
        mLocationHandlerThread.start();
    }

    private void stopHandlerThread() {
        if (mLocationHandlerThread != null) {
            // Ends the looper. Callbacks still queued are not delivered.
            mLocationHandlerThread.quit();
            mLocationHandlerThread = null;
        }
    }

    private static class LocalLogger {
        private static final String TAG = "[" + LocationManagerTask.class.getSimpleName() + "] ";

        private static void d(String s) {
            Logger.d(TAG + s);
        }
    }
}
