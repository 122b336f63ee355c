/*
 * Sits between touch input and the inherited scrolling: two flags decide whether single-finger and
 * multi-touch events reach the superclass. A down event enables single-touch handling and records
 * the event; the start of a multi-touch hands control to the pinch container and disables
 * single-touch scroll, tap and fling until the next down or resetTouchDetection. init must run
 * first, because it creates the pinch container used by the touch and accessibility methods.
 */
package com.sonyericsson.album.pinchgrid;

import android.content.Context;

import com.sonyericsson.album.scenic.component.scroll.Animator;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.layout.GroupLayout;
import com.sonyericsson.scenic.ui.input.UiMultiTouchEvent;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

/**
 * Scroll UI base for the grid that forwards pinch gestures to a
 * {@link PinchGridContainerUiBase}.
 */
public class PinchGridUiBase extends ScrollUiBase<GridItem> {

    /**
     * Set by onDown and resetTouchDetection; cleared by the start of a multi-touch, a tap, a
     * fling, and the end of a multi-touch that belongs to the recorded down event.
     */
    private boolean mConsumeSingleTouchEvent;

    private boolean mConsumeMultiTouchEvent;

    private PinchGridContainerUiBase mPinchContainerUiBase;

    private Layout mPinchGridLayout;

    /**
     * The down event that last enabled single-touch handling, compared by identity in
     * onEndMultiTouch.
     */
    private UiTouchEvent mCurrentTouchEvent;

    /**
     * A callback interface for controlling the Fade to black overlay
     */
    public interface FadeToBlackController {
        /** Set the alpha level of the overlay. */
        void setAlphaLevel(float alpha);
        /** Remove the overlay. */
        void hide();
    }

    public PinchGridUiBase(final Context context) {
        super(context);
    }

    @Override
    public void init(DefaultStuff defaultStuff, Layout layout, Animator animator, boolean isTwoFingerScroll) {
        mPinchGridLayout = layout;
        // The layout must be a GroupLayout, or this cast throws; the container is injected before
        // super.init runs.
        mPinchContainerUiBase = new PinchGridContainerUiBase(mContext, (GroupLayout) mPinchGridLayout);
        injectScrollContainerUiBase(mPinchContainerUiBase);
        super.init(defaultStuff, layout, animator, isTwoFingerScroll);
    }

    @Override
    public boolean onBeginMultiTouch(final UiMultiTouchEvent event) {
        mPinchContainerUiBase.handleBeginMultiTouch();
        mConsumeMultiTouchEvent = true;
        mConsumeSingleTouchEvent = false;
        // Returning true claims the gesture, and single-touch handling is turned off so the pinch
        // does not also scroll or tap.
        return true;
    }

    @Override
    public void onMultiTouch(final UiMultiTouchEvent event) {
        if (mConsumeMultiTouchEvent) {
            mPinchContainerUiBase.handlePinch(event);
            super.onMultiTouch(event);
        }
    }

    @Override
    public void onEndMultiTouch(final UiMultiTouchEvent event) {
        if (mConsumeMultiTouchEvent) {
            mPinchContainerUiBase.handleEndMultiTouch();
            // Only when the ending multi-touch wraps the recorded down event is the single-touch
            // state cleared; otherwise the recorded event is kept.
            if (mCurrentTouchEvent != null && mCurrentTouchEvent == event.getEvent()) {
                mConsumeSingleTouchEvent = false;
                mCurrentTouchEvent = null;
            }
            mConsumeMultiTouchEvent = false;
            super.onEndMultiTouch(event);
        }
    }

    @Override
    public boolean onDown(final UiTouchEvent event) {
        mConsumeSingleTouchEvent = true;
        mCurrentTouchEvent = event;
        // The container sees every down, including ones that later become pinches.
        mPinchContainerUiBase.handleDown(event);
        return super.onDown(event);
    }
    @Override
    public void onSingleTapUp(final UiTouchEvent event) {
        if (mConsumeSingleTouchEvent) {
            super.onSingleTapUp(event);
            // A tap is delivered once and then disabled until the next down.
            mConsumeSingleTouchEvent = false;
        }
    }

    @Override
    public void onScroll(final UiTouchEvent event, final float distanceX, final float distanceY) {
        if (mConsumeSingleTouchEvent) {
            super.onScroll(event, distanceX, distanceY);
        }
    }

    @Override
    public void onFling(final UiTouchEvent event, final float velocityX, final float velocityY) {
        if (mConsumeSingleTouchEvent) {
            super.onFling(event, velocityX, velocityY);
            // A fling also ends single-touch handling for this gesture.
            mConsumeSingleTouchEvent = false;
        }
    }

    /**
     * Get current normalized number of columns
     * @return The current number of normalized columns
     */
    public int getCurrentNbrOfColumnsNormalized() {
        return mPinchContainerUiBase.getCurrentNbrOfColumnsNormalized();
    }

    /**
     * Reset touch detection
     */
    public void resetTouchDetection() {
        // Turns single-touch handling back on and drops any multi-touch in progress, so later
        // onMultiTouch and onEndMultiTouch calls are ignored until a new one begins.
        mConsumeSingleTouchEvent = true;
        mConsumeMultiTouchEvent = false;
    }

    @Override
    public void onAccessibilityFocusChanged(boolean focus) {
        super.onAccessibilityFocusChanged(focus);
        mPinchContainerUiBase.onAccessibilityFocusChanged(focus);
    }
}
