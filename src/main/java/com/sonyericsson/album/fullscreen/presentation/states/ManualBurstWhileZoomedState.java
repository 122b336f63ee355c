/*
 * Manual burst counterpart of BrowseWhileZoomedState. It starts the manual burst browser with the
 * action that preceded the switch. An aborted transition goes back to ManualBurstImageZoomState
 * and a performed one goes to ManualBurstBrowseState.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class ManualBurstWhileZoomedState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getPreviousAction();
        statemachine.start(PresentationType.MANUAL_BURST_IMAGE_BROWSER, false, action);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        if (action == StateAction.IMAGE_TRANSITION_ABORTED) {
            statemachine.changeState(new ManualBurstImageZoomState());
        } else if (action == StateAction.IMAGE_TRANSITION_PERFORMED) {
            statemachine.changeState(new ManualBurstBrowseState());
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        // On a performed transition the browser keeps running, since ManualBurstBrowseState is
        // entered next and starts it itself. Otherwise it is stopped.
        if (statemachine.getAction() != StateAction.IMAGE_TRANSITION_PERFORMED) {
            statemachine.stop(PresentationType.MANUAL_BURST_IMAGE_BROWSER);
        }
    }
}
