package com.sonyericsson.album.fullscreen.presentation;

import android.support.annotation.NonNull;

import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.scenic.Camera;

/**
 * This class handles the zoom on multiImages
 */
public class MultiImageZoomMode extends ImageZoomMode {

    /**
     * Construct an MultiImageZoomMode instance.
     *
     * @param camera the Camera
     * @param listener the ZoomModeListener to notify listener
     * @param depth the depth value
     * @param displayInfo the display information
     */
    public MultiImageZoomMode(Camera camera, ZoomModeListener listener, float depth, DisplayInfo displayInfo) {
        // Behaves as ImageZoomMode except for the true passed here and the type it reports.
        super(camera, listener, depth, displayInfo, true);
    }

    @Override
    @NonNull
    public PresentationType getType() {
        return PresentationType.MULTI_IMAGE_ZOOMER;
    }
}
