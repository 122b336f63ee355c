/*
 * Zoomer for a single image, reached from BrowseState. A stop request returns to browsing. A
 * snapshot stop request keeps a snapshot look and browses through BrowseWhileZoomedState, which
 * comes back here if its transition is aborted.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class SingleImageZoomState implements State<PresentationStateContext> {

    @Override
    public void enter(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        // Coming back after an aborted transition reuses the snapshot look instead of starting the
        // zoomer again.
        if (action.equals(StateAction.IMAGE_TRANSITION_ABORTED)) {
            statemachine.useSnapshotLook(PresentationType.IMAGE_ZOOMER, action);
        } else {
            statemachine.start(PresentationType.IMAGE_ZOOMER, true, StateAction.NO_ACTION);
        }
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        if (action.equals(StateAction.MODE_STOP_REQ)) {
            statemachine.changeState(new BrowseState());
        } else if (action.equals(StateAction.MODE_SNAPSHOT_STOP_REQ)) {
            statemachine.changeState(new BrowseWhileZoomedState());
        }
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        StateAction action = statemachine.getAction();
        // Only a snapshot stop keeps the look for browsing while zoomed. Every other exit stops
        // the zoomer.
        if (action.equals(StateAction.MODE_SNAPSHOT_STOP_REQ)) {
            statemachine.snapshotLook();
        } else {
            statemachine.stop(PresentationType.IMAGE_ZOOMER);
        }
    }

}
