/*
 * Starts the image browser with false as the second argument, then at once hands over to a plain
 * BrowseState. The exit inherited from BrowseState stops the browser between those two steps.
 */
package com.sonyericsson.album.fullscreen.presentation.states;

import com.sonyericsson.album.fullscreen.presentation.PresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.PresentationType;

public class BrowseWithIntroFadingState extends BrowseState {
    @Override
    public void enter(final PresentationStateContext statemachine) {
        statemachine.start(PresentationType.IMAGE_BROWSER, false, StateAction.NO_ACTION);
        statemachine.changeState(new BrowseState());
    }
}
