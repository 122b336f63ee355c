/*
 * Sends analytics events for video player actions through the shared tracker wrapper. Each event
 * uses a category and an action taken from string resources, an empty or computed label, and a
 * value of 0. Every method returns without tracking when the context is null, because the strings
 * are read from it.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.tracker.EasyTrackerWrapper;

/**
 * Class to handle the tracking of event in the video player.
 */
class PlayerEventTracker {

    private PlayerEventTracker() {
        // Prevent initialization.
    }

    static void manualTrackChange(Context context) {
        if (context != null) {
            EasyTrackerWrapper.getInstance().trackEvent(context
                    .getString(R.string.category_player_control),
                    context.getString(R.string.player_manual_track_change), "", 0L);
        }
    }

    static void backgroundPlaySetting(Context context) {
        if (context != null) {
            // Reads the stored setting at call time, so the event reports the current on or off
            // state.
            boolean isBackgroundPlay = UserSetting.getInstance(context).isBackgroundPlay();
            if (isBackgroundPlay) {
                EasyTrackerWrapper.getInstance().trackEvent(
                        context.getString(R.string.category_option),
                        context.getString(R.string.background_playback_on_setting), "", 0L);
            } else {
                EasyTrackerWrapper.getInstance().trackEvent(
                        context.getString(R.string.category_option),
                        context.getString(R.string.background_playback_off_setting), "", 0L);
            }
        }
    }

    static void contentDuration(Context context, long duration) {
        if (duration > 0 && context != null) {
            // Converts milliseconds to whole minutes, rounded to nearest. Example: 90000 ms gives
            // 1.5 minutes, sent as label 2; 29000 ms gives about 0.48, sent as 0. Zero or negative
            // durations send nothing.
            double durationMin = ((double)duration / 1000) / 60;
            String durationStr = String.valueOf(Math.round(durationMin));
            if (!TextUtils.isEmpty(durationStr)) {
                EasyTrackerWrapper.getInstance().trackEvent(
                        context.getString(R.string.category_content_duration),
                        context.getString(R.string.content_duration), durationStr, 0L);
            }
        }
    }

    static void sceneSearch(Context context) {
        if (context != null) {
            EasyTrackerWrapper.getInstance().trackEvent(context
                            .getString(R.string.category_player_control),
                    context.getString(R.string.player_scene_search), "", 0L);
        }
    }

    static void manualRotate(Context context) {
        if (context != null) {
            EasyTrackerWrapper.getInstance().trackEvent(context
                            .getString(R.string.category_player_control),
                    context.getString(R.string.player_manual_rotate), "", 0L);
        }
    }
}
