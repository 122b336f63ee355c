/*
 * Shows a scroll bar's scene node and fades it out after touch and scroll events. Every show, hide
 * and fade step runs as a message on a main-looper handler. SHOW sets alpha to 1 and schedules
 * FADE 1250 ms later. FADE starts a 150 ms ease-in path whose updatePath lowers alpha from 1 to 0,
 * and HIDE sets alpha to 0. The public show and hide calls first run reset, which stops the path
 * and drops every pending message, so only the latest request takes effect. setViewDrawable must
 * come before any event that reads the drawable's material.
 */
package com.sonyericsson.album.scenic.component.scroll;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.ViewDrawable;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathController;

/**
 * A helper class that manages a scroll bar visibility and its related animations based on different
 * events.
 */
class ScrollbarVisibilityManager {
    private static final int SHOW_MSG = 100;
    private static final int HIDE_MSG = 200;
    private static final int FADE_MSG = 300;
    private static final long FADE_START_TIMEOUT_MILLIS = 1250;
    private static final long FADE_ANIMATION_DURATION_MILLIS = 150;

    private final DefaultStuff mDefaultStuff;
    private final Handler mHandler = new VisibilityHandler(Looper.getMainLooper());
    private SceneNode mBarSceneNode;
    private ViewDrawable mViewDrawable;
    private FadeAnimationPathBase mFadeAnimationPathBase;
    /**
     * Set by onScroll and cleared in setAlpha once alpha reaches zero, so callers keep updating
     * the bar's position only while it can be seen.
     */
    private boolean mNeedsPositionUpdate;
    private boolean mIsScreenPressed;

    ScrollbarVisibilityManager(SceneNode barSceneNode, @NonNull AnimationPathController controller,
            @NonNull DefaultStuff defaultStuff) {
        mBarSceneNode = barSceneNode;
        mDefaultStuff = defaultStuff;

        initFadeAnimationPath(controller);
    }

    void setViewDrawable(ViewDrawable viewDrawable) {
        mViewDrawable = viewDrawable;
        setAlpha(0f);
    }

    void showAndFadeOutDelayed() {
        reset();
        mHandler.sendEmptyMessage(SHOW_MSG);
    }

    void onDown(boolean showScrollbar) {
        mIsScreenPressed = true;
        if (showScrollbar) {
            // Cancels the pending fade so the bar stays shown while pressed. If showScrollbar is
            // false, a queued fade still fires but returns early because the screen is marked
            // pressed.
            mHandler.removeMessages(FADE_MSG);
        }
    }

    void onUp() {
        mIsScreenPressed = false;

        // Restarts the full 1250 ms countdown after release, but only if the bar still has nonzero
        // alpha.
        if (!mIsScreenPressed && isVisible()) {
            mHandler.sendEmptyMessageDelayed(FADE_MSG, FADE_START_TIMEOUT_MILLIS);
        }
    }

    void onScroll() {
        mNeedsPositionUpdate = true;
    }

    boolean needsPositionUpdate() {
        return mNeedsPositionUpdate;
    }

    void hide() {
        reset();
        mHandler.sendEmptyMessage(HIDE_MSG);
    }

    boolean needsAnimationUpdate() {
        return mFadeAnimationPathBase.isRunning();
    }

    private void reset() {
        mFadeAnimationPathBase.stopAnimation();
        mHandler.removeCallbacksAndMessages(null);
    }

    private boolean isVisible() {
        return mViewDrawable.getMaterial().getAlpha() > 0;
    }

    private void setAlpha(float alpha) {

        // A missing or released node is dropped, so later calls return here. The material alpha is
        // then left untouched.
        if (mBarSceneNode == null || mBarSceneNode.isReleased()) {
            mBarSceneNode = null;
            return;
        }

        // The node is hidden only at exactly zero, so a mid-fade value such as 0.4 stays visible.
        boolean isVisible = Float.compare(alpha, 0) != 0;
        mBarSceneNode.setVisible(isVisible);

        mViewDrawable.getMaterial().setAlpha(alpha);
        if (alpha <= 0f) {
            mNeedsPositionUpdate = false;
        }
    }

    private void initFadeAnimationPath(@NonNull AnimationPathController controller) {
        mFadeAnimationPathBase = new FadeAnimationPathBase("", FADE_ANIMATION_DURATION_MILLIS);
        mFadeAnimationPathBase.setTimePosFunc(AnimationTimePosFunctions.sEaseInTimePosFunc);
        controller.addAnimationPath(mFadeAnimationPathBase);
        // The path is registered and then stopped, so it idles until a FADE message starts it.
        mFadeAnimationPathBase.stopAnimation();
    }

    private class VisibilityHandler extends Handler {

        VisibilityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG:
                    setAlpha(1);
                    sendEmptyMessageDelayed(FADE_MSG, FADE_START_TIMEOUT_MILLIS);
                    break;
                case FADE_MSG:
                    // Skips the fade while pressed, or when alpha is already below 1 because a
                    // fade or hide has begun.
                    if (mIsScreenPressed || mViewDrawable.getMaterial()
                            .getAlpha() < 1f) {
                        return;
                    }
                    // Requests a redraw so the newly started animation gets rendered.
                    mDefaultStuff.mScenicEngine.setFrameDirty();
                    mFadeAnimationPathBase.startAnimation();
                    break;
                case HIDE_MSG:
                    setAlpha(0f);
                    break;
                default:
                    break;
            }
        }
    }

    private class FadeAnimationPathBase extends AnimationPathBase {
        public FadeAnimationPathBase(String name, float dur) {
            super(name, dur);
        }

        @Override
        public void updatePath(SceneNode sceneNode, float timePos) {
            // Maps timePos to alpha: 0.3 gives alpha 0.7, and 1 gives 0, which hides the node and
            // clears the position flag.
            ScrollbarVisibilityManager.this.setAlpha(1.0f - timePos);
        }
    }
}
