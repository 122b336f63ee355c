/*
 * Runs the multi-image browser until FINISH_MULTI_IMAGE_BROWSER_MODE, which hands over to the
 * single-image BrowseState. Other actions are ignored, and exit stops the multi-image browser.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class MultiImageBrowseState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.MULTI_IMAGE_BROWSER, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        // Only this one action leaves the state. No case in this switch enters
        // MultiImageZoomState, although that state returns here.
        switch (action) {
            case FINISH_MULTI_IMAGE_BROWSER_MODE:
                statemachine.changeState(new BrowseState());
                break;
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.MULTI_IMAGE_BROWSER);
    }
}
