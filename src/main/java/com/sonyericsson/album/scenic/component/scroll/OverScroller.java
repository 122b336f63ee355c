package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Scroller;

import com.sonyericsson.scenic.physics.Spring;

/**
 * Extends its behavior by applying 'springback' effect to {@link Scroller}
 */
public class OverScroller {
    /**
     * Backdating the clock by this much makes the first spring step after a reset cover 10 ms
     * instead of nearly zero.
     */
    private static final int MIN_TIME_DELTA = 10;
    /**
     * Number of consecutive reads with the tip on the attachment point before the spring is reset.
     */
    private static final int ACTIVE_THRESHOLD_NBR = 5;
    private static final float SPRING_STIFFNES_K = 100;
    private static final float SPRING_FRICTION_B = 10;
    private Scroller mScroller;
    private Spring mSpring;
    private boolean mIsReturningFromOverscrolled;
    private int mPreviousScrollOffset;
    private int mCurrentScrollOffset;
    private long mPreviousAnimationTime;
    private long mCurrentAnimationTime;
    private int mActiveCounter;

    /**
     * Construct a OverScroller object.
     * @param context The context.
     */
    public OverScroller(Context context) {
        mScroller = new Scroller(context);
        mSpring = new Spring(SPRING_STIFFNES_K , SPRING_FRICTION_B);
    }

    /**
     * See {@link Scroller#forceFinished(boolean)}
     * @param finished The finished flag.
     */
    public void forceFinished(boolean finished) {
        mScroller.forceFinished(finished);
        mSpring.set(SPRING_STIFFNES_K, SPRING_FRICTION_B);
    }

    /**
     * Fling. See {@link Scroller#fling(int, int, int, int, int, int, int, int)}
     * @param start An initial scroll position. Should be less than <code>max</code>.
     * @param velocity The initial velocity.
     * @param min A minimum value to which the scroller may scroll.
     * @param max A maximum value to which the scroller may scroll.
     */
    public void fling(int start, int velocity, int min, int max) {
        // Only the Y axis is used. X is pinned to 0, and min and max bound Y.
        mScroller.fling(0, start, 0, velocity, 0, 0, min, max);
        mIsReturningFromOverscrolled = false;
        // Zero times make calculateVelocity return 0 until two fling frames have been computed.
        mCurrentAnimationTime = mPreviousAnimationTime = 0;
        mCurrentScrollOffset = start;
        mPreviousScrollOffset = start;
    }

    /**
     * See {@link Scroller#isFinished()}
     * @return Whether the scroller has finished scrolling or not.
     */
    public boolean isFinished() {
        // Finished only when both the fling and the spring have stopped.
        return mScroller.isFinished() && !mSpring.isActive();
    }

    /**
     * Bounce back to given parameters. If the 'start' value is bigger than or equal
     * to 'min' and smaller than or equal to 'max' no bounce back is done.
     *
     * @param start The first vertical position.
     * @param min The minimum coordinate.
     * @param max The maximum coordinate.
     */
    public void springBack(int start, int min, int max) {
        // make springback calculations synchronized with next call for computeScrollOffset
        mCurrentAnimationTime = SystemClock.uptimeMillis() - MIN_TIME_DELTA;
        mScroller.forceFinished(true);

        // An in-range start only clears the flag. The spring is left as it is.
        if (start < min) {
            // bounce back to top
            mIsReturningFromOverscrolled = true;
            mSpring.setAttachmentPoint(min);
            // The stretch is negative above min and positive below max. For example, start -40
            // with min 0 gives -40.
            mSpring.setStretch(start - min);
        } else if (start > max) {
            // bounce back to bottom
            mSpring.setAttachmentPoint(max);
            mSpring.setStretch(start - max);
            mIsReturningFromOverscrolled = true;
        } else {
            mIsReturningFromOverscrolled = false;
        }
    }

    /**
     * Call this when you want to know the new location.
     */
    public void computeScrollOffset() {
        if (mIsReturningFromOverscrolled) {
            // bouncing back
            long deltaTimeMillis = SystemClock.uptimeMillis();
            // Steps the spring by real elapsed seconds, so 16 ms gives 0.016.
            mSpring.step((deltaTimeMillis - mCurrentAnimationTime) / 1000f);
            mCurrentAnimationTime = deltaTimeMillis;
        } else {
            // flinging
            mPreviousAnimationTime = mCurrentAnimationTime;
            mCurrentAnimationTime = SystemClock.uptimeMillis();
            mScroller.computeScrollOffset();
        }
    }

    /**
     * Returns the current Y offset in the scrolling.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public int getCurr() {
        int offset;

        if (mIsReturningFromOverscrolled) {
            // Arrival is judged on the truncated position, not the exact tip.
            offset = (int) mSpring.getSpringTip();
            if (offset == mSpring.getAttachmentPoint()) {
                // The pre-increment with == triggers the reset once, on the fifth consecutive
                // match. Any miss restarts the count.
                if (++mActiveCounter == ACTIVE_THRESHOLD_NBR) {
                    mSpring.set(SPRING_STIFFNES_K, SPRING_FRICTION_B);
                }
            } else {
                mActiveCounter = 0;
            }
        } else {
            mPreviousScrollOffset = mCurrentScrollOffset;
            // Offsets for velocity are sampled only here. getCurr must run between
            // computeScrollOffset calls for calculateVelocity to see any motion.
            mCurrentScrollOffset = mScroller.getCurrY();
            offset = mCurrentScrollOffset;
        }
        return offset;
    }

    /**
     * @return True if over scrolled.
     */
    public boolean isOverScrolled() {
        return mIsReturningFromOverscrolled;
    }

    /**
     * We reached the edge but there still is fling in the list.
     * So we need to stop the list. Also store information on how much
     * we were over-scrolled.
     *
     * @param currentTopPos the current vertical position.
     * @param verticalLimit the vertical limit that was reached
     */
    public void notifyVerticalEdgeReached(int currentTopPos, int verticalLimit) {
        // The velocity comes from the last two sampled fling offsets, taken before the spring
        // takes over.
        float vel = calculateVelocity();
        mScroller.forceFinished(true);

        mIsReturningFromOverscrolled = true;
        mActiveCounter = 0;
        // For example, a top of 1030 with a limit of 1000 gives a stretch of 30.
        float currentStretch = currentTopPos - verticalLimit;
        mSpring.setAttachmentPoint(verticalLimit);

        // resync spring position and velocity
        mSpring.updateStretch(currentStretch);
        mSpring.updateVelocity(vel);

        // next call for computeScrollOffset will start from current tip index
        mCurrentAnimationTime =
                SystemClock.uptimeMillis() - MIN_TIME_DELTA;
    }

    /**
     * Calculate gesture velocity
     * @return The velocity
     */
    private float calculateVelocity() {
        // No velocity before two fling frames, or when both samples share a timestamp, which would
        // divide by zero.
        if (mPreviousAnimationTime == 0 || mPreviousAnimationTime == mCurrentAnimationTime) {
            return 0;
        }
        // Pixels per second. For example, an offset change from 100 to 120 in 16 ms gives 1250.
        float velocity = 1000f * (mCurrentScrollOffset - mPreviousScrollOffset)
                / Math.abs(mCurrentAnimationTime - mPreviousAnimationTime);

        return velocity;
    }
}
