package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base class for tasks that get the country code of the current location.
 */
abstract class LocationChildTaskBase
        extends AsyncTask<Location, Void, String>
        implements Runnable {
    /**
     * 30 * 1000 = 30000 ms, the longest run() waits for the latch.
     */
    private static final long TIMEOUT_MILLIS = 30 * 1000L; // msec
    protected final Context mContext;
    protected final Listener mListener;
    private CountDownLatch mLatch;

    /**
     * @param context  You should keep context from the caller's.
     *                 Do not use application context.
     */
    public LocationChildTaskBase(@NonNull Context context, @NonNull Listener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Runs on the AsyncTask background thread. Asks the Geocoder for at most one address at
     * params[0] and returns its country code. Returns null on IOException or when there is no
     * result.
     */
    @Override
    protected String doInBackground(Location... params) {
        LocalLogger.d("currentLocation, location=" + params[0]);
        List<Address> countryCodes;
        try {
            Geocoder geocoder = new Geocoder(mContext);
            countryCodes = geocoder.getFromLocation(params[0].getLatitude(),
                    params[0].getLongitude(), 1);
        } catch (IOException e) {
            LocalLogger.d("getFromLocation, IOException");
            return null;
        }
        if ((null == countryCodes) || countryCodes.isEmpty()) {
            LocalLogger.d("getFromLocation, countryCodes=null or empty.");
            return null;
        } else {
            return countryCodes.get(0).getCountryCode();
        }
    }

    @Override
    protected void onPostExecute(String countrycode) {
        super.onPostExecute(countrycode);
        // A null result does not count the latch down, so run() keeps waiting for other counts or
        // the timeout.
        if (countrycode != null) {
            notifyCurrentCountryCode(countrycode);
        }
    }

    /**
     * Runs on an executor thread. Each done() lowers the latch by one. Whether the latch reaches
     * zero or the wait times out, finishTask() and then the listener's notifyFinished() follow.
     * When interrupted, only interrupted() runs and the listener is not told the task finished.
     */
    @Override
    public final void run() {
        mLatch = createCountDownLatch();

        if (getCurrentLocation()) {
            try {
                boolean ret = mLatch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                if (ret == false) {
                    LocalLogger.d("run(), timed out.");
                }
                notifyFinished();
            } catch (InterruptedException e) {
                LocalLogger.d("run(), interrupted.");
                interrupted();
            }
        } else {
            notifyFinished();
        }
    }

    /**
     * Subclasses should override this method.
     *
     * @return A CountDownLatch instance.
     */
    protected abstract CountDownLatch createCountDownLatch();

    /**
     * Subclasses should override this method.
     *
     * @return true if the operation start successfully, false otherwise.
     */
    protected abstract boolean getCurrentLocation();

    /**
     * Subclasses should override this method.
     */
    protected abstract void interrupted();

    /**
     * Subclasses should override this method.
     */
    protected abstract void finishTask();

    /**
     * Only valid after run() has created the latch.
     */
    protected void done() {
        mLatch.countDown();
    }

    private void notifyCurrentCountryCode(String currentCountryCode) {
        mListener.notifyCurrentCountryCode(currentCountryCode);
        done();
    }

    private void notifyFinished() {
        finishTask();
        mListener.notifyFinished();
    }

    /**
     * The listener interface for receiving result of this {@link LocationChildTaskBase}.
     */
    protected interface Listener {
        /**
         * Notify current country code.
         * @param currentCountryCode current country code.
         */
        void notifyCurrentCountryCode(String currentCountryCode);

        /**
         * Notify the task has finished.
         */
        void notifyFinished();
    }

    private static class LocalLogger {
        private static final String TAG = "[" + LocationChildTaskBase.class.getSimpleName() + "] ";

        private static void d(String s) {
            Logger.d(TAG + s);
        }
    }
}
