package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.sonyericsson.album.video.common.SubtitleConstants.Color;
import com.sonyericsson.album.video.common.SubtitleConstants.EdgeType;
import com.sonyericsson.album.video.common.SubtitleConstants.Font;
import com.sonyericsson.album.video.common.SubtitleConstants.Opacity;
import com.sonyericsson.album.video.common.SubtitleConstants.PenSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The user setting class.
 */
public class UserSetting implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The instance of UserSetting class.
     */
    private static UserSetting sInstance;

    /**
     * The lock object.
     */
    private static Object sLock = new Object();

    /**
     * The listener of UserSetting.
     */
    private final List<UserSettingListener> mUserSettingListenerList = new ArrayList<>();
    /**
     * Guarded by the instance monitor, unlike mUserSettingListenerList, which is guarded by
     * itself.
     */
    private final List<OnFirstLoadedListener> mOnFirstLoadedListenerList = new ArrayList<>();

    /**
     * Count of one, released once after the first read.
     */
    private final CountDownLatch mReadWaitLatch = new CountDownLatch(1);

    /**
     * The context of application.
     */
    private final Context mContext;

    /**
     * The flag of background play.
     */
    private boolean mIsBackgroundPlay;

    /**
     * The play mode.
     */
    private String mPlayMode = PlayMode.PLAY_MODE_ONE.toString();

    /**
     * The subtitle setting.
     */
    private SubtitleSetting mSubtitleSetting;

    /**
     * The flag of load.
     */
    private boolean mIsLoaded;
    /**
     * The flag of user setting loaded.
     */
    private boolean mIsUserSettingLoaded;
    /**
     * The flag of stamina mode dialog not show again.
     */
    private boolean mIsStaminaModeDialogNotShowAgain;
    /**
     * The flag of network usage accepted.
     */
    private boolean mIsNetworkUsageAccepted;
    /**
     * The flag of network usage not show again.
     */
    private boolean mIsNetworkUsageNotShowAgain;
    /**
     * The flag of open video player controller expand.
     */
    private boolean mIsOpenPlayerControllerExpand;
    /**
     * The SharedPreferences of user setting.
     */
    private SharedPreferences mSharedPrfs;

    private UserSetting(final Context context) {
        // Default subtitle settings, so getters return usable values before the background read
        // finishes.
        mSubtitleSetting = new SubtitleSetting.Builder().build();
        mContext = context;
        readAsync();
    }

    /**
     * get UserSetting instance.
     *
     * @param context The context.
     * @return UserSetting instance.
     */
    public static UserSetting getInstance(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        // Only the first caller's context is kept. Later contexts are ignored.
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new UserSetting(context);
            }
            return sInstance;
        }
    }

    private void readAsync() {
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // Holds the instance monitor for the whole read, so synchronized getters and
                // writers wait until the values are in. A write that gets the lock first finds
                // mSharedPrfs null. It is not persisted, and readValues then replaces the
                // in-memory value.
                synchronized (UserSetting.this) {
                    mSharedPrfs = mContext.getSharedPreferences("VIDEO_USER_PREFERENCES",
                            Context.MODE_PRIVATE);
                    // The singleton is held by sInstance, so the listener registration stays
                    // alive.
                    mSharedPrfs.registerOnSharedPreferenceChangeListener(UserSetting.this);
                    readValues(mSharedPrfs);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the main thread, so calling ensureLoaded on the main
                // thread before this point blocks forever.
                mReadWaitLatch.countDown();
                onLoaded();
                super.onPostExecute(result);
            }

            private void readValues(SharedPreferences prfs) {
                mPlayMode = prfs.getString(
                        "play_mode_prefs",
                        PlayMode.PLAY_MODE_ONE.toString());

                mIsBackgroundPlay = prfs.getBoolean(
                        "is_background_play_prefs", false);

                mIsStaminaModeDialogNotShowAgain = prfs.getBoolean(
                       "stamina_mode_dialog_not_show_again_prefs", false);

                // subtitle setting
                SubtitleSetting.Builder builder = mSubtitleSetting.buildUpon();
                builder.read(prfs);
                mSubtitleSetting = builder.build();

                // network usage setting
                mIsNetworkUsageAccepted = prfs.getBoolean(
                        "is_network_usage_accepted_prefs",
                        !Customization.showDataUsageWarning(mContext));

                mIsNetworkUsageNotShowAgain = prfs.getBoolean(
                        "is_network_usage_not_show_again_prefs", false);

                mIsOpenPlayerControllerExpand = prfs.getBoolean(
                        "is_open_player_controller_expand_prefs", false);

                // Set on the background thread before the latch is released, so isLoaded can
                // return true before first-load listeners have run.
                mIsUserSettingLoaded = true;
            }
        }.execute();
    }

    /**
     * set a boolean user setting value.
     *
     * @param key The key of the item to store.
     * @param value The boolean value associated with the key.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public synchronized void writeAsync(final String key, final boolean value) {
        // The in-memory value is updated first and then persisted with apply, which writes to disk
        // asynchronously. Among subtitle keys, only the enable key gets through. Other subtitle
        // keys throw from update before anything changes.
        if ("is_background_play_prefs".equals(key)) {
            mIsBackgroundPlay = value;
        } else if ("stamina_mode_dialog_not_show_again_prefs".equals(key)) {
            mIsStaminaModeDialogNotShowAgain = value;
        } else if ("is_network_usage_accepted_prefs".equals(key)) {
            mIsNetworkUsageAccepted = value;
        } else if ("is_network_usage_not_show_again_prefs".equals(key)) {
            mIsNetworkUsageNotShowAgain = value;
        } else if ("is_open_player_controller_expand_prefs".equals(key)) {
            mIsOpenPlayerControllerExpand = value;
        } else if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writeAsync(" + key + ") does not supported!");
        }
        // Until the background read has opened the preferences, the value lives only in memory.
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writeAsync(" + key + ")");
            return;
        }
        // Also reaches registered UserSettingListeners through onSharedPreferenceChanged,
        // including for this object's own writes.
        mSharedPrfs.edit().putBoolean(key, value).apply();
    }

    public synchronized void writePlayModeAsync(final String key, final PlayMode value) {
        if ("play_mode_prefs".equals(key)) {
            // The enum's name is stored and read back with valueOf in getPlayMode. A null value
            // throws NullPointerException here.
            mPlayMode = value.toString();
        } else {
            throw new IllegalArgumentException("writePlayModeAsync(" + key + ") does not supported!");
        }
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writePlayModeAsync(" + key + ")");
            return;
        }
        // save play mode.
        mSharedPrfs.edit().putString(key, mPlayMode).apply();
    }

    /**
     * set a Color user setting value.
     *
     * @param key The key of the item to store.
     * @param value The Color value associated with the key. May not be null.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public synchronized void writeColorAsync(final String key, final Color value) {
        if (value == null) {
            throw new IllegalArgumentException("null color ist not allowed!");
        }

        if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writeColorAsync(" + key + ") does not supported!");
        }
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writeAsync(" + key + ")");
            return;
        }
        mSharedPrfs.edit().putString(key, value.name()).apply();
    }

    /**
     * set a Opacity user setting value.
     *
     * @param key The key of the item to store.
     * @param value The Opacity value associated with the key. <br/>
     *            If value is null, then the key is returned to default state.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public synchronized void writeOpacityAsync(final String key, final Opacity value) {
        // A null opacity is accepted, unlike the other subtitle values.
        if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writeOpacityAsync(" + key + ") does not supported!");
        }
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writeAsync(" + key + ")");
            return;
        }
        if (value != null) {
            mSharedPrfs.edit().putString(key, value.name()).apply();
        } else{
            // Removing the key makes read fall back to the null default.
            mSharedPrfs.edit().remove(key).apply();
        }
    }

    /**
     * set a PenSize user setting value.
     *
     * @param key The key of the item to store.
     * @param value The PenSize value associated with the key. May not be null.
     * @throws IllegalArgumentException if value is null, or when the key is not supported.
     */
    public synchronized void writePenSizeAsync(final String key, final PenSize value) {
        if (value == null) {
            throw new IllegalArgumentException("PenSize cannot be null!");
        }

        if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writePenSizeAsync(" + key + ") does not supported!");
        }
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writeAsync(" + key + ")");
            return;
        }
        mSharedPrfs.edit().putString(key, value.name()).apply();
    }

    /**
     * set a Font user setting value.
     *
     * @param key The key of the item to store.
     * @param value The Font value associated with the key. May not be null.
     * @throws IllegalArgumentException if value is null, or when the key is not supported.
     */
    public synchronized void writeFontAsync(final String key, final Font value) {
        if (value == null) {
            throw new IllegalArgumentException("Font cannot be null!");
        }

        if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writeFontAsync(" + key + ") does not supported!");
        }
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writeAsync(" + key + ")");
            return;
        }
        mSharedPrfs.edit().putString(key, value.name()).apply();
    }

    /**
     * set a EdgeType user setting value.
     *
     * @param key The key of the item to store.
     * @param value The EdgeType value associated with the key. May not be null.
     * @throws IllegalArgumentException if value is null, or when the key is not supported.
     */
    public synchronized void writeEdgeTypeAsync(final String key, final EdgeType value) {
        if (value == null) {
            throw new IllegalArgumentException("EdgeType cannot be null!");
        }

        if (mSubtitleSetting.isUpdate(key)) {
            mSubtitleSetting = mSubtitleSetting.update(key, value);
        } else {
            throw new IllegalArgumentException("writeEdgeTypeAsync(" + key + ") does not supported!");
        }
        if (mSharedPrfs == null) {
            Logger.w("SharePref is not prepared. just ignore writeAsync(" + key + ")");
            return;
        }
        mSharedPrfs.edit().putString(key, value.name()).apply();
    }

    /**
     * Ensure that user config is ready.
     * This function may suspend current thread until user config is ready.
     * @return false in case of error, true if successfully loaded.
     */
    public boolean ensureLoaded() {
        try {
            // Waits with no timeout until the background read has finished.
            mReadWaitLatch.await();
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Everything is loaded or not.
     * @return true if ready to use.
     */
    public synchronized boolean isLoaded() {
        return mIsUserSettingLoaded;
    }

    /**
     * get the play mode.
     *
     * @return the play mode.
     */
    public synchronized PlayMode getPlayMode() {
        // Throws IllegalArgumentException if the stored string is not a PlayMode name, because
        // readValues does not check it.
        return PlayMode.valueOf(mPlayMode);
    }

    /**
     * get the flag of background play.
     *
     * @return the flag of background play.
     */
    public synchronized boolean isBackgroundPlay() {
        return mIsBackgroundPlay;
    }

    /**
     * get the subtitle setting.
     *
     * @return the subtitle setting.
     */
    public synchronized SubtitleSetting getSubtitleSetting() {
        return mSubtitleSetting;
    }

    /**
     * get the flag of stamina mode dialog not show again.
     *
     * @return the flag of not show again.
     */
    public synchronized boolean isStaminaModeDialogNotShowAgain() {
        return mIsStaminaModeDialogNotShowAgain;
    }

    /**
     * get the flag of network usage dialog accepted.
     *
     * @return the flag of network usage dialog accepted.
     */
    public synchronized boolean isNetworkUsageAccepted() {
        return mIsNetworkUsageAccepted;
    }

    /**
     * get the flag of network usage dialog not show again.
     *
     * @return the flag of network usage dialog not show again.
     */
    public synchronized boolean isNetworkUsageNotShowAgain() {
        return mIsNetworkUsageNotShowAgain;
    }

    /**
     * get the flag of open video player controller expand.
     *
     * @return the flag of open video player controller expand.
     */
    public synchronized boolean isOpenPlayerControllerExpand() {
        return mIsOpenPlayerControllerExpand;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        notifyonSharedPreferenceChanged(sharedPreferences, key);
    }

    private void notifyonSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        List<UserSettingListener> listenerList;
        synchronized (mUserSettingListenerList) {
            // The copy lets listeners add or remove themselves during the callback without a
            // ConcurrentModificationException.
            listenerList = new ArrayList<>(mUserSettingListenerList);
        }
        for (UserSettingListener listener : listenerList) {
            listener.onSharedPreferenceChanged(key);
        }
    }

    /**
     * mIsLoaded is set and the list copied under the same monitor that addFirstLoadListener uses.
     * A listener added concurrently is either in this copy or sees mIsLoaded as true and is
     * posted. It is never missed and never called twice. Listeners stay registered after firing.
     */
    private void onLoaded() {
        List<OnFirstLoadedListener> listenerList;
        synchronized (UserSetting.this) {
            mIsLoaded = true;
            listenerList = new ArrayList<>(mOnFirstLoadedListenerList);
        }
        for (OnFirstLoadedListener listener : listenerList) {
            if (listener != null) {
                listener.onFirstLoaded(this);
            }
        }
    }

    public void addListener(UserSettingListener listener) {
        synchronized (mUserSettingListenerList) {
            mUserSettingListenerList.add(listener);
        }
    }

    public void removeListener(UserSettingListener listener) {
        synchronized (mUserSettingListenerList) {
            mUserSettingListenerList.remove(listener);
        }
    }

    /**
     * Add a listener to synchronize startup loading.
     * @param listener Listener which will be invoked at first time read is successfully done.
     */
    public void addFirstLoadListener(final OnFirstLoadedListener listener) {
        boolean firstLoaded;
        synchronized (this) {
            firstLoaded = mIsLoaded;
            mOnFirstLoadedListenerList.add(listener);
        }
        if (firstLoaded && listener != null) {
            // The callback is posted rather than called directly, so it always runs later on the
            // main thread, the same thread as onLoaded.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirstLoaded(UserSetting.this);
                }
            });
        }
    }

    /**
     * Remove a previously set loading listener.
     * @param listener Listener which was previously passed to addFirstLoadListener(OnFirstLoadedListener).
     */
    public void removeFirstLoadListener(final OnFirstLoadedListener listener) {
        synchronized (this) {
            mOnFirstLoadedListenerList.remove(listener);
        }
    }

    /**
     * The listener of UserSetting.
     */
    public interface UserSettingListener {
        /**
         * Called when shared preference is changed.
         *
         * @param key The key of the preference that was changed, added, or removed.
         */
        void onSharedPreferenceChanged(String key);
    }

    /**
     * The first updater of UserSetting.
     */
    public interface OnFirstLoadedListener {
        /**
         * Called when UserSetting is first loaded.
         *
         * @param userSetting This instance of UserSetting.
         */
        void onFirstLoaded(UserSetting userSetting);
    }

    /**
     * Play mode is a unit value indicating which videos are played.
     * <ul>
     * <li>{@link #PLAY_MODE_ONE}: play only one video</li>
     * <li>{@link #PLAY_MODE_ONE_REPEAT}: repeat playing only one video</li>
     * <li>{@link #PLAY_MODE_SEQUENTIAL}: play all videos in order</li>
     * <li>{@link #PLAY_MODE_SEQUENTIAL_REPEAT}: repeat playing all videos in order</li>
     * </ul>
     */
    public enum PlayMode {
        /**
         * Play only one video.
         */
        PLAY_MODE_ONE,
        /**
         * Play all videos in order.
         */
        PLAY_MODE_SEQUENTIAL,
        /**
         * Repeat playing all videos in order.
         */
        PLAY_MODE_SEQUENTIAL_REPEAT,
        /**
         * Repeat playing only one video.
         */
        PLAY_MODE_ONE_REPEAT;

        /**
         * Same as valueOf: throws for an unknown name and for null.
         */
        public static PlayMode getPlayMode(final String str) {
            return valueOf(str);
        }
    }
}
