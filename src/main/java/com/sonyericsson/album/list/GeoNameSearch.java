package com.sonyericsson.album.list;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.sonyericsson.album.util.location.Locality;
import com.sonyericsson.album.util.location.LocationProviderFacade;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Geo name search, returns a locations name.
 */
public class GeoNameSearch {
    private Callback mListener;
    private final ContentResolver mResolver;

    /**
     * Results arrive through AsyncTask.onPostExecute, so they run on the thread that owns the
     * task's callbacks.
     */
    public interface Callback {
        void onSearchSuccessful(String city, String country);

        void onSearchFailed(Uri uri);
    }

    private AsyncTask<Void, Void, Locality> mGeoTask;

    private Geocoder mGeocoder;

    public GeoNameSearch(Context context, Callback listener) {
        mGeocoder = new Geocoder(context);
        mResolver = context.getContentResolver();
        mListener = listener;
    }

    /**
     * Each call replaces mGeoTask, so cancelCurrent reaches only the most recently started task.
     */
    public void search(AlbumItem albumItem, boolean addToDb) {
        mGeoTask = new GeoNameTask(albumItem, addToDb).execute();
    }

    /**
     * The listener read at completion time gets the result, so swapping it here redirects tasks
     * already running.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * Cancels the current running task(s), Should be called when GeoNameSearch
     * object is no longer used.
     */
    public void cancelCurrent() {
        if (mGeoTask != null) {
            mGeoTask.cancel(true);
        }
    }

    private class GeoNameTask extends AsyncTask<Void, Void, Locality> {

        private final AlbumItem mAlbumItem;

        private final boolean mAddToDb;

        public GeoNameTask(AlbumItem albumItem, boolean addToDb) {
            mAlbumItem = albumItem;
            mAddToDb = addToDb;
        }

        @Override
        protected Locality doInBackground(Void... params) {
            double latitude = mAlbumItem.getLatitude();
            double longitude = mAlbumItem.getLongitude();
            Locale currentLocale = Locale.getDefault();
            Locality result = getLocality(latitude, longitude, currentLocale);

            // The result is stored only when storing was asked for, the task is not cancelled, the
            // lookup is valid, and the same position is not already in the provider.
            if (!isCancelled() && mAddToDb && result.isValid()) {
                boolean isInProvider = LocationProviderFacade.isLocationInProvider(mResolver,
                        latitude, longitude, currentLocale.toString());
                if (!isInProvider) {
                    LocationProviderFacade.insertLocation(mResolver, latitude, longitude,
                            result.getCity(),
                            result.getCountry(),
                            result.getCountryCode(),
                            currentLocale.toString());
                }
            }

            return result;
        }

        /**
         * @param latitude latitude to get info for
         * @param longitude longitude to get info for
         * @param currentLocale locale used for the lookup
         * @return a Locality representing address information for the given
         *         latitude and longitude
         */
        @SuppressWarnings("checkstyle:magicnumber")
        private Locality getLocality(double latitude, double longitude, Locale currentLocale) {
            Locality result = null;
            // The provider is asked first for this locale; the Geocoder is used only when that
            // gives no valid result and a Geocoder is available.
            result = LocationProviderFacade.getLocation(mResolver, latitude, longitude, currentLocale.toString(),
                    null);
            if (!result.isValid() && Geocoder.isPresent()) {
                result = getGeocoderLocality(latitude, longitude);
            }
            return result;
        }

        /**
         * @param latitude latitude to get info for
         * @param longitude longitude to get info for
         * @return a Locality representing address information for the given
         *         latitude and longitude
         */
        private Locality getGeocoderLocality(double latitude, double longitude) {
            List<Address> addresses = null;
            try {
                // At most one address is requested; any exception leaves addresses null.
                addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                Log.w("Album", "Exception while getting address {" + latitude + ", " + longitude + "}.");
            } catch (IllegalArgumentException e) {
                Log.w("Album", "Exception while getting address {" + latitude + ", " + longitude + "}.");
            }
            Address address = null;
            // Only exactly one address is used; otherwise an empty Locality is built from null.
            if (addresses != null && addresses.size() == 1) {
                address = addresses.get(0);
            }
            return new Locality(address);
        }

        /**
         * When the task was cancelled, AsyncTask calls onCancelled instead, so no callback is
         * made.
         */
        @Override
        protected void onPostExecute(Locality result) {
            if (mListener != null) {
                if (result == null || !result.isValid()) {
                    // A failure reports the item's content Uri, not a message.
                    mListener.onSearchFailed(mAlbumItem.getContentUri());
                } else {
                    mListener.onSearchSuccessful(result.getCity(), result.getCountry());
                }
            }
        }
    }

}
