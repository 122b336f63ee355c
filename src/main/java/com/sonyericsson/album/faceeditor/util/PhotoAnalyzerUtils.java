package com.sonyericsson.album.faceeditor.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.QueryWrapper;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

/**
 * Utils for accessing values in the setting provider of PhotoAnalyzer
 * For instance photo analyze enable and first time.
 */
public class PhotoAnalyzerUtils {

    /**
     * Volatile because init and the setters write it on other threads than the readers. It starts
     * true, so reads made before init's query finishes return true.
     */
    private static volatile boolean sIsFirstTimeLaunched = true;

    private static final Object sFirstTimeLock = new Object();

    private static int sFirstTimeGeneration = 0;

    private static final String[] PROJECTION = {
        "photo_analysis_enable",
        "photo_analysis_first_time",
    };

    /**
     * Load the first time state from the Setting provider.
     * @param context The context to access Setting provider.
     */
    public static void init(final Context context) {
        // The query runs on the executor, so init returns before the flag is loaded.
        final int generation;
        synchronized (sFirstTimeLock) {
            generation = sFirstTimeGeneration;
        }
        MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // This stays -1 when the cursor is null or empty. Only a stored value of exactly 1
                // gives true.
                int firstTime = -1;
                Cursor cursor = QueryWrapper.query(context.getContentResolver(),
                        SettingStore.Setting.CONTENT_URI, PROJECTION);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            firstTime = cursor.getInt(cursor
                                    .getColumnIndex("photo_analysis_first_time"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                synchronized (sFirstTimeLock) {
                    if (generation == sFirstTimeGeneration) {
                        sIsFirstTimeLaunched = (firstTime == 1);
                    }
                }
            }
        });
    }

    /**
     * Make Photo analysis to enable state.
     * @param context The context to access Setting provider.
     * @param enable the state to be set.
     */
    public static void setPhotoAnalysisEnable(final Context context, final boolean enable) {
        // Checked on the calling thread, so a null context fails here and not later on the
        // executor.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues value = new ContentValues();
                // Disabled is stored as -1, not 0.
                if (enable) {
                    value.put("photo_analysis_enable", 1);
                } else {
                    value.put("photo_analysis_enable", -1);
                }
                // With a null selection, the update applies to every row behind the setting URI.
                context.getContentResolver().update(SettingStore.Setting.CONTENT_URI, value, null,
                        null);
            }
        });
    }

    /**
     * Make Photo analysis to first launched state.
     * @param context The context to access Setting provider.
     * @param firstTime the state to be set.
     */
    public static void setFirstTimeLaunch(final Context context, final boolean firstTime) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // The cached flag changes at once. The provider write happens later on the executor.
        synchronized (sFirstTimeLock) {
            sFirstTimeGeneration++;
            sIsFirstTimeLaunched = firstTime;
        }
        MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues value = new ContentValues();
                value.put("photo_analysis_first_time", firstTime ? 1 : -1);
                context.getContentResolver().update(SettingStore.Setting.CONTENT_URI, value, null,
                        null);
            }
        });
    }

    /**
     * Let on know if it is first time launched or not.
     * @return true if it is the first time to be launched.
     */
    public static boolean isPhotoAnalysisFirstTime() {
        return sIsFirstTimeLaunched;
    }

    /**
     * Let on know if PhotoAnalyzer is enable or not.
     * @return true if PhotoAnalyzer is enable.
     */
    public static boolean isPhotoAnalyzerEnabled(Context context) {
        final String packageString = "com.velnenor.photoanalyzer";
        boolean enable = false;
        try {
            PackageManager pm = context.getPackageManager();
            int state = pm.getApplicationEnabledSetting(packageString);
            // Any state other than the two disabled ones, including the default state, counts as
            // enabled.
            switch (state) {
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    Utils.showLongToastMessage(context, R.string.face_strings_photoanalyzer_is_disable);
                    enable = false;
                    break;
                default:
                    enable = true;
                    break;
            }
        } catch (IllegalArgumentException e) {
            // getApplicationEnabledSetting throws IllegalArgumentException when the package is not
            // installed. Both failure paths show a toast as a side effect.
            Utils.showLongToastMessage(context, R.string.face_strings_photoanalyzer_is_not_found);
            enable = false;
        }
        return enable;
    }
}
