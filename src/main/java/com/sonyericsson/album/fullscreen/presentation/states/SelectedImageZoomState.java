/*
 * Zoomer for a selected image. It returns to SelectedImageBrowseState on a stop request or on
 * either back action, and exit always stops the zoomer.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class SelectedImageZoomState   implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.SELECTED_IMAGE_ZOOMER, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        switch (action) {
            // MODE_SNAPSHOT_STOP_REQ is not listed, so it leaves this zoomer running, in contrast
            // to MultiImageZoomState, which leaves on it.
            case MODE_STOP_REQ:
                // FALLTHROUGH
            case KEY_BACK:
                // FALLTHROUGH
            case BACK:
                statemachine.changeState(new SelectedImageBrowseState());
                break;
        }

    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.SELECTED_IMAGE_ZOOMER);
    }
}
