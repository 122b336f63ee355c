package com.sonyericsson.album.online.playmemories.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.autoupload.receiver.NewPictureReceiver;
import com.sonyericsson.album.online.playmemories.autoupload.receiver.PowerConnectionReceiver;
import com.sonyericsson.album.online.sync.SyncStatus;

/**
 * Class for all items auto upload setting.
 * Do common process.
 */
public final class AllSyncSetting {

    private AllSyncSetting() {
    }

    /**
     *If all items auto upload setting is turn on, it returns true.
     *
     * @param context Application's context.
     * @return turn on true / false (default).
     */
    public static boolean isTurnedOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String keyAutoUploadAll = context.getString(R.string.prefs_auto_upload_all);
        return prefs.getBoolean(keyAutoUploadAll, false);
    }

    /**
     * Turns all items auto upload on or off. When turned on, a sync is
     * started unless one is already running.
     *
     * @param context Application's context.
     * @param enable For enabling all items auto upload.
     */
    public static void set(Context context, boolean enable) {
        // The receiver is switched on every call, even when the stored value already matches, so
        // its state always follows the argument.
        NewPictureReceiver.enable(context, enable);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.prefs_auto_upload_all);
        boolean prevState = prefs.getBoolean(key, false);
        // The preference is written only when the value actually changes, which avoids a needless
        // apply.
        if (enable != prevState) {
            prefs.edit().putBoolean(key, enable).apply();
        }
        // A sync starts on every call with enable true, even if the setting was already on. It is
        // skipped only while the provider with this authority is syncing.
        if (enable && !SyncStatus.INSTANCE.isSyncing(
                "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider")) {
            PlayMemoriesUtils.syncPlayMemories(context, true);
        }
    }

    /**
     * Same as {@link #set(Context, boolean)} but with an user chosen upload method.
     *
     * @param context Application's context.
     * @param autoUploadAll          For enabling
     *                               all items auto upload.
     * @param userChosenUploadMethod The upload method chosen by the user.
     */
    public static void set(Context context, boolean autoUploadAll,
            String userChosenUploadMethod) {
        set(context, autoUploadAll);
        // The upload method is stored only when turning on. Turning off keeps the previously
        // chosen method.
        if (autoUploadAll) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.prefs_upload_method), userChosenUploadMethod)
                    .apply();
        }
    }

    /**
     * Clear all of the auto upload settings.
     *
     * @param context Application's context.
     */
    public static void clear(Context context) {
        // All three keys are removed in one apply. Both receivers are then disabled, so nothing
        // triggers uploads afterwards.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(context.getString(R.string.prefs_auto_upload_all));
        edit.remove(context.getString(R.string.prefs_upload_method));
        edit.remove(context.getString(R.string.prefs_only_while_charging));
        edit.apply();
        NewPictureReceiver.enable(context, false);
        PowerConnectionReceiver.enable(context, false);
    }
}
