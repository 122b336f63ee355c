/*
 * Browsing that starts from a zoomed single image. It starts the image browser with the action
 * that preceded the switch. It returns to SingleImageZoomState if the image transition is aborted
 * and settles in BrowseState when the transition is performed.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class BrowseWhileZoomedState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getPreviousAction();
        statemachine.start(PresentationType.IMAGE_BROWSER, false, action);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        if (action == StateAction.IMAGE_TRANSITION_ABORTED) {
            statemachine.changeState(new SingleImageZoomState());
        } else if (action == StateAction.IMAGE_TRANSITION_PERFORMED) {
            statemachine.changeState(new BrowseState());
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        // After a performed transition the browser is left running, because BrowseState is entered
        // next and starts it itself. Any other exit stops it.
        if (statemachine.getAction() != StateAction.IMAGE_TRANSITION_PERFORMED) {
            statemachine.stop(PresentationType.IMAGE_BROWSER);
        }
    }
}
