/*
 * Looks up addresses for a place name through the platform Geocoder while showing a progress
 * dialog, and reports the outcome to a Callback. search starts a new task, which shows the dialog,
 * runs the lookup in doInBackground, optionally records the query as a search suggestion, and
 * dismisses the dialog when it finishes or is cancelled. Dismissing the dialog cancels the latest
 * task, so closing the dialog aborts the search.
 */
package com.sonyericsson.album.places.search;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoSearch {

    private final Geocoder mGeocoder;

    private final ProgressDialog mDialog;

    private final Resources mResources;

    private final ContentResolver mContentResolver;

    /**
     * Only the most recent task is kept, and search does not cancel an earlier one, so
     * cancelCurrent reaches only the last task started.
     */
    private AsyncTaskWrapper<Void, Void, List<Address>> mGeoTask;

    private Callback mListener;

    public interface Callback {
        void onSearchComplete(String query, List<Address> list);

        void onSearchFailed(String query);
    }

    public GeoSearch(Context context, Callback listener) {
        mGeocoder = new Geocoder(context);
        mDialog = new ProgressDialog(context);
        mResources = context.getResources();
        mContentResolver = context.getContentResolver();
        // Every dismissal of the dialog routes to cancelCurrent, including the dismissal after a
        // finished search.
        mDialog.setOnDismissListener(new DismissListener());
        mListener = listener;
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

    public void cancelCurrent() {
        if (mGeoTask != null && !mGeoTask.isCancelled()) {
            mGeoTask.cancel(true);
        }
    }

    public void search(String query, boolean addToHistory) {
        // A listener must be set first, either through the constructor or through setListener.
        Preconditions.checkNotNull(mListener);
        mGeoTask = new GeoTask(query, addToHistory).execute((Void) null);
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            cancelCurrent();
        }
    }

    private class GeoTask extends AsyncTaskWrapper<Void, Void, List<Address>> {

        /**
         * At most five addresses are requested per lookup.
         */
        private static final int MAX_RESULTS = 5;

        private final String mQuery;

        /**
         * Set when the Geocoder throws IOException; the task then reports failure even though it
         * returns an empty list.
         */
        private boolean mIsFailed;

        private final boolean mAddToDb;

        public GeoTask(String query, boolean addToDb) {
            mQuery = query;
            mAddToDb = addToDb;
        }

        @Override
        protected void onPreExecute() {
            String searchingMsg = mResources.getString(
                    R.string.album_msg_searching, mQuery);
            mDialog.setMessage(searchingMsg);
            mDialog.show();
        }

        @Override
        protected List<Address> doInBackground(Void... params) {
            // A task cancelled before the lookup skips the Geocoder call entirely.
            if (isCancelled()) {
                return null;
            }
            List<Address> result = null;
            try {
                result = mGeocoder.getFromLocationName(mQuery, MAX_RESULTS);
            } catch (IOException e) {
                mIsFailed = true;
                Logger.w("IO exception occured while getting addresses", e);
            }
            // A null or failed lookup becomes an empty list, so later steps and onSearchComplete
            // never get null after a lookup has run.
            if (result == null) {
                result = new ArrayList<Address>(0);
            }
            // Cancellation during the lookup returns before anything is written to the suggestions
            // store.
            if (isCancelled()) {
                return result;
            }
            // A query is stored as a suggestion only when storing was requested and at least one
            // address was found.
            if (mAddToDb && result.size() > 0) {
                mContentResolver.insert(
                        SuggestionsProvider.CONTENT_URI,
                        SuggestionsProvider.createValues(mQuery));
            }
            return result;
        }

        @Override
        protected void onCancelled(List<Address> list) {
            mDialog.dismiss();
        }

        @Override
        protected void onPostExecute(List<Address> list) {
            // A cancelled task reports nothing to the listener; onCancelled dismisses its dialog
            // instead.
            if (isCancelled()) {
                return;
            }
            mDialog.dismiss();
            if (mListener == null) {
                return;
            }
            // An IOException or a null list reports failure, but an empty list from a lookup that
            // succeeded still counts as complete with zero results.
            if (mIsFailed || list == null) {
                mListener.onSearchFailed(mQuery);
            } else {
                mListener.onSearchComplete(mQuery, list);
            }
        }

    }
}
