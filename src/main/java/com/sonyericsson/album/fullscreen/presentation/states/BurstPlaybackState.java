/*
 * State that runs burst playback while it is active. Entering starts the presentation with the
 * stored condition and view. Several keys and touch gestures switch back to browsing, and leaving
 * the state stops the presentation.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

/**
 * A {@link State} for burst playback.
 */
public class BurstPlaybackState implements State<PresentationStateContext> {

    private final View mView;
    /**
     * Passed unchanged to the presentation, which uses it to decide when the next image may be
     * shown.
     */
    private final SteppingCondition mCondition;

    /**
     * Constructor.
     * @param burstCondition The condition for when to show new images.
     * @param view The view to add the presentation on.
     */
    public BurstPlaybackState(SteppingCondition burstCondition, View view) {
        mView = view;
        mCondition = burstCondition;
    }

    @Override
    public void enter(PresentationStateContext context) {
        context.start(PresentationType.BURST_PLAYBACK, true, null, mCondition, mView);
    }

    @Override
    public void execute(PresentationStateContext context) {
        switch (context.getAction()) {
            case KEY_ENTER:
            case KEY_MENU:
            case KEY_BACK:
            case TOUCH_LONGPRESS:
            case TOUCH_SINGLETAP_CONFIRMED:
            case TOUCH_DOUBLE_TAP:
                // All the listed inputs end playback the same way; any other action is ignored and
                // playback keeps running.
                context.changeState(new BrowseState());
                break;
            default:
                break;
        }
    }

    @Override
    public void exit(PresentationStateContext context) {
        context.stop(PresentationType.BURST_PLAYBACK);
    }
}
