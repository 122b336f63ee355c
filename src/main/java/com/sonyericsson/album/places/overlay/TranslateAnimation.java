/*
 * Moves a point from a start position toward a target over a fixed number of milliseconds, shaping
 * the progress with an Interpolator. reset() marks the animation running and records the start
 * time, and each translate call measures elapsed uptime from that mark, so reset must come before
 * translating.
 */
package com.sonyericsson.album.places.overlay;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.animation.Interpolator;

public class TranslateAnimation {
    private static final int STATE_ENDED = 2;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PENDING = 0;
    private final int LEN;
    private final Interpolator INTERPOLATOR;
    private int mState;
    private long mStartedTime;

    public TranslateAnimation(int length, Interpolator interpolator) {
        LEN = length;
        mState = STATE_PENDING;
        INTERPOLATOR = interpolator;
    }

    public boolean isAnimating() {
        return mState != STATE_ENDED;
    }

    public void stopAnimation() {
        mState = STATE_ENDED;
    }

    public void reset() {
        mState = STATE_RUNNING;
        mStartedTime = SystemClock.uptimeMillis();
    }

    public void translate(Point from, Point to) {
        translate(from.x, from.y, to);
    }

    public boolean translate(int fromX, int fromY, Point to) {
        if (mState == STATE_ENDED) {
            throw new IllegalStateException("Animation has already ended!");
        }
        // Elapsed time is capped at LEN, so progress stays within 0..1; with LEN 300 and 150 ms
        // elapsed the input is 0.5.
        float offset = (float) Math.min(LEN, SystemClock.uptimeMillis() - mStartedTime);
        float normalizedInput = 0;
        if (offset > 0) {
            normalizedInput = offset / LEN;
        }
        // At full progress the animation ends and returns true without writing to, which still
        // holds the target.
        if (normalizedInput == 1) {
            mState = STATE_ENDED;
            return true;
        }
        float transform = INTERPOLATOR.getInterpolation(normalizedInput);
        // to is read as the target and then overwritten with the current position: fromX 0, to.x
        // 100 and an interpolation of 0.5 give 50, so to must hold the target again on each call.
        to.x = (int) (fromX - (fromX - to.x) * transform);
        to.y = (int) (fromY - (fromY - to.y) * transform);
        return false;
    }
}
