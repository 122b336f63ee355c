/*
 * Browsing state for manual burst images. It mirrors BrowseState but runs the manual burst
 * browser. A double tap, or a pinch that begins while progress is below the limit, zooms into
 * ManualBurstImageZoomState.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.FullscreenPresentationMode;
import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class ManualBurstBrowseState implements State<PresentationStateContext> {

    /**
     * Same 0.05 threshold as BrowseState. A progress of 0.01 at pinch start zooms, while 0.5 does
     * not.
     */
    private static final float BROWSE_ZOOM_LIMIT = 0.05f;

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.MANUAL_BURST_IMAGE_BROWSER, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        if (action == StateAction.TOUCH_SCALE_BEGIN) {
            FullscreenPresentationMode presentationMode = statemachine.getPresentationMode();
            // Without progress support the pinch is ignored and only a double tap zooms.
            if (presentationMode.isProgressSupported()) {
                float progress = presentationMode.getProgress();
                if (progress < BROWSE_ZOOM_LIMIT) {
                    statemachine.changeState(new ManualBurstImageZoomState());
                }
            }
        } else if (action == StateAction.TOUCH_DOUBLE_TAP) {
            statemachine.changeState(new ManualBurstImageZoomState());
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.MANUAL_BURST_IMAGE_BROWSER);
    }
}
