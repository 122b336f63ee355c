/*
 * Keeps one active presentation mode for the fullscreen state machine and lets at most one mode
 * run at a time, using a PresentationStub as the idle placeholder. States drive it through start,
 * stop, snapshotLook and useSnapshotLook, and each switch requires the current mode to be the
 * requested type or NONE. notifyAction records the newest and previous actions before asking the
 * state machine to update, so states can read both. Modes must be registered with
 * addPresentationMode before initialize enters the first state, because looking up an unregistered
 * type throws.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.State;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.fullscreen.presentation.states.Statemachine;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Context of the full screen presentation state machine.
 */
public class FullscreenPresentationStateContext implements PresentationStateContext {

    /**
     * Listener for the state entered callback.
     */
    public interface StateChangeListener {
        /**
         * Callback called when entering a new state.
         *
         * @param state The new state entered.
         */
        void onStateChanged(State state);
    }

    /**
     * Relays every state machine transition to the listener passed to the constructor, reading
     * that field only when a transition happens.
     */
    private final Statemachine.StatemachineListener mStatemachineListener = new Statemachine.StatemachineListener() {
        @Override
        public void onStateChanged(State state) {
            mStateChangeListener.onStateChanged(state);
        }
    };

    private final StateChangeListener mStateChangeListener;
    /**
     * Media types the slideshow started in start skips over.
     */
    private static final Set<MediaType> sExcludedMediaTypesInSlideshow
            = EnumSet.of(MediaType.UNKNOWN, MediaType.VIDEO);

    private final List<FullscreenPresentationMode> mModes = new ArrayList<FullscreenPresentationMode>();
    /**
     * Idle placeholder, so mActive is never null and getType can be called on it without a check.
     */
    private final FullscreenPresentationMode mNothing = new PresentationStub();
    private FullscreenPresentationMode mActive = mNothing;
    private SlidingWindow mSlidingWindow;
    private StateAction mAction = StateAction.NO_ACTION;
    private StateAction mPreviousAction = StateAction.NO_ACTION;

    /**
     * Built in a field initializer with this, so the state machine holds this context before the
     * constructor body has set the sliding window and listener.
     */
    private final Statemachine<PresentationStateContext> mStateMachine = new Statemachine<PresentationStateContext>(
            this, mStatemachineListener);

    /**
     * Create a new {@link FullscreenPresentationStateContext}.
     *
     * @param slidingWindow The sliding window.
     * @param listener The listener.
     */
    public FullscreenPresentationStateContext(SlidingWindow slidingWindow, StateChangeListener listener) {
        mSlidingWindow = slidingWindow;
        mStateChangeListener = listener;
    }

    /**
     * Sets the sliding window.
     * @param slidingWindow The sliding window.
     */
    public void setSlidingWindow(SlidingWindow slidingWindow) {
        mSlidingWindow = slidingWindow;
    }

    @Override
    public StateAction getAction() {
        return mAction;
    }

    @Override
    public StateAction getPreviousAction() {
        return mPreviousAction;
    }

    @Override
    public void changeState(State<PresentationStateContext> state) {
        mStateMachine.changeState(state);
    }

    @Override
    public void revertToPreviousState() {
        mStateMachine.revertToPreviousState();
    }

    @Override
    public void stop(PresentationType type) {
        // Only the type that is currently active may be stopped; a mismatch throws and leaves the
        // active mode running.
        if (!mActive.getType().equals(type)) {
            throw new IllegalStateException("Active presentation mode should be " + type
                    + " , not " + mActive.getType());
        }
        mActive.stop();
        mActive = mNothing;
    }

    @Override
    public void start(PresentationType type, boolean keepPosition, StateAction action) {
        start(type, keepPosition, action, null, null);
    }

    @Override
    public void start(PresentationType type, boolean keepPosition, StateAction action, SteppingCondition condition, View view) {
        // Starting the type that is already active does nothing, so repeated starts are harmless.
        // For example, with IMAGE_BROWSER active, start(IMAGE_ZOOMER) throws, while with the stub
        // active it switches.
        if (!mActive.getType().equals(type)) {
            if (!mActive.getType().equals(PresentationType.NONE)) {
                throw new RuntimeException("Trying to enter " + type + " but " + mActive.getType()
                        + " is active");
            }
            mActive = getPresentation(type);
            // Clears the low-quality-only loading flag on every switch to a new mode.
            mSlidingWindow.setLoadLowQualityPreviewOnly(false);

            switch (type) {
                case IMAGE_BROWSER:
                case IMAGE_ZOOMER:
                case MULTI_IMAGE_BROWSER:
                case MULTI_IMAGE_ZOOMER:
                case MULTI_IMAGE_TRANSITION:
                case SELECTED_IMAGE_BROWSER:
                case SELECTED_IMAGE_ZOOMER:
                case MANUAL_BURST_IMAGE_BROWSER:
                case MANUAL_BURST_IMAGE_ZOOMER:
                case MANUAL_BURST_TRANSITION:
                    mActive.start(mSlidingWindow, keepPosition, action);
                    break;
                // The slideshow always keeps the position and ignores the caller's keepPosition
                // and action, then runs backwards with wrapping from the current item, skipping
                // unknown and video items. Through the three-argument start, condition and view
                // are null here.
                case SLIDESHOW:
                    SelfRunningMode selfRunning = (SelfRunningMode) mActive;
                    mActive.start(mSlidingWindow, true, StateAction.NO_ACTION);
                    SelfRunningConfig selfRunningConfig = new SelfRunningConfig.Builder()
                            .setDirectionBackwards()
                            .setIsWrap(true)
                            .setExcludedMediaTypes(sExcludedMediaTypesInSlideshow)
                            .build();
                    selfRunning.startSelfRunning(mSlidingWindow.getCurrent(), condition, view, selfRunningConfig);
                    break;
                // Any other type becomes active without its start being called.
                default:
                    break;
            }
        }
    }

    @Override
    public void snapshotLook() {
        // After taking the snapshot the context goes idle, so useSnapshotLook can later resume
        // from it.
        if (!mActive.isSnapshotSupported()) {
            throw new IllegalStateException("Pause is not supported by " + mActive.getType());
        }
        mActive.takeSnapshotAndStop();
        mActive = mNothing;
    }

    @Override
    public void useSnapshotLook(PresentationType type, StateAction action) {
        // Resuming requires the idle state and a mode that supports snapshots; if either check
        // fails, mActive stays unchanged.
        if (!mActive.getType().equals(PresentationType.NONE)) {
            throw new RuntimeException("Trying to resume " + type + " but " + mActive.getType()
                    + " is active");
        }
        FullscreenPresentationMode mode = getPresentation(type);
        if (!mode.isSnapshotSupported()) {
            throw new RuntimeException("Resume is not supported by " + type);
        }
        mActive = mode;
        mActive.startUsingSnapshot(mSlidingWindow);
    }

    @Override
    public FullscreenPresentationMode getPresentationMode() {
        return mActive;
    }

    /**
     * Needs to be called when all presentation modes has been added, to be initiated.
     *
     * @param state The initial state.
     */
    public void initialize(State<PresentationStateContext> state) {
        // Resets to idle before entering the initial state, so that state's enter can start a mode
        // through this context.
        mActive = mNothing;
        mStateMachine.setCurrentState(state);
        mStateMachine.getCurrentState().enter(this);
    }

    /**
     * Adds a presentation mode that this context can switch between.
     *
     * @param mode The presentation mode.
     * @return This object, so that calls can be chained.
     */
    public FullscreenPresentationStateContext addPresentationMode(FullscreenPresentationMode... mode) {
        // Duplicates, judged by contains, are skipped and registration order is kept, which
        // decides which mode getPresentation finds first.
        for (int i = 0; i < mode.length; i++) {
            if (!mModes.contains(mode[i])) {
                mModes.add(mode[i]);
            }
        }
        return this;
    }

    /**
     * Notifies the current state machine. That may lead to state transitions.
     *
     * @param action The action.
     */
    public void notifyAction(StateAction action) {
        // The old action is shifted into mPreviousAction before the update, so states comparing
        // the two see this call's pair.
        mPreviousAction = mAction;
        mAction = action;
        mStateMachine.update();
    }

    /**
     * Gets the active presentation mode.
     *
     * @return The active presentation mode.
     */
    public FullscreenPresentationMode getActive() {
        return mActive;
    }

    /**
     * Stops any active presentation mode.
     */
    public void pause() {
        // Unlike stop, no type check is made, so calling this while idle just calls stop on the
        // stub.
        mActive.stop();
        mActive = mNothing;
    }

    /**
     * Linear search in registration order; the first mode whose type matches wins, and an
     * unregistered type throws.
     */
    private FullscreenPresentationMode getPresentation(PresentationType type) {
        for (int i = 0, len = mModes.size(); i < len; i++) {
            FullscreenPresentationMode mode = mModes.get(i);
            if (mode.getType().equals(type)) {
                return mode;
            }
        }
        throw new RuntimeException("PresentationType " + type + " not supported");
    }

    /**
     * Called when surface dimension is updated.
     */
    public void onUpdateSurfaceDimension() {
        // Notifies every registered mode, not only the active one, so inactive modes also see the
        // new surface size.
        for (FullscreenPresentationMode mode : mModes) {
            mode.onUpdateSurfaceDimension();
        }
    }

    /**
     * Called when the layout of the presentation is updated.
     *
     * @param layoutSettings The new layout settings.
     */
    public void onLayoutChanged(LayoutSettings layoutSettings) {
        // Passes the new settings to all registered modes so any mode started later already has
        // the current layout.
        for (FullscreenPresentationMode mode : mModes) {
            mode.onLayoutChanged(layoutSettings);
        }
    }
}
