package com.sonyericsson.album.view;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

/**
 * Class that tracks life cycle state of an {@link android.app.Activity}.
 */
public class LifeCycle {
    /**
     * NOT_SET holds until the first setter call, so all three is*() checks return false before
     * that.
     */
    private static enum State {
        NOT_SET, PAUSED, RESUMED, DESTROYED
    }

    private State mState;

    /**
     * Creates an instance of {@link LifeCycle}.
     */
    public LifeCycle() {
        mState = State.NOT_SET;
    }

    /**
     * Sets the activity state as paused.
     *
     * @return true if the state has changed.
     */
    public boolean setPaused() {
        return setState(State.PAUSED);
    }

    /**
     * Sets the activity state as resumed.
     *
     * @return true if the state has changed.
     */
    public boolean setResumed() {
        return setState(State.RESUMED);
    }

    /**
     * Sets the activity state as destroyed.
     *
     * @return true if the state has changed.
     */
    public boolean setDestroyed() {
        return setState(State.DESTROYED);
    }

    /**
     * Returns whether the activity is destroyed.
     *
     * @return true if the activity state is destroyed.
     */
    public boolean isDestroyed() {
        return mState == State.DESTROYED;
    }

    /**
     * Returns whether the activity is resumed.
     *
     * @return true if the activity state is resumed.
     */
    public boolean isResumed() {
        return mState == State.RESUMED;
    }

    /**
     * Returns whether the activity is paused.
     *
     * @return true if the activity state is paused.
     */
    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    private boolean setState(State newState) {
        // changed is false when the same state is set again, such as two setPaused() calls in a
        // row. Any transition is accepted, including leaving DESTROYED.
        boolean changed = !newState.equals(mState);
        // The state is stored and logged on every call, even when it does not change.
        mState = newState;
        Logger.d(LogCat.MAIN_VIEW_LIFE_CYCLE, "Setting life cycle state: " + newState + ", changed? " + changed);
        return changed;
    }

}
