/*
 * Plays a single turn-on animation on the sliding window's current image: over 400 ms with
 * ease-out timing, the image moves diagonally by a quarter of its size, shrinks to half scale and
 * fades out. start takes the current node, hides its overlay icon, stops its media controller,
 * attaches the shared AnimationPathController to the node and starts a fresh AnimationPath. Each
 * frame, updatePath writes position, scale and alpha into the node's state. When timePos reaches
 * 1, the listener is called later through a Handler. stop stops the path, detaches the controller
 * and clears the Handler queue; input handlers report events as unhandled, and the snapshot and
 * progress calls throw.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.AnimationTimePosFunctions;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.math.Ray;

/**
 * The MultiImageTransitionMode class handles the presentation of the SlidingWindow.
 */
public class MultiImageTransitionMode implements FullscreenPresentationMode{

    /**
     * Listener interface for the MultiImageTransitionMode
     *
     */
    public interface MultiImageTransitionModeListener {

        /**
         * Called when first animation (turn on animation) ends.
         */
        void onTransitionAnimationEnd();

    }

    private final MultiImageTransitionModeListener mListener;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * this mode; the end callback runs there.
     */
    private final Handler mHandler = new Handler();

    /**
     * One controller instance is attached to the node in start and detached in stop.
     */
    private final AnimationPathController mAnimationPathController = new AnimationPathController(false);

    /**
     * Captured in start and read on every frame by AnimationPath.updatePath.
     */
    private ImageNode mImageNode;

    /**
     * The running path, or null; startAnimation replaces it and stopAnimation clears it.
     */
    private AnimationPath mAnimationPath;

    private SlidingWindow mSlidingWindow;

    /**
     * Construct a MultiImageTransitionMode instance.
     *
     * @param listener The MultiImageTransitionModeListener to listen to events.
     */
    public MultiImageTransitionMode(@NonNull MultiImageTransitionModeListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public PresentationType getType() {
        return PresentationType.MULTI_IMAGE_TRANSITION;
    }

    @Override
    public void start(@NonNull SlidingWindow slidingWindow, boolean isReversed, StateAction action) {

        mSlidingWindow = slidingWindow;
        // The node captured here is the one animated until stop, even if the window's current node
        // changes later.
        mImageNode = mSlidingWindow.getCurrent();

        MediaTypeController mediaTypeController = mImageNode.getMediaTypeController();
        mediaTypeController.onHideOverlayIcon();
        mediaTypeController.stop();

        // The controller is attached before the path starts, so the path's frames are applied to
        // this node.
        addAnimationController();
        startAnimation();
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
        // Snapshots are not supported; isSnapshotSupported returns false, and callers must check
        // it first.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    @Override
    public void takeSnapshotAndStop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        // The path is stopped before the controller is detached. The null token then drops every
        // pending post, so a queued end notification cannot reach the listener after stop.
        stopAnimation();
        removeAnimationController();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLayoutChanged(@NonNull LayoutSettings layoutSettings) {

    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        return false;
    }

    @Override
    public boolean onKeyUp() {
        return false;
    }

    @Override
    public boolean onKeyDown() {
        return false;
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public boolean onKeyBack() {
        return false;
    }

    @Override
    public void moveTo(int silblingIndex) {

    }

    @Override
    public boolean onScroll(float x, float y, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onBeginScale(float focusX, float focusY) {
        return false;
    }

    @Override
    public boolean onScale(Ray ray, float midX, float midY, float midScreenX, float midScreenY, float spanX,
            float spanY) {
        return false;
    }

    @Override
    public void onEndScale() {

    }

    @Override
    public void onDown(float x, float y) {

    }

    @Override
    public void onUp() {

    }

    @Override
    public void onUpdateSurfaceDimension() {

    }

    @Override
    public float getProgress() {
        // Progress is not supported; isProgressSupported returns false, and callers must check it
        // first.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }

    private void addAnimationController() {
        if (mImageNode != null) {
            mImageNode.addController(mAnimationPathController);
        }
    }

    private void removeAnimationController() {
        if (mImageNode != null) {
            mImageNode.removeController(mAnimationPathController);
        }
    }

    private void startAnimation() {
        // Any earlier path is removed first, so the controller holds at most one path from this
        // mode.
        stopAnimation();
        mAnimationPath = new AnimationPath();
        mAnimationPathController.addAnimationPath(mAnimationPath);
        mAnimationPath.startAnimation();
    }

    private void stopAnimation() {
        if (mAnimationPath != null) {
            mAnimationPath.stopAnimation();
            mAnimationPathController.removeAnimationPath(mAnimationPath);
            mAnimationPath = null;
        }
    }

    private class AnimationPath extends AnimationPathBase {

        /**
         * Total length of the turn-on animation in milliseconds.
         */
        private static final float ANIMATION_DURATION_MILLIS = 400.0f;

        /**
         * Fraction of timePos before which the image stays fully opaque.
         */
        private static final float ANIMATION_FADEOUT_START = 0.3f;

        /**
         * Fraction of the image's width and height that the image travels by the end.
         */
        private static final float OFFSET_XY_RATIO = 0.25f;

        /**
         * Amount of scale lost by the end, so the image finishes at scale 0.5.
         */
        private static final float ANIMATION_SCALE_END = 0.5f;

        AnimationPath() {
            super(AnimationPath.class.getSimpleName(), ANIMATION_DURATION_MILLIS);
            // Ease-out timing: progress is fast at first and slows toward the end.
            setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
        }

        @Override
        public void updatePath(SceneNode sceneNode, float timePos) {

            ImageNode imageNode = mImageNode;
            ImageState imageState = imageNode.getState();

            updateTransform(imageState, timePos);
            updateAlpha(imageState, timePos);

            // Applies the state just written without changing the node's visibility.
            mImageNode.updateStateWithoutVisibility();

            // Only an exact timePos of 1.0 triggers the callback. Posting it runs the listener
            // later on the Handler's thread rather than inside this frame update.
            if (timePos == 1.0f) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onTransitionAnimationEnd();
                    }
                });
            }
        }

        private void updateTransform(ImageState imageState, float timePos) {

            float offsetX = 0.0f;
            float offsetY = 0.0f;

            float w = mImageNode.getWidth();
            float h = mImageNode.getHeight();
            int itemSize = mImageNode.getItemSize();

            // The item count picks the direction of the offset signs: 1 gives (-x, +y), 2 gives
            // (+x, +y), 3 gives (-x, -y), and 4 or more gives (+x, -y). A count of 0 or less
            // leaves the image at the origin. For example, with w=800, h=600, itemSize 2 and
            // timePos 1, the offset is (200, 150).
            if (itemSize == 1) {
                offsetX = -(w * OFFSET_XY_RATIO) * timePos;
                offsetY = (h * OFFSET_XY_RATIO) * timePos;
            }  else if (itemSize == 2) {
                offsetX = (w * OFFSET_XY_RATIO) * timePos;
                offsetY = (h * OFFSET_XY_RATIO) * timePos;
            } else if (itemSize == 3) {
                offsetX = -(w * OFFSET_XY_RATIO) * timePos;
                offsetY = -(h * OFFSET_XY_RATIO) * timePos;
            } else if (itemSize >= 4) {
                offsetX = (w * OFFSET_XY_RATIO) * timePos;
                offsetY = -(h * OFFSET_XY_RATIO) * timePos;
            }

            imageState.mPosition.set(offsetX, offsetY, 0.0f);
            // Scale falls linearly from 1.0 to 0.5; at timePos 0.5 it is 0.75.
            imageState.mScale = 1.0f - (timePos * ANIMATION_SCALE_END);
        }

        private void updateAlpha(ImageState imageState, float timePos) {
            // Before the fade-out point the image stays fully opaque.
            if (timePos < ANIMATION_FADEOUT_START) {
                imageState.mAlpha = 1.0f;
                return;
            }

            // Alpha is 1 minus timePos converted over the 0.3..1 span by
            // MathUtil.convertValueInRange, so the fade happens only in the last part of the
            // animation.
            float timePosFromFadeOutStart = MathUtil.convertValueInRange(timePos, ANIMATION_FADEOUT_START, 1.0f);
            imageState.mAlpha = 1.0f - timePosFromFadeOutStart;
        }
    }
}
