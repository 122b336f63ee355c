/*
 * Runs the slideshow with the stepping condition and view given at construction. It ends the
 * slideshow at the first execute call, whatever the action, by switching to BrowseState.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class SlideshowState  implements State<PresentationStateContext> {

    /**
     * Stepping condition handed to the slideshow when it starts. It is fixed for the life of this
     * state.
     */
    private final SteppingCondition mSlideshowCondition;
    private final View mView;

    public SlideshowState(final SteppingCondition condition, View view) {
        mSlideshowCondition = condition;
        mView = view;
    }

    @Override
    public void enter(final PresentationStateContext statemachine) {
        // This overload also takes the condition and the view, and it passes null where the other
        // states pass NO_ACTION.
        statemachine.start(PresentationType.SLIDESHOW, true, null, mSlideshowCondition, mView);
    }

    @Override
    public void execute(final PresentationStateContext statemachine) {
        statemachine.changeState(new BrowseState());
    }

    @Override
    public void exit(final PresentationStateContext statemachine) {
        statemachine.stop(PresentationType.SLIDESHOW);
    }
}
