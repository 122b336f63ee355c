/*
 * Adds pinch handling on top of a scrolling grid of GridItem. init wraps the given layout in a
 * PinchGridContainerUiBase and injects that container before the superclass sets up. Two flags
 * decide which events reach the superclass. Once a multi-touch begins, pinch events go to the
 * container, and single-touch scroll, fling and tap are dropped until the next down or
 * resetTouchDetection.
 */
package com.sonyericsson.album.camera.pinchgrid.uibase;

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
 * This UiBase takes on top of the scrollUiBase to add pinch support.
 */
public class PinchGridUiBase extends ScrollUiBase<GridItem> {

    private PinchGridContainerUiBase mPinchContainerUiBase;

    private Layout mPinchGridLayout;

    private UiTouchEvent mCurrentTouchEvent;

    private boolean mConsumeMultiTouchEvent;

    private boolean mConsumeSingleTouchEvent;

    /**
     * @param context the application context.
     */
    public PinchGridUiBase(final Context context) {
        super(context);
    }

    @Override
    public void init(final DefaultStuff defaultStuff, final Layout layout, final Animator animator) {
        mPinchGridLayout = layout;
        final PinchGridContainerUiBase containerUiBase =
                new PinchGridContainerUiBase(mContext, (GroupLayout<GridItem, ?>) mPinchGridLayout);
        mPinchContainerUiBase = containerUiBase;
        // Injection comes before super.init, presumably so the superclass is initialised with the
        // pinch container rather than a default one.
        injectScrollContainerUiBase(mPinchContainerUiBase);
        super.init(defaultStuff, layout, animator);
    }

    @Override
    public boolean onBeginMultiTouch(final UiMultiTouchEvent te) {
        mPinchContainerUiBase.handleBeginMultiTouch();
        // Clearing the single-touch flag stops any scroll, fling or tap that follows the pinch
        // within the same gesture.
        mConsumeMultiTouchEvent = true;
        mConsumeSingleTouchEvent = false;
        return true;
    }

    @Override
    public void onEndMultiTouch(UiMultiTouchEvent te) {
        if (mConsumeMultiTouchEvent) {
            mPinchContainerUiBase.handleEndMultiTouch();
            // Compares by reference, so single-touch tracking is dropped only when the ending
            // multi-touch wraps the same event recorded by onDown.
            if (mCurrentTouchEvent != null && mCurrentTouchEvent == te.getEvent()) {
                mConsumeSingleTouchEvent = false;
                mCurrentTouchEvent = null;
            }
            mConsumeMultiTouchEvent = false;
            super.onEndMultiTouch(te);
        }
    }

    @Override
    public void onMultiTouch(final UiMultiTouchEvent te) {
        if (mConsumeMultiTouchEvent) {
            mPinchContainerUiBase.handlePinch(te);
            super.onMultiTouch(te);
        }
    }

    @Override
    public void onSingleTapUp(final UiTouchEvent te) {
        if (mConsumeSingleTouchEvent) {
            super.onSingleTapUp(te);
            // A tap is passed on at most once per down.
            mConsumeSingleTouchEvent = false;
        }
    }

    @Override
    public boolean onDown(final UiTouchEvent te) {
        // Each new down re-arms single-touch handling and records the event for the comparison in
        // onEndMultiTouch.
        mConsumeSingleTouchEvent = true;
        mCurrentTouchEvent = te;
        mPinchContainerUiBase.handleDown(te);
        return super.onDown(te);
    }

    @Override
    public void onFling(final UiTouchEvent te, final float dx, final float dy) {
        if (mConsumeSingleTouchEvent) {
            super.onFling(te, dx, dy);
            // A fling ends single-touch handling, so later scroll or tap events are ignored until
            // the next down.
            mConsumeSingleTouchEvent = false;
        }
    }

    @Override
    public void onScroll(final UiTouchEvent te, final float dx, final float dy) {
        // Unlike fling and tap, scrolling leaves the flag set, so a fling can still follow.
        if (mConsumeSingleTouchEvent) {
            super.onScroll(te, dx, dy);
        }
    }

    /**
     * Returns the current number of columns, normalized.
     * @return The current number of columns, normalized
     */
    public int getCurrentNbrOfColumnsNormalized() {
        return mPinchContainerUiBase.getCurrentNbrOfColumnsNormalized();
    }

    /**
     * Reset touch event detection in case other event has consumed it.
     */
    public void resetTouchDetection() {
         // Leaves any pinch in progress unhandled; later multi-touch moves and the end are ignored
         // until a new begin.
         mConsumeSingleTouchEvent = true;
         mConsumeMultiTouchEvent = false;
    }

    /**
     * Interface used for fading top and bottom bars when pinching.
     */
    public interface FadeToBlackController {

        /**
         * Set the level of fading to present to the user.
         * @param alphaLevel the fade level.
         */
        void setAlphaLevel(float alphaLevel);

        /**
         * Hide the fade view.
         */
        void hide();

    }

}
