package com.sonyericsson.album.fullscreen.presentation.states;

/**
 * Simple Statemachine implementation.
 *
 * @param <T> The context or owner of the Statemachine.
 */
public class Statemachine<T> {

    private final T mOwner;

    private State<T> mCurrentState;

    private State<T> mPreviousState;

    private final StatemachineListener mStateChangeListener;

    /**
     * Constructor.
     *
     * @param owner              Reference to the object that aggregates the states.
     * @param stateChangeListener listener for changes to the state
     */
    public Statemachine(final T owner, final StatemachineListener stateChangeListener) {
        mOwner = owner;
        // Until setCurrentState is called, update does nothing, and changeState needs a current
        // state to exit.
        mCurrentState = null;
        mPreviousState = null;
        // Must be non-null; setCurrentState and changeState notify it without checking.
        mStateChangeListener = stateChangeListener;
    }

    /**
     * Sets the current state and notifies the listener. The {@link State#enter(Object)} method is not invoked.
     *
     * @param state The state that will become current.
     */
    public void setCurrentState(final State<T> state) {
        mCurrentState = state;
        mStateChangeListener.onStateChanged(state);
    }

    /**
     * Sets the initial previous state. Initially the previous state is null but this might not be suitable for every
     * statemachine.
     *
     * @param state The state that will become previous.
     */
    public void setPreviousState(final State<T> state) {
        mPreviousState = state;
    }

    /**
     * Executes the current state.
     */
    public void update() {
        if (mCurrentState != null) {
            mCurrentState.execute(mOwner);
        }
    }

    /**
     * Change current state to a new state. {@link State#exit(Object)} is invoked in the current state and
     * {@link State#enter(Object)} in the new state.
     *
     * @param newState The next state.
     */
    public void changeState(final State<T> newState) {
        // Previous is recorded before exit, and current is replaced before enter, so a state whose
        // enter calls changeState is the one exited next, as BrowseWithIntroFadingState relies on.
        mPreviousState = mCurrentState;
        mCurrentState.exit(mOwner);
        mCurrentState = newState;
        mCurrentState.enter(mOwner);
        // The listener is told only after enter returns, so a change made inside enter is reported
        // before this one.
        mStateChangeListener.onStateChanged(newState);
    }

    /**
     * Change state to the previous state. {@link State#exit(Object)} is invoked in the current state and
     * {@link State#enter(Object)} in the previous state.
     */
    public void revertToPreviousState() {
        // Requires a non-null previous state. Afterwards previous points at the state just left,
        // so two calls in a row swap back and forth.
        changeState(mPreviousState);
    }

    public State<T> getCurrentState() {
        return mCurrentState;
    }

    public State<T> getPreviousState() {
        return mPreviousState;
    }

    public interface StatemachineListener {
        void onStateChanged(State state);
    }
}
