/*
 * Runs the manual burst transition until FINISH_MANUAL_BURST_TRANSITION_MODE arrives, then moves
 * to ManualBurstBrowseState. Exit stops the transition mode.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class ManualBurstTransitionState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.MANUAL_BURST_TRANSITION, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        // Every other action is ignored and the transition keeps running. The action must not be
        // null, since a switch on a null enum throws NullPointerException.
        switch (action) {
            case FINISH_MANUAL_BURST_TRANSITION_MODE:
                statemachine.changeState(new ManualBurstBrowseState());
                break;
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.MANUAL_BURST_TRANSITION);
    }
}
