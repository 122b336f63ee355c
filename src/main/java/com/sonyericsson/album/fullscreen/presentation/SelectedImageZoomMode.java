package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.scenic.Camera;

/**
 * Presentation mode for zoom when browsing selected images.
 */
public class SelectedImageZoomMode extends ImageZoomMode {

    /**
     * Creates an instance of SelectedImageZoomMode.
     *
     * @param camera The scene camera.
     * @param listener ZoomModeListener
     * @param depth The camera display depth.
     * @param displayInfo {@link DisplayInfo} the DisplayInfo instance
     */
    public SelectedImageZoomMode(Camera camera, ZoomModeListener listener, float depth,
            DisplayInfo displayInfo) {
        // Passes false where SingleImageZoomMode passes true. Together with the override below,
        // zooming here cannot be left.
        super(camera, listener, depth, displayInfo, false);
    }

    @Override
    public void exitZoomModeIfNeeded(float startX, float startY, float distanceX, float distanceY) {
        // Overridden so that it is not possible to exit from zoom mode.
    }

    /**
     * Reports SELECTED_IMAGE_ZOOMER, not the plain IMAGE_ZOOMER.
     */
    @Override
    public PresentationType getType() {
        return PresentationType.SELECTED_IMAGE_ZOOMER;
    }

}
