/*
 * Plays the multi-image transition until FINISH_MULTI_IMAGE_TRANSITION_MODE arrives, then moves on
 * to MultiImageBrowseState, which in turn leads to BrowseState. Exit stops the transition.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class MultiImageTransitionState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.MULTI_IMAGE_TRANSITION, true, StateAction.NO_ACTION);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        // Actions other than the finish signal leave the transition running. A null action would
        // make this switch throw NullPointerException.
        switch (action) {
            case FINISH_MULTI_IMAGE_TRANSITION_MODE:
                statemachine.changeState(new MultiImageBrowseState());
                break;
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.MULTI_IMAGE_TRANSITION);
    }
}
