/*
 * Browses the selected images. The finish signal returns to MultiImageBrowseState, and a pinch
 * start or double tap opens SelectedImageZoomState. Exit stops the selected-image browser.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class SelectedImageBrowseState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.SELECTED_IMAGE_BROWSER, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        switch (action) {
            case FINISH_SELECTED_IMAGE_BROWSER_MODE:
                statemachine.changeState(new MultiImageBrowseState());
                break;
            // Unlike BrowseState, no progress limit is checked, so every pinch start zooms
            // whatever the current progress.
            case TOUCH_SCALE_BEGIN:
                // FALLTHROUGH
            case TOUCH_DOUBLE_TAP:
                statemachine.changeState(new SelectedImageZoomState());
                break;
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.SELECTED_IMAGE_BROWSER);
    }
}
