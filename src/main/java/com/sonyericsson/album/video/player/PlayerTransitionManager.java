package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.RemotePlaybackChecker;

/**
 * Player transition manager. This class handles incoming intents for the player.
 */
public class PlayerTransitionManager {

    private final int mContainerViewId;
    private Toast mToast;

    public PlayerTransitionManager(int containerViewId) {
        mContainerViewId = containerViewId;
    }

    /**
     * Start a new transition!
     *
     * @param activity {@link Activity}
     * @param intent {@link Intent}
     * @return {@code false} if the action is empty, otherwise {@code true}.
     */
    public boolean start(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            throw new IllegalArgumentException("Parameters not allowed to be null.");
        }
        String action = intent.getAction();
        // Only an empty or missing action returns false. Every other action returns true, even one
        // that is not handled.
        if (TextUtils.isEmpty(action)) {
            Logger.e("Action is empty!");
            return false;
        } else if (Intent.ACTION_VIEW.equals(action)
                || "com.sonyericsson.album.video.action.VIEW".equals(action)) {
            //START VIDEO
            handleStartVideo(activity, intent);
        } else if ("com.sonyericsson.album.video.action.SHOW_TOAST".equals(action)) {
            //SHOW TOAST
            handleShowToastIntent(activity, intent);
        } else if ("com.sonyericsson.album.video.action.FINISH_PLAYER".equals(action)) {
            //FINISH ACTIVITY
            handleFinishPlayer(activity);
            return true;
        } else if ("com.sonyericsson.album.video.action.SOUND_SETTINGS".equals(action)) {
            //SHOW SOUND SETTINGS
            handleStartSoundEnhancement(activity, intent);
            return true;
        } else if (IntentHelper.isIntentAvailable(activity, intent)
                && isExportedActivity(activity, intent)) {
            //START ANOTHER APP
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            activity.startActivity(intent);
            return true;
        } else {
            return true;
        }
        return true;
    }

    /**
     * Starts video playback.
     *
     * @param activity {@link Activity}
     * @param intent {@link Intent}
     */
    private void handleStartVideo(Activity activity, Intent intent) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        PlayerFragment playerFragment = (PlayerFragment)fragmentManager.findFragmentByTag("PlayerFragment");
        // Carries the HQ push state over from the fragment being replaced. It is false when no
        // player fragment exists.
        boolean hqPushAvailable = (playerFragment != null ? playerFragment.getHqPushAvailable() : false);
        // The remote playback check runs unless the extra is explicitly false.
        boolean usingRemote = intent.getBooleanExtra("key_check_remote_playback", true)
                ? RemotePlaybackChecker.isRemotePlayback(activity) : false;
        boolean isAutoPlay = intent.getBooleanExtra("key_auto_start", true);
        boolean throwable = intent.getBooleanExtra("throwable", true);

        Fragment fragment = PlayerFragment.newInstance(intent, usingRemote, hqPushAvailable,
                isAutoPlay, throwable);
        // Replacing under the same tag keeps findFragmentByTag("PlayerFragment") pointing at the
        // new fragment.
        fragmentManager.beginTransaction()
                .replace(mContainerViewId, fragment, "PlayerFragment")
                .commit();
    }

    /**
     * Shows a toast on the screen using the text resource id contained in the extra
     * "show_toast_string_id". The duration of the shown toast is read from the extra
     * "show_toast_duration".
     *
     * @param activity Activity object.
     * @param intent intent containing the show toast action
     */
    private void handleShowToastIntent(Activity activity, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // A missing key reads as 0 here.
        int strId = extras.getInt("show_toast_string_id");
        int duration = extras.getInt("show_toast_duration");

        // Cancels the previous toast so repeated requests do not queue up behind it.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(activity, strId, duration);
        mToast.show();
    }

    /**
     * Launches sound enhancement.
     *
     * @param activity The {@link Activity} attempts to start SE.
     * @param intent The {@link Intent} holding the audio session id.
     */
    private void handleStartSoundEnhancement(Activity activity, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();

        int audioSessionId = extras.getInt("key_audio_session_id");
        // This is null when no player fragment has been added yet.
        PlayerFragment playerFragment = (PlayerFragment)fragmentManager
                .findFragmentByTag("PlayerFragment");
        SoundEnhancementLauncher.launch(activity, playerFragment, audioSessionId);
    }

    /**
     * Finish the activity.
     *
     * @param activity {@link Activity}
     */
    private void handleFinishPlayer(Activity activity) {
        activity.finish();
    }

    private static boolean isExportedActivity(Activity activity, Intent intent) {
        // Returns null when no activity resolves, which is treated as not exported.
        ActivityInfo info = intent.resolveActivityInfo(activity.getPackageManager(), 0);
        return info != null && info.exported;
    }

}
