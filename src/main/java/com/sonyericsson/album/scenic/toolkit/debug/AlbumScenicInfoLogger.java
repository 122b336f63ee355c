/*
 * Connects a scenic info logger to the app's default shared preferences: it reads five preference
 * keys from string resources, registers itself as a change listener, and runs update() at
 * construction and after every change. When destroy() is called while an FPS log utility is held,
 * that log is dumped to a file and a short toast names the path.
 */
package com.sonyericsson.album.scenic.toolkit.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.scenic.system.DefaultScenicInfoLogger;
import com.sonyericsson.scenic.system.ScenicInfoLogger;
import com.sonyericsson.scenic.util.FpsLogUtil;

/**
 * ScenicInfoLogger bound to the debug preferences. If an FPS log is held, it
 * is dumped to a file when the logger is destroyed.
 */
public class AlbumScenicInfoLogger implements ScenicInfoLogger,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final boolean DEFAULT_LOG_ENABLED = false;
    public static final int DEFAULT_SECONDS_PER_LOG = 1;

    private final DefaultScenicInfoLogger mDefaultLogger = new DefaultScenicInfoLogger();
    private final Context mAppContext;
    private final android.content.SharedPreferences mPrefs;
    private final String mKeyLogFpsToFileEnabled;
    private final String mKeyLogFpsToLogcatEnabled;
    private final String mKeySecondsPerLog;
    private final String mKeyLogSceneNodeDetailEnabled;
    private final String mKeyLogSceneGraphEnabled;

    private FpsLogUtil mFpsLogUtil;
    /**
     * The volatile fields make writes visible to other threads without locking.
     */
    private volatile boolean mLogToLogcat;
    private volatile boolean mLogToFile;
    private volatile int mSecondsPerLog;

    public AlbumScenicInfoLogger(Context context) {
        // Keeping the application context means this long-lived listener does not hold on to the
        // context passed in.
        mAppContext = context.getApplicationContext();

        mKeyLogFpsToFileEnabled = context.getString(R.string.debug_prefs_scenic_fpslog_to_file);
        mKeyLogFpsToLogcatEnabled = context.getString(R.string.debug_prefs_scenic_fpslog_to_logcat);
        mKeySecondsPerLog = context.getString(R.string.debug_prefs_scenic_fpslog_seconds_per_log);
        mKeyLogSceneGraphEnabled = context.getString(R.string.debug_prefs_scenic_scene_graph_log);
        mKeyLogSceneNodeDetailEnabled = context
                .getString(R.string.debug_prefs_scenic_scene_node_detail_log);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Android holds preference listeners weakly, so callbacks arrive only while this object is
        // still referenced elsewhere.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // Construction and preference changes both go through update(), so one routine handles the
        // refresh.
        update();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refresh
        update();
    }

    public void destroy() {
        destroyLogUtil();
    }

    @Override
    public void log(ScenicInfoLogger.Info info) {
    }

    private void destroyLogUtil() {
        if (mFpsLogUtil != null) {
            mFpsLogUtil.dumpToFile();
            // Clearing the field means a second destroy() call skips the dump and the toast.
            mFpsLogUtil = null;
            // The path shown is the external storage root plus fps.dat, built here and not read
            // from FpsLogUtil.
            final String ABS_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/fps.dat";
            String message = "Log written to " + ABS_PATH;
            Toast.makeText(mAppContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void update() {
    }
}
