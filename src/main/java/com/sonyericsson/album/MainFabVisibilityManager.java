/*
 * Decides whether the main button shows from several inputs: landing-view and selection state,
 * fast scrolling, and where the scrollbar's bottom edge sits relative to the button. Each state
 * event re-evaluates these. Without a scrollbar, scroll direction drives it instead: within
 * landing, a growing position hides the button and a shrinking one shows it. Showing is skipped
 * while the registered action view is visible.
 */
package com.sonyericsson.album;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

/**
 * A class to determine whether the main FAB should be shown or not.
 */
class MainFabVisibilityManager {

    private final FloatingActionButton mFab;

    private boolean mIsFastScrolling;
    private float mLastScrollPosY;
    /**
     * Starts at 0. The state-change events reuse it as the position for re-evaluation.
     */
    private int mLastScrollbarBottomPositionPx;
    private View mActionView;
    private boolean mIsInLandingView;
    private SelectionMode mSelectionMode = SelectionMode.NONE;

    MainFabVisibilityManager(FloatingActionButton fab) {
        mFab = fab;
    }

    void setActionView(View actionView) {
        mActionView = actionView;
    }

    void onScrollbarPositionChanged(int bottomPositionPx) {
        // Unchanged positions are ignored. The field is updated only after refreshing, so
        // shouldHideFab can compare old and new: going from 300 to 400 hides the button even if
        // 400 is above it.
        if (mLastScrollbarBottomPositionPx != bottomPositionPx) {
            refreshVisibility(bottomPositionPx);
            mLastScrollbarBottomPositionPx = bottomPositionPx;
        }
    }

    void onScrollChanged(float scrollPosY, boolean isScrollbarAvailable) {
        if (isScrollbarAvailable) {
            mLastScrollPosY = scrollPosY;
        } else {
            if (isInLanding()) {
                // An equal position leaves the button as it is.
                if (mLastScrollPosY < scrollPosY) {
                    mFab.hide();
                } else if (mLastScrollPosY > scrollPosY) {
                    showFab();
                }
            }
            mLastScrollPosY = scrollPosY;
        }
    }

    void onFastScrollStarted() {
        mIsFastScrolling = true;
        refreshVisibility(mLastScrollbarBottomPositionPx);
    }

    void onFastScrollFinished() {
        mIsFastScrolling = false;
        refreshVisibility(mLastScrollbarBottomPositionPx);
    }

    void onViewChanged(boolean isInLandingView) {
        mIsInLandingView = isInLandingView;
        refreshVisibility(mLastScrollbarBottomPositionPx);
    }

    void onSelectionModeChanged(SelectionMode mode) {
        mSelectionMode = mode;
        refreshVisibility(mLastScrollbarBottomPositionPx);
    }

    private void refreshVisibility(float bottomPositionPx) {
        if (shouldHideFab(bottomPositionPx)) {
            mFab.hide();
        } else {
            showFab();
        }
    }

    /**
     * Hides outside landing or while selecting, during a fast scroll, when the scrollbar bottom
     * reaches the button's top, or when that bottom moved down since the last event. Callers
     * passing the stored position make the last test false.
     */
    private boolean shouldHideFab(float bottomPositionPx) {
        return !isInLanding()
                || mIsFastScrolling
                || bottomPositionPx >= mFab.getY()
                || mLastScrollbarBottomPositionPx < bottomPositionPx;
    }

    private boolean isInLanding() {
        // Landing counts only when no selection mode is active.
        return mIsInLandingView && SelectionMode.NONE.equals(mSelectionMode);
    }

    private void showFab() {
        // A null action view never blocks showing.
        if (mActionView == null || mActionView.getVisibility() != View.VISIBLE) {
            mFab.show();
        }
    }
}
