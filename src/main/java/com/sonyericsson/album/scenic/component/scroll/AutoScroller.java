package com.sonyericsson.album.scenic.component.scroll;

import android.os.Handler;
import android.os.Message;

/**
 * Gives callbacks to the listener to automatically scroll the view if the user holds his finger close to the edge
 * of the screen, repeats at an interval and adjusts the scrolling speed according to the distance to the edge.
 */
public class AutoScroller implements Handler.Callback {

    /** The hot spot on the top that triggers autoscroll in % of screen height below actionbar. */
    private static final float AUTOSCROLL_SCREEN_PERCENT = 0.15f;

    /**
     * Factor converting the finger's distance past a limit into the autoscroll amount.
     */
    private static final float AUTOSCROLL_SENSITIVITY = 0.002f;

    /**
     * Handler(Callback) binds to the constructing thread's looper, and messages come back to
     * handleMessage.
     */
    private Handler mScrollFeeder = new Handler(this);

    /** The screen coordinate in pixels where the y coordinate is below this value, we autoscroll. */
    private int mTopLimit;

    /** The screen coordinate in pixels where the y coordinate is above this value, we autoscroll. */
    private int mBottomLimit;

    /** Set to true if a timeout is posted. */
    private boolean mIsAutoScrollActive = false;

    private boolean mAtTop;

    private float mAccDx;

    private float mAccDy;

    private float mCurrY;

    private AutoScrollListener mListener;

    /** Listener to report changes to. */
    public AutoScroller(AutoScrollListener listener) {
        mListener = listener;
    }

    /** Give a new events to the AutoScroller. */
    public boolean newMotion(float absPxY, float dx, float dy) {
        mAccDx += dx;
        mAccDy += dy;
        mCurrY = absPxY;
        if (absPxY < mTopLimit) {
            // TOP
            if (!mIsAutoScrollActive) {
                mAtTop = true;
                mIsAutoScrollActive = true;
                // Only the first motion into an edge zone posts a message. After that,
                // handleMessage reposts, so only one loop runs at a time.
                mScrollFeeder.sendEmptyMessage(0); // Start
            }
        } else if (absPxY > mBottomLimit) {
            // BOTTOM
            if (!mIsAutoScrollActive) {
                mAtTop = false;
                mIsAutoScrollActive = true;
                mScrollFeeder.sendEmptyMessage(0); // Start
            }
        } else {
            // CENTER, no more autoscrolling. (Should be reached when user moves finger back to center)
            mAccDy = 0;
            // Clearing the flag makes the next queued message end the loop without reposting.
            mAccDx = 0;
            mIsAutoScrollActive = false;

        }
        return mIsAutoScrollActive;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (mIsAutoScrollActive) {
            float autoScrollDy;
            if (mAtTop) {
                // Speed grows with the distance past the limit. For example, 100 px past it times
                // 0.002 gives 0.2 per tick. The value is negative at the top and positive at the
                // bottom.
                autoScrollDy = -Math.abs((mTopLimit - mCurrY) * AUTOSCROLL_SENSITIVITY);
            } else {
                autoScrollDy = Math.abs((mBottomLimit - mCurrY) * AUTOSCROLL_SENSITIVITY);
            }
            mListener.autoScroll(mAccDx, mAccDy, autoScrollDy);
            mAccDy = 0;
            mAccDx = 0;
            // Reposted with no delay, so the loop runs as often as the looper delivers until the
            // finger leaves the edge or stop() is called.
            mScrollFeeder.sendEmptyMessage(0); // Repeat
        }
        return true;
    }

    /** Start auto scrolling. */
    public void start(int actionBarHeight, int surfaceHeight) {
        // Example: a surface of 1000 px and an action bar of 100 px give a bottom limit of 850 and
        // a top limit of 100 + 150 = 250.
        mBottomLimit = (int)(surfaceHeight * (1 - AUTOSCROLL_SCREEN_PERCENT));
        mTopLimit = (int)(actionBarHeight + (surfaceHeight * AUTOSCROLL_SCREEN_PERCENT));
        mAccDy = 0;
        mAccDx = 0;
    }

    /** Stop auto scrolling. */
    public void stop() {
        // Dropping queued messages ends the loop even if one is already pending.
        mScrollFeeder.removeCallbacksAndMessages(null); // Stop auto
        // scroll
        mIsAutoScrollActive = false;
    }
}
