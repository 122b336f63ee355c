/*
 * Decides which service banner, if any, listeners should show by combining the current
 * PlayMemories state from PlayMemoriesNotifier with two per-banner enable flags kept in the
 * default shared preferences. A state change, or a change to one of the watched preference keys,
 * recomputes the cached flags and pushes a ServiceInfo to every live listener. Listeners are held
 * weakly, and those already collected are dropped during notification or unregistration. close
 * must be called to detach the preference listener and close the notifier.
 */
package com.sonyericsson.album.ui.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.PlayMemoriesNotifier;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handler of the banner.
 */
public class BannerHandler implements SharedPreferences.OnSharedPreferenceChangeListener,
        PlayMemoriesNotifier.OnPlayMemoriesStateChangedListener  {

    private final Context mContext;

    private final SharedPreferences mPrefs;

    private final String mKeyPmoServiceOnline;

    private final String mKeyServiceDownInfoEnabled;
    private final String mKeyUnauthorizedInfoEnabled;

    /**
     * Weak references, so registering does not keep a listener alive; copy-on-write lets
     * notification iterate while entries are added or removed.
     */
    private final List<WeakReference<ServiceInfoChangedListener>> mListeners
            = new CopyOnWriteArrayList<WeakReference<ServiceInfoChangedListener>>();

    private final PlayMemoriesNotifier mPlayMemoriesNotifier;

    /**
     * Cached result of isInfoEnabled: true only while the state is OFFLINE and the preference
     * allows the banner.
     */
    private boolean mIsServiceDownInfoEnabled;

    private boolean mIsUnauthorizedInfoEnabled;


    /**
     * Default Constructor.
     * @param context the context for initialization.
     */
    public BannerHandler(Context context) {
        mContext = context.getApplicationContext();
        mKeyPmoServiceOnline = context.getString(R.string.prefs_pmo_service_status);
        mKeyServiceDownInfoEnabled = context.getString(R.string.prefs_banner_info_visible);
        mKeyUnauthorizedInfoEnabled = context.getString(R.string.prefs_banner_unauthorized_info_visible);

        mPlayMemoriesNotifier = new PlayMemoriesNotifier(context);
        mPlayMemoriesNotifier.setOnPlaymemoriesStateChangedListener(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // This needs mPrefs and mPlayMemoriesNotifier already assigned, since both helpers read
        // the state and may write preferences; because this object is already registered, a write
        // that changes a value can lead to onSharedPreferenceChanged, which recomputes the flags
        // again.
        mIsServiceDownInfoEnabled = isInfoEnabled();
        mIsUnauthorizedInfoEnabled = isUnauthorizedInfoEnabled();

    }

    @Override
    public void onPlayMemoriesStateChanged(PlayMemoriesState state) {
        mIsServiceDownInfoEnabled = isInfoEnabled();
        mIsUnauthorizedInfoEnabled = isUnauthorizedInfoEnabled();

        notifyListeners();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three keys this class reads matter. Recomputing can write two of those keys
        // again, but a second pass writes the same values, so the calls settle.
        if (mKeyServiceDownInfoEnabled.equals(key) || mKeyPmoServiceOnline.equals(key)
                || mKeyUnauthorizedInfoEnabled.equals(key)) {
            mIsServiceDownInfoEnabled = isInfoEnabled();
            mIsUnauthorizedInfoEnabled = isUnauthorizedInfoEnabled();
            notifyListeners();
        }
    }

    /**
     * Register a {@link ServiceInfoChangedListener}.
     * @param listener the listener.
     */
    public void registerServiceInfoChangedListener(ServiceInfoChangedListener listener) {
        // The new listener gets the current ServiceInfo at once, so it does not wait for the next
        // change.
        mListeners.add(new WeakReference<ServiceInfoChangedListener>(listener));
        notifyListener(listener);
    }

    /**
     * Unregister a {@link ServiceInfoChangedListener}.
     * @param listener the listener.
     */
    public void unregisterServiceInfoChangedListener(ServiceInfoChangedListener listener) {
        List<WeakReference<ServiceInfoChangedListener>> toRemove
                = new ArrayList<WeakReference<ServiceInfoChangedListener>>();
        // Removes every entry holding this exact instance (by identity, not equals), plus any
        // cleared references found along the way.
        for (WeakReference<ServiceInfoChangedListener> ref : mListeners) {
            ServiceInfoChangedListener l = ref.get();
            if (l != null) {
                if (l == listener) {
                    toRemove.add(ref);
                }
            } else {
                toRemove.add(ref);
            }
        }
        mListeners.removeAll(toRemove);
    }

    /**
     * Close the watcher of the pmo service state.
     */
    public void close() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mPlayMemoriesNotifier.close();
    }

    /**
     * Disable the banner from showing up again.
     */
    public void disableServiceDownInfo() {
        // The cached flag is cleared first so the next notification already sees false; the stored
        // false keeps the banner off until isInfoEnabled resets it once the state leaves OFFLINE.
        mIsServiceDownInfoEnabled = false;
        updatePref(mKeyServiceDownInfoEnabled, mIsServiceDownInfoEnabled);
    }

    /**
     * Disable the banner from showing up again.
     */
    public void disableUnauthorizedInfo() {
        mIsUnauthorizedInfoEnabled = false;
        updatePref(mKeyUnauthorizedInfoEnabled, mIsUnauthorizedInfoEnabled);
    }

    /**
     * Disable the promotion banner from showing up again.
     */
    public void disablePromo() {
        AllSyncPromotionSettings.disablePromotion(mContext);
    }

    private void notifyListeners() {
        List<WeakReference<ServiceInfoChangedListener>> toRemove
                = new ArrayList<WeakReference<ServiceInfoChangedListener>>();
        for (WeakReference<ServiceInfoChangedListener> ref : mListeners) {
            ServiceInfoChangedListener listener = ref.get();
            if (listener != null) {
                notifyListener(listener);
            } else {
                toRemove.add(ref);
            }
        }
        mListeners.removeAll(toRemove);
    }

    private void notifyListener(ServiceInfoChangedListener listener) {
        PlayMemoriesState state = mPlayMemoriesNotifier.getState();
        // OFFLINE wins over UNAUTHORIZED, and any other state, or a disabled flag, sends NONE. For
        // example, state OFFLINE with the service-down banner dismissed yields NONE, not
        // UNAUTHORIZED, because the second check also needs SIGNED_IN_UNAUTHORIZED.
        if (mIsServiceDownInfoEnabled && state == PlayMemoriesState.OFFLINE) {
            listener.onServiceInfo(ServiceInfo.OFFLINE);
        } else if (mIsUnauthorizedInfoEnabled && state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED) {
            listener.onServiceInfo(ServiceInfo.UNAUTHORIZED);
        } else {
            listener.onServiceInfo(ServiceInfo.NONE);
        }
    }

    /**
     * Whenever the state is not OFFLINE the preference is reset to true, so a dismissed banner
     * returns the next time the service goes offline; the result is true only when offline and not
     * dismissed.
     */
    private boolean isInfoEnabled() {
        // Reset pref if enablement should change
        if (mPlayMemoriesNotifier.getState() != PlayMemoriesState.OFFLINE) {
            updatePref(mKeyServiceDownInfoEnabled, ENABLED_BY_DEFAULT);
        }

        return isInfoEnabledByPrefs() && mPlayMemoriesNotifier.getState() == PlayMemoriesState.OFFLINE;
    }

    /**
     * Same scheme for SIGNED_IN_UNAUTHORIZED: leaving that state re-enables this banner for the
     * next time.
     */
    private boolean isUnauthorizedInfoEnabled() {
        // Reset pref if enablement should change
        if (mPlayMemoriesNotifier.getState() != PlayMemoriesState.SIGNED_IN_UNAUTHORIZED) {
            updatePref(mKeyUnauthorizedInfoEnabled, ENABLED_BY_DEFAULT);
        }

        return isUnauthorizedInfoEnabledByPrefs() && mPlayMemoriesNotifier.getState() == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED;
    }

    private boolean isInfoEnabledByPrefs() {
        return mPrefs.getBoolean(mKeyServiceDownInfoEnabled, BannerHandler.ENABLED_BY_DEFAULT);
    }

    private boolean isUnauthorizedInfoEnabledByPrefs() {
        return mPrefs.getBoolean(mKeyUnauthorizedInfoEnabled, BannerHandler.ENABLED_BY_DEFAULT);
    }

    private void updatePref(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to storage asynchronously,
        // reporting no result.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    private static final boolean ENABLED_BY_DEFAULT = true;
    private static final boolean DISABLED_BY_DEFAULT = false;

    /**
     * Implementers of this interface will be notified of changes in the
     * {@link ServiceInfo}.
     */
    public interface ServiceInfoChangedListener {
        /**
         * Called if the service info has been changed.
         * @param info the new service info.
         */
        void onServiceInfo(ServiceInfo info);
    }

    /**
     * The service state.
     */
    public enum ServiceInfo {
        /**
         * No service info to show.
         */
        NONE,

        /**
         * The service is offline.
         */
        OFFLINE,

        /**
         * The user is signed in but unauthorized.
         */
        UNAUTHORIZED
    }
}
