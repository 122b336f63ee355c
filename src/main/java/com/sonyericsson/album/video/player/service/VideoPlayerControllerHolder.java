/*
 * Keeps the current VideoPlayerController together with one fixed listener. The listener is added
 * when a controller is set and removed when the controller is cleared with null. Remote failures
 * in either step are ignored, and the controller is stored or cleared either way.
 */
package com.sonyericsson.album.video.player.service;

import android.os.RemoteException;

/**
 * Holder class for {@link VideoPlayerController}.
 *
 */
class VideoPlayerControllerHolder {
    private VideoPlayerController mVideoPlayerController;
    private VideoPlayerControllerListener mPlayerControllerListener;

    VideoPlayerControllerHolder(VideoPlayerControllerListener playerControllerListener) {
        mPlayerControllerListener = playerControllerListener;
    }

    VideoPlayerController getPlayerController() {
        return mVideoPlayerController;
    }

    VideoPlayerControllerListener getPlayerControllerListener() {
        return mPlayerControllerListener;
    }

    /**
     * Passing null is how the controller is dropped. The listener is removed only if a controller
     * was held at that time.
     */
    void setPlayerController(VideoPlayerController playerController) {
        if (playerController != null) {
            mVideoPlayerController = playerController;
            try {
                mVideoPlayerController.addListener(mPlayerControllerListener);
            } catch (RemoteException e) {
                // Ignored.
            }
        } else {
            if (mVideoPlayerController != null) {
                try {
                    mVideoPlayerController.removeListener(mPlayerControllerListener);
                } catch (RemoteException e) {
                    // Ignored.
                }
            }
            mVideoPlayerController = null;
        }
    }
}
