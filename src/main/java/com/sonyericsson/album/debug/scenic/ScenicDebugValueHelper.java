package com.sonyericsson.album.debug.scenic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;

/**
 * Helper class for reading/writing the values from the debug settings.
 */
public final class ScenicDebugValueHelper {

    /**
     * These defaults are returned when a key has never been stored. A period of 1 is the slider
     * minimum, suspend is on with 100 ms, and the logging flags and toasts default to off.
     */
    private static final int DEFAULT_LOG_FPS_PERIOD = 1;
    private static final boolean DEFAULT_FRAME_UPDATE_SUSPEND = true;
    private static final long DEFAULT_FRAME_UPDATE_SUSPEND_TIME = 100;
    private static final boolean DEFAULT_FRAME_UPDATE_SUSPEND_SHOW_TOAST_LIFECYCLE = false;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Constructor takes the context to store the preferences.
     *
     * @param context Context used
     */
    public ScenicDebugValueHelper(@NonNull Context context) {
        mContext = context;
        // This is the default preferences file, the same one DebugPrefsFragment lists. Entries
        // appear there, and removing one there brings back the default here.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Should fps be logged to logcat.
     *
     * @return the value.
     */
    public boolean isLogFpsToLogcat() {
        // Each getter and setter pair must use the same string resource key and the same stored
        // type. SharedPreferences throws ClassCastException when a key holds another type.
        String key = mContext.getString(R.string.debug_prefs_scenic_fpslog_to_logcat);
        return mPrefs.getBoolean(key, false);
    }

    /**
     * Should fps be logged to file.
     *
     * @return the value.
     */
    public boolean isLogFpsToFile() {
        String key = mContext.getString(R.string.debug_prefs_scenic_fpslog_to_file);
        return mPrefs.getBoolean(key, false);
    }

    /**
     * The period used for logging fps.
     *
     * @return the value.
     */
    public int isLogFpsPeriod() {
        // Returns seconds per print as an int, despite the is-prefix. No range is enforced here.
        String key = mContext.getString(R.string.debug_prefs_scenic_fpslog_seconds_per_log);
        return mPrefs.getInt(key, DEFAULT_LOG_FPS_PERIOD);
    }

    /**
     * Should scene graph be logged.
     *
     * @return the value.
     */
    public boolean isLogSceneGraph() {
        String key = mContext.getString(R.string.debug_prefs_scenic_scene_graph_log);
        return mPrefs.getBoolean(key, false);
    }

    /**
     * Should scene node detail be logged.
     *
     * @return the value.
     */
    public boolean isLogSceneNodeDetail() {
        String key = mContext.getString(R.string.debug_prefs_scenic_scene_node_detail_log);
        return mPrefs.getBoolean(key, false);
    }

    /**
     * Should frame update be suspended when app go to background
     *
     * @return the value.
     */
    public boolean isFrameUpdateSuspend() {
        String key = mContext.getString(R.string.debug_prefs_scenic_frame_update_suspend);
        return mPrefs.getBoolean(key, DEFAULT_FRAME_UPDATE_SUSPEND);
    }

    /**
     * Return the time to suspend frame update when it goes to background.
     *
     * @return the time to suspend the frame update at the time app goes to background
     */
    public long getFrameUpdateSuspendTime() {
        String key = mContext.getString(R.string.debug_prefs_scenic_frame_update_suspend_time);
        // Stored as a long by setFrameUpdateSuspendTime. Reading it with getInt would throw.
        return mPrefs.getLong(key, DEFAULT_FRAME_UPDATE_SUSPEND_TIME);
    }

    /**
     * Whether to show toast or not at the time of suspend/resume frame update.
     *
     * @return true to show toast for lifecycle of frame update suspend
     */
    public boolean isFrameUpdateSuspendShowToastLifecycle() {
        String key = mContext.getString(R.string.debug_prefs_scenic_frame_update_suspend_show_toast_lifecycle);
        return mPrefs.getBoolean(key, DEFAULT_FRAME_UPDATE_SUSPEND_SHOW_TOAST_LIFECYCLE);
    }

    /**
     * Setter method for should fps be logged to logcat.
     */
    void setLogFpsToLogcat(boolean value) {
        String key = mContext.getString(R.string.debug_prefs_scenic_fpslog_to_logcat);
        // apply updates the in-memory value at once, so a following read sees it. The disk write
        // happens asynchronously.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Setter method for should fps be logged to file.
     */
    void setLogFpsToFile(boolean value) {
        String key = mContext.getString(R.string.debug_prefs_scenic_fpslog_to_file);
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Setter method to value for the period used for logging fps.
     */
    void setLogFpsPeriod(int value) {
        String key = mContext.getString(R.string.debug_prefs_scenic_fpslog_seconds_per_log);
        // Stored without a range check. The adapter's slider shows 1 to 5 and clamps any other
        // value.
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Setter method for should scene graph be logged.
     */
    void setLogSceneGraph(boolean value) {
        String key = mContext.getString(R.string.debug_prefs_scenic_scene_graph_log);
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Setter method for should scene node detail of the graph be logged.
     */
    void setLogSceneNodeDetail(boolean value) {
        String key = mContext.getString(R.string.debug_prefs_scenic_scene_node_detail_log);
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Setter method for should frame update be suspended when app go to background
     */
    void setFrameUpdateSuspend(boolean value) {
        String key = mContext.getString(R.string.debug_prefs_scenic_frame_update_suspend);
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Setter method for the time to suspend the frame update at the time app goes to background
     */
    void setFrameUpdateSuspendTime(long time) {
        String key = mContext.getString(R.string.debug_prefs_scenic_frame_update_suspend_time);
        // Stored with putLong to match getFrameUpdateSuspendTime's getLong.
        mPrefs.edit().putLong(key, time).apply();
    }

    /**
     * Setter method for should toast be shown for lifecycle of frame update suspend and resume.
     */
    void setFrameUpdateSuspendShowToastLifecycle(boolean show) {
        String key = mContext.getString(R.string.debug_prefs_scenic_frame_update_suspend_show_toast_lifecycle);
        mPrefs.edit().putBoolean(key, show).apply();
    }
}
