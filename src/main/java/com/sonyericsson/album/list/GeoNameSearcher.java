package com.sonyericsson.album.list;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.location.Locality;
import com.sonyericsson.album.util.location.LocationProviderFacade;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Helper class used to get and validate {@link Locale} and {@link Address} objects.
 */
public class GeoNameSearcher {

    /**
     * Callback interface used to communicate found strings.
     */
    public interface Callback {
        /**
         * Callback method to be invoked if the text strings could be found succesfully.
         * @param latitude The latitude of the requested coordinate. Useful when used with
         * asynchronous handling of multiple locations.
         * @param longitude The longitude of the requested coordinate.
         * @param city The name of the city/cluster
         * @param country The name of the country
         */
        void onSearchSuccessful(double latitude, double longitude, String city, String country);

        /**
         * Callback method to be invoked if the text strings could not be found.
         * @param latitude The latitude of the requested coordinate. Useful when used with
         * asynchronous handling of multiple locations.
         * @param longitude The longitude of the requested coordinate.
         */
        void onSearchFailed(double latitude, double longitude);

        /**
         * Method invoked to indicate that not valid entry was found in the provider and the
         * Geocoding service is being called to provide a solution. This might take time and in some
         * cases the service might not be present at all, so keep that in mind.
         * @param latitude The latitude of the coordinate being queried.
         * @param longitude The longitude of the coordinate being queried.
         */
        void onCallingLocationService(double latitude, double longitude);
    }

    private final Context mContext;
    private final Geocoder mGeocoder;
    /**
     * One signal is shared by all tasks; once close() cancels it, every later provider query is
     * cancelled too.
     */
    private final CancellationSignal mSignal;

    /**
     * Only the latest task is kept; a new search replaces it, so cancelCurrent() reaches only the
     * most recent one.
     */
    private AsyncTaskWrapper<Void, Void, Locality> mGeoTask;
    private Callback mListener;

    /**
     * Constructor of this class.
     * @param context An {@link Context} object to be used internally in some methods.
     * @param listener The listener/callback used when results are found.
     */
    public GeoNameSearcher(Context context, Callback listener) {
        // The application context is held so the searcher does not keep an Activity alive.
        mContext = Preconditions.checkNotNull(context.getApplicationContext());
        mGeocoder = new Geocoder(mContext);
        mListener = listener;
        mSignal = new CancellationSignal();
    }

    /**
     * Method invoked to search for the coordinates. This operation is asynchronous and will pass
     * the result to the specified {@link Callback}.
     * @param latitude The latitude of the coordinate being queried.
     * @param longitude The longitude of the coordinate being queried.
     * @param storeLocation {@code true} if the location should be stored in the internal database
     * for later usage, otherwise it will not be stored.
     */
    public void search(double latitude, double longitude, boolean storeLocation) {
        // Searches run in parallel on the pool, so callbacks may arrive in any order; the
        // coordinates passed back tell them apart.
        mGeoTask = new GeoNameTask(latitude, longitude, storeLocation).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the listener which will receive the callbacks when results are found.
     * @param listener The {@link Callback} used to deliver the results.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * Invokes cancellation on the current Asynchronous Search Task.
     */
    public void cancelCurrent() {
        if (mGeoTask != null) {
            // May interrupt the worker; the isCancelled() checks in doInBackground then skip the
            // geocoder call and the insert.
            mGeoTask.cancel(true);
        }
    }

    /**
     * Close this {@link GeoNameSearcher} and releases all the underlying resources. No more
     * operations are possible after this method is called, but it can be called
     * multiple times without harm.
     */
    public void close() {
        // Cancel any running asynchronous operations.
        mSignal.cancel();
        // The signal aborts provider queries already running, while this stops the latest task's
        // later steps.
        cancelCurrent();
        // With the listener null, onPostExecute of any task still running returns without a
        // callback.
        mListener = null;
    }

    private class GeoNameTask extends AsyncTaskWrapper<Void, Void, Locality> {
        private final double mLatitude;
        private final double mLongitude;
        private final boolean mShouldAddToDb;

        public GeoNameTask(double latitude, double longitude, boolean storeLocation) {
            mLatitude = latitude;
            mLongitude = longitude;
            mShouldAddToDb = storeLocation;
        }

        @Override
        protected Locality doInBackground(Void... params) {
            // This is an expensive operation and should be executed outside the UI thread.
            // Step 1: Check the internal cache for valid Locality objects. If one exists, return
            // it and ignore all the following steps.
            Locale locale = Locale.getDefault();
            ContentResolver resolver = mContext.getContentResolver();
            // A cancelled provider query gives an empty Locality instead of an exception, so the
            // isValid() calls below still run.
            Locality locality = getLocalityFromProvider(resolver, mLatitude, mLongitude, locale,
                    mSignal);

            // Step 2: If the location was not found and connectivity could be established, call
            // the Geocoder to get the City, Country and Country code for the coordinates.
            if (!isCancelled() && !locality.isValid()
                    && Utils.hasNetworkConnectivity(mContext)) {
                // Called on the worker thread, not the UI thread.
                Callback listener = mListener;
                if (listener != null) {
                    listener.onCallingLocationService(mLatitude, mLongitude);
                }
                locality = getGeocoderLocality(mLatitude, mLongitude);
            }

            // Step 3: If the object could be found and should be stored locally, check the provider
            // first if an entry for the coordinate already exists. If no entry is found, store the
            // new value in the internal DB for later usage.
            if (!isCancelled() && mShouldAddToDb && locality.isValid()) {
                // Checked again because parallel searches for the same coordinate may have stored
                // it since step 1.
                if (!LocationProviderFacade.isLocationInProvider(resolver, mLatitude, mLongitude,
                        locale.toString())) {
                    LocationProviderFacade.insertLocation(resolver, mLatitude, mLongitude,
                            locality.getCity(), locality.getCountry(), locality.getCountryCode(),
                            locale.toString());
                }
            }

            return locality;
        }

        @Override
        protected void onPostExecute(Locality result) {
            // Runs on the UI thread; close() or setListener(null) can clear the listener while the
            // task runs.
            if (mListener == null) {
                // If the result listener was unset before this operation finished there is no
                // need to do anything else here.
                return;
            }
            // A null or invalid result, from cancellation or no match, always goes to
            // onSearchFailed.
            if (result != null && result.isValid()) {
                // The result is valid, any strings found must be also valid.
                mListener.onSearchSuccessful(mLatitude, mLongitude, result.getCity(),
                        result.getCountry());
            } else {
                // Either the objects were not found or an interruption occurred.
                mListener.onSearchFailed(mLatitude, mLongitude);
            }
        }

        /**
         * Gets the {@link Locality} for specified coordinate from the internal location provider.
         */
        private Locality getLocalityFromProvider(ContentResolver contentResolver, double latitude,
                double longitude, Locale locale, CancellationSignal signal) {
            Locality locality;
            try {
                locality = LocationProviderFacade.getLocation(contentResolver, latitude, longitude,
                        locale.toString(), signal);
            } catch (OperationCanceledException e) {
                locality = Locality.newInstance();
            }
            return locality;
        }

        /**
         * Gets the {@link Locality} for specified coordinate from the Android Geocoder.
         */
        private Locality getGeocoderLocality(double latitude, double longitude) {
            List<Address> addresses = null;
            try {
                // At most one address is requested.
                addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException ex) {
                // Thrown when the geocoding service or network fails; the result is then treated
                // as not found.
                Logger.w("Exception while getting address {" + latitude + ", " + longitude + "}.", ex);
            } catch (IllegalArgumentException ex) {
                // Geocoder throws this for a latitude outside -90..90 or a longitude outside
                // -180..180.
                Logger.w("Exception while getting address {" + latitude + ", " + longitude + "}.", ex);
            }
            Address address = null;
            // A null or empty result leaves address null, and it is passed on to Locality
            // unchanged.
            if (addresses != null && addresses.size() == 1) {
                address = addresses.get(0);
            }
            return new Locality(address);
        }
    }
}
