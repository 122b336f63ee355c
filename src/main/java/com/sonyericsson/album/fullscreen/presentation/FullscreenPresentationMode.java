package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;

/**
 * A mode that can display images and respond to gestures differently.
 */

public interface FullscreenPresentationMode extends InteractionListener,
        SlidingWindowController {

    /**
     * Starts the presentation with the current layout settings
     * @param slidingWindow The sliding window.
     * @param keepPosition True if should keep the position, false if should reset the position.
     * @param action The action used to trigger this presentation mode.
     */
    void start(SlidingWindow slidingWindow, boolean keepPosition, StateAction action);

    /**
     * Stops the presentation.
     */
    void stop();

    /**
     * The type of this presentation mode.
     * @return The presentation type.
     */
    PresentationType getType();

    /**
     * Take a snapshot of the view and then stop rendering
     */
    void takeSnapshotAndStop();

    /**
     * This presentation method should start using a previous snapshot
     * of the picture that was taken the last time
     *
     * @param slidingWindow The sliding window.
     */
    void startUsingSnapshot(SlidingWindow slidingWindow);

    /**
     * Returns true if it is possible to take a snapshot.
     *
     * @return True if it's possible to take a snapshot, false otherwise.
     */
    boolean isSnapshotSupported();

    /**
     * Called when the dimension of the surface is updated.
     */
    void onUpdateSurfaceDimension();

    /**
     * Checks if this presentation mode supports reporting progress.
     * @return True if progress is reported, false otherwise.
     */
    boolean isProgressSupported();

    /**
     * Returns the current self-running progress as a value between 0 to 1.
     *
     * @return The progress associated with the self-running mode.
     */
    float getProgress();

    /**
     * Called when this presentation mode will be used and the layout changed recently.
     * The given layout settings will reflect the current 2D layout and settings.
     *
     * @param layoutSettings The new layout settings.
     */
    void onLayoutChanged(LayoutSettings layoutSettings);
}
