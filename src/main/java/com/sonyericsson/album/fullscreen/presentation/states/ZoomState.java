/*
 * Presentation state that is active while the image zoomer is in use. On entry an aborted image
 * transition reuses the snapshot look; any other action starts the zoomer. A stop request returns
 * to BrowseState, a snapshot stop request moves to BrowseWhileZoomedState, and other actions leave
 * the state unchanged. On exit a snapshot stop keeps a snapshot look instead of stopping the
 * zoomer.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

/**
 * Class for zoom looks.
 */
public class ZoomState implements State<PresentationStateContext> {
    @Override
    public void enter(final PresentationStateContext context) {
        StateAction action = context.getAction();
        if (action.equals(StateAction.IMAGE_TRANSITION_ABORTED)) {
            context.useSnapshotLook(PresentationType.IMAGE_ZOOMER, action);
        } else {
            // Starts the zoomer with NO_ACTION rather than passing on the action that caused
            // entry.
            context.start(PresentationType.IMAGE_ZOOMER, true, StateAction.NO_ACTION);
        }
    }

    @Override
    public void execute(final PresentationStateContext context) {
        final StateAction action = context.getAction();
        if (action.equals(StateAction.MODE_STOP_REQ)) {
            context.changeState(new BrowseState());
        } else if (action.equals(StateAction.MODE_SNAPSHOT_STOP_REQ)) {
            context.changeState(new BrowseWhileZoomedState());
        }
    }

    @Override
    public void exit(final PresentationStateContext context) {
        final StateAction action = context.getAction();
        // Reads the context's current action, so a snapshot stop takes a snapshot look instead of
        // stopping the zoomer.
        if (action.equals(StateAction.MODE_SNAPSHOT_STOP_REQ)) {
            context.snapshotLook();
        } else {
            context.stop(PresentationType.IMAGE_ZOOMER);
        }
    }
}
