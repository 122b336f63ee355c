/*
 * Runs two checks in parallel for an AsyncTask subclass: a LocationTask that reports the current
 * country code or an error, and a WhiteListTask that reports the list of supported country codes.
 * runLocationChecker blocks the calling thread until both tasks have reported finished. After
 * that, subclasses read mCurrentCountryCode, mSupportedCountryCodes and mLocationError, which the
 * two listeners fill in from the pool threads.
 */
package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.amazon.debug.logging.Logger;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base class for location check classes.
 *
 * @see LocationTask
 * @see WhiteListTask
 */
abstract class LocationCheckTaskBase<Result> extends AsyncTask<Void, Void, Result> {
    Context mContext;
    /**
     * Stays OTHER unless notifyError reports another type, and nothing here resets it between
     * runs.
     */
    LocationTask.ErrorType mLocationError = LocationTask.ErrorType.OTHER;
    String mCurrentCountryCode;
    List<String> mSupportedCountryCodes;
    /**
     * Created anew with a count of 2 on each run; each of the two listeners' notifyFinished calls
     * counts it down once.
     */
    private CountDownLatch mLocationTaskLatch;
    private LocationTask.Listener mLocationTaskListener = new LocationTask.Listener() {
        @Override
        public void notifyResult(String currentCountryCode) {
            LocalLogger.d("LocationCheckTaskBase : notifyResult() currentCountryCode="
                    + currentCountryCode);
            mCurrentCountryCode = currentCountryCode;
        }

        @Override
        public void notifyError(LocationTask.ErrorType errorType) {
            LocalLogger.d("LocationCheckTaskBase : notifyError() error=" + errorType);
            mLocationError = errorType;
        }

        @Override
        public void notifyFinished() {
            LocalLogger.d("LocationCheckTaskBase : notifyFinished()");
            mLocationTaskLatch.countDown();
        }
    };
    private WhiteListTask.Listener mWhiteListTaskListener = new WhiteListTask.Listener() {

        @Override
        public void notifyResult(List<String> supportedCountryCodes) {
            LocalLogger.d("LocationCheckTaskBase : notifyResult() supportedCountryCodes="
                    + supportedCountryCodes);
            mSupportedCountryCodes = supportedCountryCodes;
        }

        @Override
        public void notifyFinished() {
            LocalLogger.d("LocationCheckTaskBase : notifyFinished()");
            mLocationTaskLatch.countDown();
        }
    };

    LocationCheckTaskBase(Context context) {
        mContext = context;
    }

    boolean runLocationChecker() {
        // Must exist before the tasks are submitted, since their notifyFinished callbacks count it
        // down.
        mLocationTaskLatch = new CountDownLatch(2);
        ExecutorService executor = Executors.newFixedThreadPool(2);
        Future<?> locationTaskFuture =
                executor.submit(new LocationTask(mContext, mLocationTaskListener));
        Future<?> whiteListTaskFuture =
                executor.submit(new WhiteListTask(mContext, mWhiteListTaskListener));
        // shutdown only refuses new submissions; both tasks already submitted still run.
        executor.shutdown();

        try {
            // Returns once both tasks have called notifyFinished, and because each listener writes
            // its field before its countDown, those writes are visible here.
            mLocationTaskLatch.await();
            LocalLogger.d("LocationCheckTaskBase#runLocationChecker() completed.");
        } catch (InterruptedException e) {
            LocalLogger.d("LocationCheckTaskBase#runLocationChecker() canceled.");
            return false;
        } finally {
            // Runs on both paths, so a task still running when the wait ends, such as after an
            // interrupt, gets interrupted.
            locationTaskFuture.cancel(true);
            whiteListTaskFuture.cancel(true);
        }
        return true;
    }

    /**
     * The logger class for this class.
     */
    static class LocalLogger {
        /**
         * Gives the tag LocationCheckTaskBase$LocalLogger, so every message starts with
         * [LocationCheckTaskBase$LocalLogger].
         */
        private static final String TAG = LocationCheckTaskBase.class.getSimpleName() + "$" + LocalLogger.class.getSimpleName();
        private static final String PREFIX = "[" + TAG + "] ";

        public static void d(String s) {
            Logger.d(PREFIX + s);
        }

        public static void e(String s) {
            Logger.e(PREFIX + s);
        }

        public static void w(String s) {
            Logger.w(PREFIX + s);
        }

    }
}
