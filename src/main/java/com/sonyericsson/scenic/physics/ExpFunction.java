package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.controller.AnimationPathBase;

/**
 * A function used for curve fitting along the physical path using key frames. It is defined by
 * ke=A+B*e^(-m*t).
 *
 */
public class ExpFunction implements AnimationPathBase.TimePosFunc {
    /** Standard velocity to check when the motion has stopped. */
    static final double MIN_VELOCITY = 0.05;
    /**
     * Because A = -B, the position starts at 0 and rises towards A = v0 / m as t grows.
     */
    private double A;
    private double B;
    private double m;
    private double v0;
    /**
     * Default cutoff. Durations and the end position are measured to the time the speed drops to
     * this value.
     */
    private double cutoffVelocity = MIN_VELOCITY;
    /**
     * Only the sign of v0 is kept here. The curve itself is built from |v0|, so eval() is the only
     * method that returns a signed position.
     */
    private double sign;

    private ExpFunction() {
    }

    /**
     * Creates a new {@link ExpFunction} object (which is used for curve fitting along the physical
     * path), with an initial velocity v0 and friction m.
     *
     * @param v0 Initial velocity.
     * @param friction Friction coefficient.
     * @return A new ExpFunction object.
     */
    public static ExpFunction createExpFunction(double v0, double friction) {
        ExpFunction r = new ExpFunction();
        r.sign = 1;
        if (v0 < 0) {
            r.sign = -1;
        }
        r.v0 = Math.abs(v0);
        r.m = friction;
        // Example: v0 = 2 and friction = 0.5 give B = -4 and A = 4, so eval(t) = 4 - 4e^(-0.5t). A
        // friction of 0 makes B infinite.
        r.B = r.v0 / -r.m;
        r.A = 0 - r.B;

        return r;
    }

    /**
     * Creates a new {@link ExpFunction} object (which is used for curve fitting along the physical
     * path), with an initial velocity v0 and Distance x.
     *
     * @param v0 Initial velocity.
     * @param x Distance.
     * @return A new ExpFunction object.
     */
    public static ExpFunction createExpFunctionByDistance(double v0, double x) {
        ExpFunction r = new ExpFunction();
        r.sign = 1;
        if (v0 < 0) {
            r.sign = -1;
        }
        r.v0 = Math.abs(v0);
        // Chooses m so the curve tends to |x|. Example: v0 = 3 and x = -6 give m = 0.5 and A = 6.
        // The direction still follows v0, not x.
        r.m = r.v0 / Math.abs(x);
        r.B = r.v0 / -r.m;
        r.A = 0 - r.B;

        return r;
    }

    /**
     * Sets the cutoff velocity.
     *
     * @param v The cutoff velocity to set.
     */
    public void setCutoffVelocity(double v) {
        cutoffVelocity = v;
    }

    /**
     * Sets the friction based on initial velocity and the end x value.
     *
     * @param newX The end x value.
     */
    public void setFrictionByEndPos(double newX) {
        // Keeps v0 and the sign and only refits m, A and B, so the curve now tends to |newX|.
        m = v0 / Math.abs(newX);
        B = v0 / -m;
        A = -B;
    }

    /**
     * Calculates the position at time t according to ke=A+B*e^(-m*t).
     *
     * @param t The time point to calculate for.
     * @return The position at time t adjusted with the calculated sign.
     */
    public double eval(double t) {
        return sign * (A + B * Math.exp(-m * t));
    }

    /**
     * Calculates the time when the velocity is v.
     *
     * @param v what will the velocity be at this specific time
     * @return the time point when the velocity is v
     */
    public double calcTimeByVelocity(double v) {
        // Inverse of calcVelocityByTime, and v must lie in (0, v0]. Example: v0 = 2, m = 0.5 and v
        // = 0.05 give t = ln(0.025) / -0.5 ≈ 7.38. A v above v0 gives a negative time, and v ≤ 0
        // gives NaN.
        return Math.log(v / (-m * B)) / -m;
    }

    /**
     * Calculates the velocity at time t.
     *
     * @param t the time point to calculate the velocity for
     * @return the velocity value at time t
     */
    public double calcVelocityByTime(double t) {
        return -m * B * Math.exp(-m * t);
    }

    /**
     * Calculates the velocity at position x.
     *
     * @param x the position to  calculate the velocity for
     * @return the velocity value at this position
     */
    public double calcVelocityByPos(double x) {
        // Works on the unsigned position. x = 0 gives m * A = v0, and x = A gives 0.
        return  m * (A - x);
    }

    /**
     * Calculates the time when the position is x.
     *
     * @param x the position to calculate the time for
     * @return the time value this position will be reached
     */
    public double calcTimeByPos(double x) {
        double v = calcVelocityByPos(x);
        double t = calcTimeByVelocity(v);
        return t;
    }

    /**
     * Calculates the time when the position is x in ms.
     *
     * @param x the position to calculate the time for
     * @return the time in milliseconds this position will reached
     */
    public double calcTimeMsByPos(double x) {
        return calcTimeByPos(x) * 1000;
    }

    /**
     * Calculates the Duration from start time to the velocity is less than cutoffVelocity in ms.
     *
     * @return the duration in milliseconds
     */
    public double calcDurationMs() {
        return calcTimeByVelocity(cutoffVelocity) * 1000;
    }

    /**
     * Calculates the Duration from start time to the velocity is less than cutoffVelocity.
     *
     * @return the duration
     */
    public double calcDuration() {
        return calcTimeByVelocity(cutoffVelocity);
    }

    /**
     * Calculates the end x based on initial velocity, friction and cutoff velocity.
     *
     * @return the end position of this physic path
     */
    public double calcEndPos() {
        // Equals sign * (A - cutoffVelocity / m). With the numbers above, 4 - 0.05 / 0.5 = 3.9.
        double tEnd = calcTimeByVelocity(cutoffVelocity);
        return eval(tEnd);
    }

    /**
     * From {@link com.sonyericsson.scenic.controller.AnimationPathBase.TimePosFunc}.
     * Calculates a position along the physical path between 0 and 1.
     *
     * @param time Time between 0 and 1.
     * @return A position along the physical path between 0 and 1.
     */
    @Override
    public float getPos(float time) {
        // Scales the unit time to the cutoff duration and divides by the end position, so time 0
        // maps to 0 and time 1 maps to 1. The sign cancels in the ratio.
        double t = time * calcDuration();
        return (float) (eval(t) / calcEndPos());
    }

}
