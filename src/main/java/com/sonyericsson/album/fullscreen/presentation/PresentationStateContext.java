package com.sonyericsson.album.fullscreen.presentation;

import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.presentation.states.State;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;

/**
 * The implementer of this interface should provide the context-interface functionality for the State pattern,
 * which is used in the PresentationManger.
 * <p>
 * Its main purpose is to give the states access to the methods which are required for changing the state of
 * the PresentationManager in specific situations. These are called by the states to make the state transition
 * happen.
 * <p>
 * In practise the state transitions are one of these three:
 * <ul>
 *     <li>changing the presentation to another</li>
 *     <li>starting the presentation for the first time</li>
 *     <li>returning back to the previous presentation mode</li>
 * </ul>
 */
public interface PresentationStateContext {

    /**
     * Starts a certain presentation without a stopping condition.
     *
     * @param type The presentation type to use.
     * @param isReversed True if the swipe animation should go from left to right. False if from right to left.
     * @param action The action that the StateConsumer will do.
     */
    void start(PresentationType type, boolean isReversed, StateAction action);

    /**
     * Starts a certain presentation with a stopping condition.
     *
     * @param type The presentation mode to use.
     * @param isReversed True if the swipe animation should go from left to right. False if from right to left.
     * @param action The action that the StateConsumer will do.
     * @param stoppingCondition The condition used to stop the presentation.
     * @param scenicView Glf View.
     */
    void start(PresentationType type, boolean isReversed, StateAction action, SteppingCondition stoppingCondition,
            View scenicView);

    /**
     * Terminates the presentation.
     *
     * @param type The presentation type to stop.
     */
    void stop(PresentationType type);

    /** Change the state that the PresentationManagers State-pattern is using. */
    void changeState(State<PresentationStateContext> newState);

    /** Use a remembered snapshot 'look' to create a new presentation mode. */
    void useSnapshotLook(PresentationType type, StateAction action);

    /** Save current presentation 'look' as a snapshot. */
    void snapshotLook();

    /** Get the presentation mode used by the manager.*/
    FullscreenPresentationMode getPresentationMode();

    /**
     * Returns the manager to the state it was in before the last change; this is the third kind of
     * transition listed above.
     */
    void revertToPreviousState();

    /**
     * StateAction that went with the previous state, used when reverting to it.
     */
    StateAction getPreviousAction();

    /**
     * StateAction that goes with the state currently in use.
     */
    StateAction getAction();

}
