/*
 * Opens the drawer once as a startup hint and records in shared preferences that the hint has been
 * shown or suppressed. load() fetches the preferences in the background; until
 * onPreferencesLoaded() runs, the show flag stays false, so show() and suppress() do nothing. The
 * stored flag defaults to true. show() and suppress() both write false, so the hint stays off on
 * later loads.
 */
package com.sonyericsson.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sonyericsson.album.drawer.DrawerManager;
import com.sonyericsson.album.util.PreferenceFetcher;
import com.sonyericsson.album.view.StartupHint;

public class DrawerStartupHint implements StartupHint, PreferenceFetcher.Callback {

    private final DrawerManager mDrawerManager;
    private SharedPreferences mSharedPreference;

    private boolean mDoShow;
    private final Context mContext;
    private String mPrefsKey;

    public DrawerStartupHint(DrawerManager drawerManager, Context context) {
        mDrawerManager = drawerManager;
        mContext = context;
    }

    @Override
    public void load() {
        PreferenceFetcher fetcher = new PreferenceFetcher(mContext, this);
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean show() {
        boolean didShow = false;
        // The drawer must also be available; otherwise the hint stays pending for a later call.
        if (mDoShow && mDrawerManager.isDrawerAvailable()) {
            mDrawerManager.openDrawer();
            mDoShow = false;
            updatePrefsDoNotShow();

            didShow = true;
        }
        return didShow;
    }

    @Override
    public void suppress() {
        if (mDoShow) {
            mDoShow = false;
            updatePrefsDoNotShow();
        }
    }

    @Override
    public void onPreferencesLoaded(SharedPreferences prefs) {
        mSharedPreference = prefs;
        mPrefsKey = mContext.getResources().getString(R.string.prefs_show_drawer_hint);
        mDoShow = mSharedPreference.getBoolean(mPrefsKey, true);
    }

    private void updatePrefsDoNotShow() {
        if (mSharedPreference != null) {
            SharedPreferences.Editor ed = mSharedPreference.edit();
            ed.putBoolean(mPrefsKey, false);
            // apply() writes to disk asynchronously, so the calling thread is not blocked.
            ed.apply();
        }
    }

}
