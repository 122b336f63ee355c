package com.sonyericsson.album.ui.animation;

/**
 * Class that provides controllable animation. The animation has actions that are executed on key
 * events, like the first update and the last update. There is also options to pause and resume the
 * animation. This animation has no relations to AnimationPath and must be ticked from its owner.
 */
public abstract class ControllableAnimation {
    /**
     * Advanced by update() scaled by mSpeedFactor, moved directly by skip(), and snapped to
     * mDuration when the last update runs.
     */
    private final float mDuration;
    private float mSpeedFactor;
    private boolean mIsPaused;
    private boolean mIsFirstCalled;
    private boolean mIsLastCalled;
    private float mElapsed;

    /**
     * Constructor.
     *
     * @param duration the duration of the animation
     */
    public ControllableAnimation(float duration) {
        mDuration = duration;
        mSpeedFactor = 1.f;
    }

    /**
     * Update the animation with a delta time. Each subclass must provide a onUpdate method which
     * this method calls.
     *
     * @param deltaTime the delta time since the latest call
     */
    public void update(float deltaTime) {
        // While paused nothing runs, not even the first-update callback, and elapsed time does not
        // advance.
        if (!mIsPaused) {
            // onFirstUpdate runs before time is added, so it always precedes the first onUpdate.
            if (!mIsFirstCalled) {
                doFirstUpdate();
            }
            // Subclasses receive the scaled delta. A factor of 0 freezes progress, but the first
            // update still fires.
            deltaTime *= mSpeedFactor;
            mElapsed += deltaTime;
            // An update landing exactly on mDuration reports 1 here but does not finish; finishing
            // needs elapsed to pass mDuration.
            if (mElapsed <= mDuration) {
                float timeScalar = mElapsed / mDuration;
                onUpdate(mElapsed, mDuration, deltaTime, timeScalar);
            } else if (!mIsLastCalled) {
                // Overshoot is clamped so the final frame sees exactly the end. Duration 300,
                // elapsed 250, delta 100 gives onUpdate(300, 300, 100, 1).
                onUpdate(mDuration, mDuration, deltaTime, 1.0f);
                doUpdateLast();
            }
        }
    }

    /**
     * Pause the animation.
     */
    public void pause() {
        mIsPaused = true;
    }

    /**
     * Resume the animation.
     */
    public void resume() {
        mIsPaused = false;
    }

    /**
     * Check if the animation is paused.
     *
     * @return true if paused otherwise false.
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Restart animation.
     */
    public void restart() {
        // The pause state is kept; a paused animation stays paused after restart.
        mSpeedFactor = 1.f;
        mElapsed = 0;
        mIsFirstCalled = false;
        mIsLastCalled = false;
    }

    /**
     * Skip steps in the animation.
     * @param deltaTime the amount to skip (positive skip forward, negative skip backwards)
     */
    public void skip(float deltaTime) {
        // Not clamped, and no callback fires here; the next update() reacts to the new value.
        mElapsed += deltaTime;
    }

    /**
     * Skip the animation to the end. This triggers the onFirstUpdate and onLastUpdate methods.
     */
    public void skipToEnd() {
        if (!mIsFirstCalled) {
            doFirstUpdate();
        }
        if (!mIsLastCalled) {
            doUpdateLast();
        }
    }

    /**
     * Speeds up the animation with a factor.
     *
     * @param speedFactor the factor to speed up with, negative numbers won't be accepted
     */
    public void fastForward(float speedFactor) {
        // A negative factor is ignored and the previous factor stays.
        if (speedFactor >= 0.f) {
            mSpeedFactor = speedFactor;
        }
    }

    /**
     * Triggers a fastforward so the rest of the animation finishes in a given time.
     *
     * @param timeToFinish time until we should be finished
     */
    public void finishUp(float timeToFinish) {
        float timeLeftBeforeFadeCompletes = mDuration - mElapsed;
        // Only speeds up; if the rest already fits in timeToFinish, the factor is unchanged.
        if (timeLeftBeforeFadeCompletes > timeToFinish) {
            // Duration 1000, elapsed 300, timeToFinish 200 gives 700 / 200 = 3.5. A timeToFinish
            // of 0 gives an infinite factor, which is accepted, so the next update finishes.
            float speedFactor = timeLeftBeforeFadeCompletes / timeToFinish;
            fastForward(speedFactor);
        }
    }

    /**
     * Check if the animation has finished.
     *
     * @return true if finished otherwise false.
     */
    public boolean isFinished() {
        return mIsLastCalled;
    }

    /**
     * Trigger the first update method.
     */
    private void doFirstUpdate() {
        mIsFirstCalled = true;
        onFirstUpdate();
    }

    /**
     * Trigger the last update method.
     */
    private void doUpdateLast() {
        // The flag is set before the callback, so a reentrant update or skipToEnd cannot fire it
        // twice.
        mIsLastCalled = true;
        // Snapping to the end makes finishUp see no time left afterwards.
        mElapsed = mDuration;
        onLastUpdate();
    }

    /**
     * Called on first update.
     */
    protected abstract void onFirstUpdate();

    /**
     * Called on last update.
     */
    protected abstract void onLastUpdate();

    /**
     * Called between first update and last update.
     *
     * @param elapsed elapsed time
     * @param total total time before finish
     * @param deltaTime the delta time sine last call
     * @param timeScalar the scalar between 0-1, where 0 is first update and 1 is last update
     */
    protected abstract void onUpdate(float elapsed, float total, float deltaTime, float timeScalar);
}
