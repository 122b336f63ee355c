package com.sonyericsson.album.video.player;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.video.common.UserSetting;

/**
 * Responsible for tracking playback events.
 */
public final class PlaybackTracker {

    private final Context mContext;

    private final UserSetting.OnFirstLoadedListener mOnLoadedListener =
            new UserSetting.OnFirstLoadedListener() {
        @Override
        public void onFirstLoaded(UserSetting userSetting) {
            // One-shot listener: it unregisters itself on the first load.
            UserSetting.getInstance(mContext).removeFirstLoadListener(this);
        }
    };

    /**
     * Constructs a new instance of {@link PlaybackTracker}.
     *
     * @param context The context.
     */
    public PlaybackTracker(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Registers a listener for the first load of the user settings if they are not
     * loaded yet.
     */
    public void startPlaybackTrack() {
        UserSetting userSetting = UserSetting.getInstance(mContext);
        // If settings are already loaded, no listener is registered.
        if (!userSetting.isLoaded()) {
            userSetting.addFirstLoadListener(mOnLoadedListener);
            return;
        }
    }

    /**
     * Removes the first load listener of the user settings.
     */
    public void stopPlaybackTrack() {
        // Also removes the listener when settings never finished loading before playback stopped.
        UserSetting.getInstance(mContext).removeFirstLoadListener(mOnLoadedListener);
    }
}
