package com.sonyericsson.scenic.ui.util;

import com.sonyericsson.scenic.controller.AnimationPathBase;

/**
 * Time to position class with e^-kt damping.
 */
public class FrictionTimePos implements AnimationPathBase.TimePosFunc {
    private static final double MIN_VELOCITY = 0.05;
    private double mDuration;
    private double mLen1;
    private boolean mDirty = false;
    private double initialVelocity;
    private double sign;
    private double decayRate;
    private double amplitude;
    private double offset;
    private boolean inverted = false;
    private double cutoffVelocity = MIN_VELOCITY;

    /**
     * Create a FrictionTimePos from a distance and a time.
     *
     * @param distance The distance the animation will travel.
     * @param time The time used to derive the friction.
     * @return An initialized FrictionTimePos.
     */
    public static FrictionTimePos fromDistance(final double distance, final double time) {
        final FrictionTimePos time2pos = new FrictionTimePos();
        time2pos.calcFromDistance(distance, time);
        return time2pos;
    }

    /**
     * Default constructor.
     */
    public FrictionTimePos() {
    }

    /**
     * Create a FrictionTimePos from a velocity and a deceleration. You will get a time
     * position function which starts at 0 as t=0 and exponentially decays towards endPos
     * as t increases.
     *
     * @param velocity The initial velocity.
     * @param friction The deceleration.
     */
    public FrictionTimePos(final double velocity, final double friction) {
        calcFromFriction(velocity, friction);
    }

    /**
     * Inverts the curve for reverse animation.
     *
     * @param inverted If the function should be rendered inverted.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Calculate the time position function from a distance and a time.
     *
     * @param amount The total distance to travel.
     * @param endTime The time used to derive the friction.
     */
    public void calcFromDistance(double amount, double endTime) {
        sign = 1.0;
        if (amount < 0) {
            sign = -1.0;
        }
        initialVelocity = Math.abs(amount);
        // Example: amount 10 and endTime 2 give decayRate 5, amplitude -2 and offset 2. An amount
        // of 0 gives a decay rate of 0 and a NaN amplitude.
        decayRate = initialVelocity / Math.abs(endTime);
        amplitude = -initialVelocity / decayRate;
        offset = 0.0 - amplitude;
        mDirty = true;
    }

    /**
     * Calculate the time position function for a specific initial velocity and
     * friction. The animation will exponentially decay towards its end position.
     *
     * @param velocity The initial velocity.
     * @param friction The friction.
     */
    public void calcFromFriction(double velocity, double friction) {
        sign = 1.0;
        if (velocity < 0) {
            sign = -1.0;
        }
        initialVelocity = Math.abs(velocity);
        decayRate = friction;
        // amplitude is -v/k, so eval() runs from 0 towards sign * v/k. For example, velocity 2 and
        // friction 4 end at 0.5. A friction of 0 makes amplitude infinite.
        amplitude = -initialVelocity / decayRate;
        offset = 0.0 - amplitude;
        mDirty = true;
    }

    /**
     * Get the friction value (initial velocity / distance).
     * @param endPos The desired end position.
     * @return The friction value.
     */
    public double getFrictionByEndPos(double endPos) {
        // The end position of the curve is v/k, so k = v / |endPos|.
        return initialVelocity / Math.abs(endPos);
    }

    /**
     * Set the minimum velocity that terminates the animation. The duration of the animation
     * is the time at which the velocity has decayed to the cutoff velocity.
     *
     * @param cutoffVelocity The minimum velocity.
     */
    public void setCutoffVelocity(double cutoffVelocity) {
        this.cutoffVelocity = cutoffVelocity;
        mDirty = true;
    }

    /**
     * Set the friction value (initial velocity / distance) so that the animation
     * ends at the specified end position.
     *
     * @param distance The desired end position.
     */
    public void setFrictionByEndPos(double distance) {
        // Keeps the initial velocity and sign. For example, velocity 2 and distance 0.5 give
        // decayRate 4 and offset 0.5.
        decayRate = initialVelocity / Math.abs(distance);
        amplitude = -initialVelocity / decayRate;
        offset = -amplitude;
        mDirty = true;
    }

    /**
     * Evaluate this time position function.
     *
     * @param time The time to evaluate the function with.
     * @return The position at the time specified.
     */
    public double eval(double time) {
        // Equals sign * (v/k) * (1 - e^-kt): 0 at t = 0, approaching sign * v/k.
        return sign * (offset + amplitude * Math.exp(-decayRate * time));
    }

    /**
     * Calculates the time at which the velocity reaches a specific value. The function
     * must have been initialized, e.g. by calcFromFriction().
     *
     * @param targetVelocity The velocity to evaluate at.
     * @return The time at which the velocity is as large as the parameter.
     */
    public double calcTimeByVelocity(double targetVelocity) {
        // Solves v * e^-kt = targetVelocity for t. Example: v 2, k 4 and target 0.05 give
        // ln(0.025) / -4, about 0.92. A target at or above v gives t <= 0, and a target of 0 or
        // less gives infinity or NaN.
        return Math.log(targetVelocity / (-decayRate * amplitude)) / (-decayRate);
    }

    /**
     * Evaluates the velocity at a specific time. The function must have been
     * initialized, e.g. by calcFromFriction().
     *
     * @param time The time to evaluate at.
     * @return The velocity at the time specified.
     */
    public double calcVelocityByTime(double time) {
        // Speed only; the direction sign is not applied.
        return (-decayRate * amplitude) * Math.exp(-decayRate * time);
    }

    /**
     * Calculate the velocity at a specific position.
     *
     * @param position Where on the curve to evaluate.
     * @return The velocity at the position specified.
     */
    public double calcVelocityByPos(double position) {
        // position is in unsigned units, because sign is applied only in eval().
        return decayRate * (offset - position);
    }

    /**
     * Calculate the time at which the friction curve reaches a certain position.
     *
     * @param position The position to calculate the time for.
     * @return The time at which the curve reaches position.
     */
    public double calcTimeByPos(double position) {
        return calcTimeByVelocity(calcVelocityByPos(position));
    }

    /**
     * Get the time used to reach position, in milliseconds.
     *
     * @param position The position to calculate the time for.
     * @return The time, in milliseconds, at which the curve reaches position.
     */
    public double calcTimeMsByPos(double position) {
        return calcTimeByPos(position) * 1000.0;
    }

    /**
     * Get the expected duration of this animation, in milliseconds.
     *
     * @return The expected friction duration, in milliseconds.
     */
    public double calcExpDurationMs() {
        return 1000.0 * calcTimeByVelocity(cutoffVelocity);
    }

    /**
     * Calculate the true end position when the cutoff velocity has been set.
     *
     * @return The true end position of this animation.
     */
    public double calcEndPos() {
        return eval(calcTimeByVelocity(cutoffVelocity));
    }

    /** {@inheritDoc} */
    @Override
    public float getPos(float time) {
        double t = time;
        // The cache is rebuilt only after a calc or set method marks the curve dirty.
        // setInverted() does not touch the cached values.
        if (mDirty) {
            mDuration = calcTimeByVelocity(cutoffVelocity);
            // Scales the curve so that getPos(1) is 1. The sign cancels here, so a negative
            // direction still runs from 0 to 1. If the cutoff equals the initial velocity,
            // mDuration is 0 and this scale is infinite.
            mLen1 = 1.0 / eval(mDuration);
            mDirty = false;
        }

        if (inverted) {
            t = 1.0f - time;
        }

        // time is a fraction from 0 to 1 of the duration. Inversion mirrors the curve on both
        // axes, so it still runs from 0 to 1.
        double y = eval(t * mDuration) * mLen1;
        return (float) (inverted ? 1.0 - y : y);
    }
}
