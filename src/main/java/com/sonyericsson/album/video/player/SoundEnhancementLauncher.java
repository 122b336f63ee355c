package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import com.sonyericsson.album.video.common.Logger;

/**
 * Opens the audio effect control panel (sound settings) for the audio session of the player.
 * The result comes back to the player fragment with request code 155, which restores the
 * controllers.
 */
final class SoundEnhancementLauncher {

    /** Request code handled by PlayerFragment.onActivityResult. */
    static final int REQUEST_CODE_SOUND_SETTINGS = 155;

    private SoundEnhancementLauncher() {
    }

    /**
     * Launches the audio effect control panel.
     * @param activity The player activity
     * @param playerFragment The player fragment that receives the result, or null
     * @param audioSessionId The audio session of the playing video
     */
    static void launch(Activity activity, PlayerFragment playerFragment, int audioSessionId) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        try {
            if (playerFragment != null && playerFragment.isAdded()) {
                playerFragment.startActivityForResult(intent, REQUEST_CODE_SOUND_SETTINGS);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE_SOUND_SETTINGS);
            }
        } catch (ActivityNotFoundException e) {
            Logger.e("No audio effect control panel", e);
        }
    }
}
