package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Utility for toasting bgplay disabled reasons.
 */
class BgPlayDisableToastShower {
    private Activity mActivity;
    private boolean mIsPausedForDisableBackgroundPlayback;
    private boolean mIsPausedByUser;

    /**
     * Initialize this toaster.
     *
     * @param activity Activity to use for resources and display msg
     */
    void init(Activity activity) {
        // init must run before show, or show does nothing.
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        mActivity = activity;
    }

    /**
     * Destroys this toaster.
     */
    void destroy() {
        // After destroy, show is a no-op until init is called again.
        mActivity = null;
    }

    /**
     * Sets if paused due to disabled background playback.
     * @param flag If paused due to disabled background playback
     */
    void setIsPausedForDisableBackgroundPlayback(boolean flag) {
        mIsPausedForDisableBackgroundPlayback = flag;
    }

    /**
     * Shows toast if paused due to disabled background playback and not paused by the user.
     * @param videoMetadata Metadata to use
     */
    void show(VideoMetadata videoMetadata) {
        // A null metadata suppresses the toast; otherwise only the two flags decide.
        if (mActivity == null || videoMetadata == null) {
            return;
        }

        if (mIsPausedForDisableBackgroundPlayback && !mIsPausedByUser) {
            String msg = mActivity.getString(R.string.mv_toast_cannot_play_drm_background_txt);
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears both flags, so show stays silent until the pause flag is set again.
     */
    void reset() {
        mIsPausedForDisableBackgroundPlayback = false;
        mIsPausedByUser = false;
    }
}
