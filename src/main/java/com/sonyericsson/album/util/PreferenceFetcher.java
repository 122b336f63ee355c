package com.sonyericsson.album.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Asynchronous loader for Album preferences.
 */
public class PreferenceFetcher extends AsyncTaskWrapper<Void, Void, SharedPreferences> {

    /**
     * Both references are cleared after delivery so the finished task does not keep the context or
     * callback alive.
     */
    private Context mContext;
    private Callback mListener;

    /**
     * Callback listener.
     */
    public interface Callback {
        /**
         * The Preferences are loaded.
         * @param preferences the PreferenceManager.SharedPreferences object.
         */
        void onPreferencesLoaded(SharedPreferences preferences);
    }

    /**
     * Create Preference fetcher.
     * @param context where to load preferences from.
     * @param listener Callback for OK when preferences are loaded.
     */
    public PreferenceFetcher(final Context context, final Callback listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected SharedPreferences doInBackground(final Void... params) {
        // Loading default preferences can read disk, which is why this runs on the background
        // thread.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs;
    }

    @Override
    protected void onPostExecute(final SharedPreferences result) {
        // Runs on the UI thread and delivers at most once. The listener must be non-null.
        mListener.onPreferencesLoaded(result);
        mListener = null;
        mContext = null;
    }
}
