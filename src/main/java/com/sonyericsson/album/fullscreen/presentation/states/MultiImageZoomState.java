/*
 * Zoomer over the multi-image view. It starts the multi-image zoomer and goes back to
 * MultiImageBrowseState on either back action or either stop request.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class MultiImageZoomState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.MULTI_IMAGE_ZOOMER, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        // A snapshot stop request is handled like a plain stop here. Unlike SingleImageZoomState,
        // no snapshot look is kept, and exit always stops the zoomer.
        switch (action) {
            case KEY_BACK:
                // FALLTHROUGH
            case BACK:
                // FALLTHROUGH
            case MODE_STOP_REQ:
                // FALLTHROUGH
            case MODE_SNAPSHOT_STOP_REQ:
                statemachine.changeState(new MultiImageBrowseState());
                break;
        }

    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.MULTI_IMAGE_ZOOMER);
    }
}
