/*
 * Watches the default shared preferences for four keys, and the AccountUsers content URI, for
 * changes. On any such change it recomputes the PlayMemories state and tells the single listener
 * only when the new state differs from the cached one. The constructor registers both sources
 * through init, and close undoes those registrations. getState fills the same cached field lazily,
 * so an early read also sets the baseline for later change detection.
 */
package com.sonyericsson.album.online.playmemories;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.provider.AccountUsers;
import com.sonyericsson.album.util.Claimable;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.SilentCloseable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class notifies of changes relevant to the PlayMemories integration.
 */
public class PlayMemoriesNotifier implements SharedPreferences.OnSharedPreferenceChangeListener,
        SilentCloseable {

    private final Context mContext;

    private OnPlayMemoriesStateChangedListener mListener;

    private SharedPreferences mPrefs;

    private List<String> mPrefsKeys;

    private Claimable<ContentChangeObserver> mClaimer;

    private ContentChangeObserver mContentChangeObserver;

    /**
     * Null until getState or the first relevant change computes it. setCurrentState compares new
     * states against this value by reference.
     */
    private PlayMemoriesState mCurrentState = null;

    /**
     * Constructs a playmemories notifier.
     * @param context The context for this notifier.
     */
    public PlayMemoriesNotifier(Context context) {
        // The application context is kept, not the caller's, because the registrations made in
        // init last until close.
        mContext = Preconditions.checkNotNull(context.getApplicationContext());
        init();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to preference keys outside the four collected in addPrefsKeys are ignored.
        if (mPrefsKeys.contains(key)) {
            notifyOnStateChange();
        }
    }

    /**
     * Listener to be notified on any changes to the PlayMemories state.
     */
    public interface OnPlayMemoriesStateChangedListener {
        /**
         * Called on changes to the specific state.
         * @param state the new state
         */
        void onPlayMemoriesStateChanged(PlayMemoriesState state);
    }

    /**
     * Sets the listener for state changes.
     * @param listener The listener
     */
    public void setOnPlaymemoriesStateChangedListener(OnPlayMemoriesStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Gets the current PlayMemories state.
     * @return The state
     */
    public PlayMemoriesState getState() {
        // Computed only on first use; afterwards it is updated only by setCurrentState.
        if (mCurrentState == null) {
            mCurrentState = PlayMemoriesState.getState(mContext);
        }
        return mCurrentState;
    }

    @Override
    public void close() {
        // Reverses each registration made in init. After this, mContentChangeObserver is null and
        // the listener is dropped, so the notifier cannot be reused.
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mClaimer.abandon(mContentChangeObserver);
        mClaimer.quit();
        mContentChangeObserver = null;
        mListener = null;
    }

    private void init() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        addPrefsKeys();
        mClaimer = new ObserverClaimer(mContext.getContentResolver());
        // This claimed instance is the one close later abandons before it quits the claimer.
        mContentChangeObserver = mClaimer.claim();
        mContentChangeObserver.addContentChangeObserverListener(
                new ContentChangeObserverListener() {
                    @Override
                    public void onContentChange(Uri uri) {
                        notifyOnStateChange();
                    }
                });
        mContentChangeObserver.registerObserverForUri(
                mContext, AccountUsers.CONTENT_URI, false);

    }

    private void notifyOnStateChange() {
        // Repeated events that yield the same state give no callback. A state change with no
        // listener set still updates the cached state.
        if (setCurrentState() && mListener != null) { // Will only notify on changes
            mListener.onPlayMemoriesStateChanged(mCurrentState);
        }
    }

    private boolean setCurrentState() {
        PlayMemoriesState state = PlayMemoriesState.getState(mContext);
        // While mCurrentState is still null, any non-null computed state counts as a change.
        if (state != mCurrentState) {
            mCurrentState = state;
            return true;
        }
        return false;
    }

    /**
     * The resource strings are the preference key names. A change to any of them triggers a state
     * recheck.
     */
    private void addPrefsKeys() {
        mPrefsKeys = new ArrayList<String>();
        mPrefsKeys.add(mContext.getString(R.string.prefs_playmemories_service_available));
        mPrefsKeys.add(mContext.getString(R.string.prefs_app_permission_wifi_mobile_data));
        mPrefsKeys.add(mContext.getString(R.string.prefs_app_permission_location_services));
        mPrefsKeys.add(mContext.getString(R.string.prefs_npam_reauthorize_failed));
    }
}
