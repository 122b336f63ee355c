/*
 * Runs a short animated transition that fits the sliding window's current image into the burst
 * window area, shifting it and shrinking the item bounds by the layout margins. start attaches an
 * animation path controller to the current image node. Each onLayoutChanged recomputes the pixel
 * offsets and margins and restarts a 400 ms ease-out path. Each frame resizes the window's item
 * bounds and repositions the image, and the last frame posts onTransitionAnimationEnd through a
 * Handler. Back and key-back stop the path and report a cancel; nearly every other input is
 * declined.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.os.Handler;

import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.AnimationTimePosFunctions;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;

/**
 * Manual entry transition mode from BurstLayout to ImageZoomMode.
 */
public class ManualBurstTransitionMode implements FullscreenPresentationMode {

    private final DisplayInfo mDisplayInfo;

    private final Camera mCamera;

    private final ManualBurstTransitionModeListener mListener;

    /**
     * Camera-space depth at which pixel amounts are converted to world units via the camera.
     */
    private final float mDepth;

    private SlidingWindow mSlidingWindow;

    private ImageNode mImageNode;

    /**
     * Defers the end callback out of the frame update; stop removes any pending callback so the
     * listener is not told of an end after stopping.
     */
    private final Handler mHandler = new Handler();

    /**
     * Attached to the current image node only between start and stop; it drives whichever path
     * mAnimationPath holds.
     */
    private final AnimationPathController mAnimationPathController = new AnimationPathController(false);

    /**
     * Reused every frame to build the image's target state, so no allocation happens per frame.
     */
    private final ImageState mAnimationImageState = new ImageState();

    private AnimationPathBase mAnimationPath;

    private final Rectangle mScreenRect = new Rectangle();

    /**
     * Display area at mDepth, filled by calcScreen; its size is the starting item bounds that the
     * margins are subtracted from.
     */
    private final Rectangle mDisplayRect = new Rectangle();

    /**
     * Animates on Y axis.
     */
    private int mYPositionOffsetPx = 0;

    /**
     * Animates on X axis.
     */
    private int mXPositionOffsetPx = 0;


    /**
     * Height margin in Pixels.
     */
    private int mWindowVerticalMarginPx = 0;

    /**
     * Width margin in Pixels.
     */
    private int mWindowHorizontalMarginPx = 0;

    /**
     * Constructs a transition mode.
     * @param  displayInfo Object containing display information
     * @param camera Camera to get clip plane rectangle from.
     * @param depth The depth, in camera space, to fit the view within.
     * @param listener Listens to transition mode changes
     */
    public ManualBurstTransitionMode(DisplayInfo displayInfo, Camera camera, float depth,
            ManualBurstTransitionModeListener listener) {
        mDisplayInfo = displayInfo;
        mCamera = camera;
        mDepth = depth;
        mListener = listener;
    }

    @Override
    public void start(SlidingWindow slidingWindow, boolean doTransitionAnimation, StateAction stateAction) {
        mSlidingWindow = slidingWindow;
        mImageNode = mSlidingWindow.getCurrent();
        mImageNode.setState(mAnimationImageState);
        // Only attaches the controller; no path runs until onLayoutChanged calls startAnimation.
        addAnimationController();
    }

    @Override
    public void stop() {
        // The path is removed before the controller leaves the node, then queued callbacks are
        // dropped.
        stopAnimation();
        removeAnimationController();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void takeSnapshotAndStop() {
        // Snapshots are unsupported, matching isSnapshotSupported returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveTo(int index) {
        // Do nothing
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        // Input handlers return false to report the event as not handled by this mode.
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float x, float y) {
        return false;
    }

    @Override
    public boolean onScale(Ray ray, float x, float y, float scaleX, float scaleY, float dx, float dy) {
        return false;
    }

    @Override
    public boolean onBeginScale(float x, float y) {
        return false;
    }

    @Override
    public void onEndScale() {
        // Do nothing
    }

    @Override
    public void onDown(float x, float y) {
        // Do nothing
    }

    @Override
    public void onUp() {
        // Do nothing
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    @Override
    public PresentationType getType() {
        return PresentationType.MANUAL_BURST_TRANSITION;
    }

    @Override
    public float getProgress() {
        // Progress is unsupported, matching isProgressSupported returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onUpdateSurfaceDimension() {
        // Refreshes the rectangles that resizeItemBounds reads, so it must run before frames use
        // mDisplayRect.
        calcScreen();
    }

    @Override
    public void onLayoutChanged(LayoutSettings layoutSettings) {
        // Top margin sums status bar, action bar and burst margin; e.g. 24 + 56 + 8 = 88 px, and a
        // bottom of 100 + 8 = 108 px gives a Y offset of 20 px and a vertical margin of 196 px.
        final int windowTopMarginPx = layoutSettings.getPxStatusBarHeight() + layoutSettings.mPxActionBarHeight
                + layoutSettings.mPxBurstWindowMargin;
        final int windowBottomMarginPx = layoutSettings.mPxActionLayerHeight + layoutSettings.mPxBurstWindowMargin;
        mYPositionOffsetPx = windowBottomMarginPx - windowTopMarginPx;
        mXPositionOffsetPx = layoutSettings.getAdjustHorizontalNavigationBarWidth();
        mWindowVerticalMarginPx = windowTopMarginPx + windowBottomMarginPx;
        // Each layout change restarts the transition from timePos 0 with the new values.
        startAnimation();
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    private void calcScreen() {
        mCamera.calcRectangleAtNearDepth(mScreenRect, mDepth);
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, mDepth, mDisplayRect);
    }

    @Override
    public boolean onBack() {
        // Cancels by stopping the path first, so no further frames run before the listener reacts.
        stopAnimation();
        mListener.onCanceledTransition();
        return true;
    }

    @Override
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        return false;
    }

    @Override
    public boolean onKeyUp() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        return false;
    }

    @Override
    public boolean onKeyDown() {
        return false;
    }

    @Override
    public boolean onKeyBack() {
        // Same cancel handling as onBack.
        stopAnimation();
        mListener.onCanceledTransition();
        return true;
    }

    private void addAnimationController() {
        // Guards calls made before start has set the image node.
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
        // Stopping first keeps a single path registered on the controller at a time.
        stopAnimation();
        mAnimationPath = new AnimationPath();
        mAnimationPathController.addAnimationPath(mAnimationPath);
        mAnimationPath.startAnimation();
    }

    private void stopAnimation() {
        // The null check makes stopping repeatable; stop, onBack and onKeyBack all call this.
        if (mAnimationPath != null) {
            mAnimationPath.stopAnimation();
            mAnimationPathController.removeAnimationPath(mAnimationPath);
            mAnimationPath = null;
        }
    }

    /**
     * Animation path for manual entry transition.
     */
    private class AnimationPath extends AnimationPathBase {

        private static final float ANIMATION_DURATION_MILLIS = 400f;

        /**
         * Animates transition
         */
        AnimationPath() {
            super(AnimationPath.class.getSimpleName(), ANIMATION_DURATION_MILLIS);
            // Ease-out time function, so most of the movement happens early in the 400 ms.
            setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
        }

        @Override
        public void updatePath(SceneNode target, float timePos) {
            ImageState sourceImageState = mImageNode.getState();
            // Bounds are resized before the transform is written, then the node applies the new
            // state without changing visibility.
            resizeItemBounds(timePos);
            updateTransform(sourceImageState, timePos);
            mImageNode.updateStateWithoutVisibility();

            // Only the frame reaching exactly 1.0 posts the end notification, which then runs
            // after the current update returns.
            if (timePos == 1.0f) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onTransitionAnimationEnd();
                    }
                });
            }
        }

        private void updateTransform(ImageNode.ImageState imageState, float timePos) {
            // Pixel amounts scale with timePos and truncate to whole pixels; e.g. timePos 0.5 with
            // a 20 px Y offset gives 10 px, converted to world height and halved so the centre
            // sits midway between unequal top and bottom margins.
            final float xPos = (mCamera.calcWidthAtNearDepth(mDepth, (int) (timePos * mXPositionOffsetPx)) * 0.5f);
            final float yPos = (mCamera.calcHeightAtNearDepth(mDepth, (int) (timePos * mYPositionOffsetPx)) * 0.5f);
            mAnimationImageState.mAlpha = 1.0f;
            mAnimationImageState.mPosition.set(xPos, yPos, 0);
            // Alpha and scale stay fixed at 1; only position animates.
            mAnimationImageState.mScale = 1.0f;
            imageState.set(mAnimationImageState);
        }

        private void resizeItemBounds(float timePos) {
            final float rectWidth = mDisplayRect.getWidth();
            final float rectHeight = mDisplayRect.getHeight();
            // Margins grow from 0 at timePos 0 to the full value at 1, so the item bounds shrink
            // from the whole display rect toward the window area.
            final float horiMargin = mCamera.calcWidthAtNearDepth(mDepth, (int) (timePos * mWindowHorizontalMarginPx));
            final float vertMargin = mCamera.calcHeightAtNearDepth(mDepth, (int) (timePos * mWindowVerticalMarginPx));
            mSlidingWindow.resizeItemBounds(rectWidth - horiMargin, rectHeight - vertMargin);
        }
    }

    /**
     * Listener for interaction with fullscreen when this transition mode is active.
     */
    public interface ManualBurstTransitionModeListener {

        /**
         * Called when the animation is done.
         */
        void onTransitionAnimationEnd();

        /**
         * Called if the back button is pressed before the animation has finished.
         */
        void onCanceledTransition();
    }

}
