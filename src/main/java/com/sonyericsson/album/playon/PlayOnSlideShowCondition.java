package com.sonyericsson.album.playon;

import com.sonyericsson.album.fullscreen.SlideshowController;

/** A implementation of {@link SlideshowController.SlideShowCondition} for PlayOn slide show to start. */
public class PlayOnSlideShowCondition implements SlideshowController.SlideShowCondition {
    private PlayOnController mPlayOnController;

    /**
     * Consturctor of {@link PlayOnSlideShowCondition}.
     * @param playOnController the {@link PlayOnController} object.
     */
    public PlayOnSlideShowCondition(PlayOnController playOnController) {
        mPlayOnController = playOnController;
    }

    @Override
    public boolean isValid() {
        // The slideshow condition applies only while a Play On device is connected.
        return mPlayOnController.isConnectedToDevice();
    }

    @Override
    public boolean isFulfilled() {
        // The slideshow may proceed once the controller is no longer loading.
        return !mPlayOnController.isLoading();
    }
}
