package com.sonyericsson.album.fullscreen.presentation;

import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;

/**
 * Self running presentation mode.
 */
public interface SelfRunningMode extends FullscreenPresentationMode {

    /**
     * Start the self running mode.
     *
     * @param startImage the image to start from.
     * @param steppingCondition condition for stepping to the next image.
     * @param mediaView the view used by the presentation mode.
     * @param config the configuration for the presentation mode.
     */
    void startSelfRunning(ImageNode startImage, SteppingCondition steppingCondition,
            View mediaView, SelfRunningConfig config);

    /**
     * Listener.
     */
    interface SelfRunningListener {

        /**
         * Called when the new focus is changed.
         *
         * @param nowSelectedItem ImageNode which now has focus.
         */
        void onFocusedItemChanged(ImageNode nowSelectedItem);

        /**
         * This is called when the self running mode requests to be stopped.
         */
        void onStopRequest();
    }
}
