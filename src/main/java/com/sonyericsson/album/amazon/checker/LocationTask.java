/*
 * Finds the current country code by running a LocationManagerTask and a LocationServicesTask at
 * the same time on a two-thread pool, while run() blocks on a latch of two counts. Each child's
 * notifyFinished takes one count. The first non-null country code is stored and passed on, and it
 * also drains the latch so the wait ends at once. finishTask then cancels both children, reports
 * an error if no code arrived, and always sends notifyFinished last.
 */
package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.common.net.NetworkHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * {@link android.os.AsyncTask} to get the current location using LocationManager and LocationServices API.
 */
public class LocationTask implements Runnable {

    private final Context mContext;
    private final Listener mListener;

    /**
     * A new latch is made on each run; the child callbacks count it down.
     */
    private CountDownLatch mLatch = null;

    /**
     * Kept so cancelTasks can interrupt a child that is still running.
     */
    private Future<?> mFutureForLocationManager = null;
    private Future<?> mFutureForLocationServices = null;

    /**
     * finishTask reports an error only while this is null or empty.
     */
    private String mNotifiedCountryCode = null;
    /**
     * Set when the wait is interrupted, and it makes the error OTHER.
     */
    private boolean mIsCancelled = false;

    public enum ErrorType {
        AIRPLANE_MODE,
        TIMEOUT,
        NO_NETWORK,
        OTHER
    }

    protected interface Listener {
        /**
         * Notify result.
         *
         * @param result the country code.
         */
        void notifyResult(String result);

        /**
         * Notify process has finished.
         */
        void notifyFinished();

        /**
         * Notify error.
         *
         * @param errorType the {@link ErrorType}.
         */
        void notifyError(ErrorType errorType);
    }

    /**
     * Constructor.
     *
     * @param context the {@link Context}.
     * @param listener the {@link Listener}.
     */
    public LocationTask(@NonNull Context context, @NonNull Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Null codes are ignored, so only a real code ends the wait early. A finished child releases
     * one count.
     */
    private LocationChildTaskBase.Listener mLocationManagerListener = new LocationChildTaskBase.Listener() {

        @Override
        public void notifyCurrentCountryCode(String countryCode) {
            LocalLogger.d("notifyCurrentCountryCode(), countryCode="
                    + countryCode);
            if (countryCode != null) {
                notifyResult(countryCode);
            }
        }

        @Override
        public void notifyFinished() {
            LocalLogger.d("notifyFinished()");
            mLatch.countDown();
        }
    };

    /**
     * Same behaviour as the other child listener, but fed by the LocationServicesTask.
     */
    private LocationChildTaskBase.Listener mLocationServicesListener = new LocationChildTaskBase.Listener() {

        @Override
        public void notifyCurrentCountryCode(String countryCode) {
            LocalLogger.d("notifyCurrentCountryCode(), countryCode="
                    + countryCode);
            if (countryCode != null) {
                notifyResult(countryCode);
            }
        }

        @Override
        public void notifyFinished() {
            LocalLogger.d("notifyFinished()");
            mLatch.countDown();
        }
    };


    // =============================================================================================
    // private methods
    // =============================================================================================

    private void cancelTasks() {
        // cancel(true) interrupts a child still running. Clearing the futures turns a second call
        // into a no-op.
        LocalLogger.d("cancelTasks()");
        if (mFutureForLocationManager != null) {
            mFutureForLocationManager.cancel(true);
            mFutureForLocationManager = null;
        }

        if (mFutureForLocationServices != null) {
            mFutureForLocationServices.cancel(true);
            mFutureForLocationServices = null;
        }
    }

    private void countDownAll() {
        // Releases the wait whatever the children have done; with both counts left, two countDowns
        // let await return.
        while (mLatch.getCount() > 0) {
            mLatch.countDown();
        }
    }

    private void finishTask() {
        // Cancelling first stops children from calling back after notifyFinished.
        cancelTasks();
        if (TextUtils.isEmpty(mNotifiedCountryCode)) {
            final ErrorType errorType = getErrorType();
            mListener.notifyError(errorType);
        }
        mListener.notifyFinished();
    }

    private ErrorType getErrorType() {
        // TIMEOUT covers a wait that ended with no code, for example when both children finished
        // empty. An interruption outranks airplane mode.
        ErrorType errorType = ErrorType.TIMEOUT;

        if (mIsCancelled) {
            errorType = ErrorType.OTHER;
        } else if (isAirPlaneMode()) {
            errorType = ErrorType.AIRPLANE_MODE;
        }

        LocalLogger.d("getErrorType(), errorType=" + errorType);
        return errorType;
    }

    private boolean isAirPlaneMode() {
        final NetworkHelper helper = new NetworkHelper(mContext);
        return helper.isAirPlaneMode();
    }

    private void notifyResult(String countryCode) {
        // Stored before the latch is released, so finishTask sees the code and skips the error.
        mNotifiedCountryCode = countryCode;
        mListener.notifyResult(countryCode);
        countDownAll();
    }

    private void startGetCurrentLocation() {
        // get country code
        mLatch = new CountDownLatch(2);
        final ExecutorService executorService = Executors.newFixedThreadPool(2);

        mFutureForLocationManager = executorService.submit(new LocationManagerTask(
                mContext, mLocationManagerListener));
        mFutureForLocationServices = executorService.submit(new LocationServicesTask(
                mContext, mLocationServicesListener));
        // Submitted tasks still run, and the pool's threads end once both are done.
        executorService.shutdown();
    }


    // =============================================================================================
    // implementation methods
    // =============================================================================================

    @Override
    public void run() {
        mIsCancelled = false;

        try {
            startGetCurrentLocation();
            // Returns when both children have finished, or as soon as one reports a code.
            mLatch.await();
        } catch (InterruptedException e) {
            LocalLogger.d("run(), interrupted.");
            mIsCancelled = true;
        } finally {
            // Runs on interruption too, so the listener is always told that the task finished.
            finishTask();
        }
    }


    private static class LocalLogger {

        private static final String TAG = "["
                + LocationTask.class.getSimpleName() + "] ";

        private static void d(String msg) {
            Logger.d(TAG + msg);
        }
    }
}
