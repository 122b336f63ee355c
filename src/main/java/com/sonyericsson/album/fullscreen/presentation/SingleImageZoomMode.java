package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.scenic.Camera;

/*******************************************************************************
 * Presentation mode that view single image.
 ******************************************************************************/
public class SingleImageZoomMode extends ImageZoomMode {

    /**
     * Creates an instance of SingleImageZoomMode.
     *
     * @param camera The scene camera.
     * @param listener ZoomModeListener
     * @param depth The camera display depth.
     * @param displayInfo {@link DisplayInfo} the DisplayInfo instance
     */
    public SingleImageZoomMode(Camera camera, ZoomModeListener listener, float depth,
            DisplayInfo displayInfo) {
        // Passes true, unlike SelectedImageZoomMode, and keeps the inherited exitZoomModeIfNeeded,
        // so exiting zoom stays possible.
        super(camera, listener, depth, displayInfo, true);
    }

    @Override
    public PresentationType getType() {
        return PresentationType.IMAGE_ZOOMER;
    }

}
