/*
 * Pans, pinches, double-taps, flings and key-nudges the current image of a sliding window of image
 * nodes, while its neighbours stay hidden. One working pose, mZoomImage, holds the current image's
 * target position and scale. Gesture handlers change it through move, which caps each shift by the
 * image's edge gaps, and applyPosScale puts it on the current node; ImageAnimator eases nodes
 * toward poses when a change should animate. start or startUsingSnapshot must run before any
 * gesture, since they create the animator and bind the window, and stop clears both. Pinching
 * below unit scale with pinch-out exit enabled builds a white overlay that snapBack can turn into
 * an exit, and fast swipes at a horizontal edge on two gestures in a row ask the listener to leave
 * zoom.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.graphics.Point;

import com.sonyericsson.album.fullscreen.animation.ImageAnimator;
import com.sonyericsson.album.fullscreen.animation.ImageAnimator.Animation;
import com.sonyericsson.album.fullscreen.animation.InterruptibleImageStateAnimation;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;

public abstract class ImageZoomMode implements FullscreenPresentationMode {
    protected final Camera mCamera;
    protected final float mDepth;
    /**
     * Maximum zoom for images whose maximum display size is no more than twice the display size in
     * each dimension, and also the multiplier used for that test in getMaxZoom.
     */
    private static final float DEFAULT_ZOOMFACTOR = 2.0f;
    private static final float PINCHOUT_ZOOMFACTOR = 0.5f;
    private static final float DOUBLE_TAP_ANIMATION_TIME = 0.3f;
    /**
     * Distance of one arrow-key pan nudge, played over ANIMATION_DURATION_SECONDS.
     */
    private static final float HID_ANIMATION_DISTANCE = 0.08f;
    private static final float ANIMATION_DURATION_SECONDS = 0.5f;
    /**
     * Range of the ratio of new scale to the overzoom limit over which slowDownZoomIn damps
     * zoom-in; at three times the limit a pinch stops enlarging the image.
     */
    private static final float MAX_SNAPBACKZOOM = 3.0f;
    /**
     * Pinch may overshoot getMaxZoom by this factor; snapBackZoomPan clamps scale back to that
     * product.
     */
    private static final float MAX_OVERZOOM = 2.0f;
    private boolean mExitFullscreenOnPinchOut;
    private ImageAnimator mAnimator;
    private final ZoomModeListener mListener;
    private final boolean mPinchOutExitEnable;
    private SlidingWindow mSlidingWindow;
    /**
     * Pose of an unzoomed current image: opaque, at the origin, scale 1; zoom-out animations end
     * here.
     */
    protected final ImageState mCenteredImage = new ImageState();
    /**
     * Pose given to neighbours: transparent at the origin.
     */
    private final ImageState mHiddenImage = new ImageState();
    /**
     * Working pose of the current image while zoomed; every pan and scale edits this and
     * applyPosScale shows it.
     */
    private final ImageState mZoomImage = new ImageState();
    /**
     * Scratch copy that lets snapBackZoomPan restore the node's pose after measuring gaps.
     */
    private final ImageState mTmpState = new ImageState();
    private final Rectangle mScreenRect = new Rectangle();
    private final DisplayInfo mDisplayInfo;
    private boolean mIsZoomedIn = false;
    /**
     * mIsAtEdge is set by each scroll; onUp copies it into mStayedAtEdge, so an exit needs the
     * previous gesture to have ended at an edge too.
     */
    private boolean mIsAtEdge = false;
    private boolean mStayedAtEdge = false;
    /**
     * Minimum horizontal scroll velocity magnitude for lookForEdge to report an edge.
     */
    private static final float EDGE_THRESHOLD = 0.17f;
    /**
     * Written by takeSnapshotAndStop and read by startUsingSnapshot.
     */
    private PauseConfig mPauseConfig;
    private final ZoomInAnim mZoomInAnim = new ZoomInAnim();
    private final ZoomOutAnim mZoomOutAnim = new ZoomOutAnim();
    //"Relaxed" to cover some rounding error in calculations
    private static final float FLT_EPSILON = 1e-6f;

    /**
     * The screen rectangle is computed here at mDepth and again only in onUpdateSurfaceDimension.
     */
    public ImageZoomMode(Camera camera, ZoomModeListener listener, float depth,
            DisplayInfo displayInfo,
            boolean exitWhenPinchOut) {
        mCamera = camera;
        mDepth = depth;
        mListener = listener;
        mDisplayInfo = displayInfo;
        mPinchOutExitEnable = exitWhenPinchOut;

        mCenteredImage.mAlpha = 1.0f;
        mCenteredImage.mPosition.set(0, 0, 0);
        mCenteredImage.mScale = 1.0f;
        mCenteredImage.mWhite = 0;

        mHiddenImage.mAlpha = 0.0f;
        mHiddenImage.mPosition.set(0, 0, 0);
        mHiddenImage.mScale = 1.0f;
        mHiddenImage.mWhite = 0;

        calcScreen();
    }

    private void calcScreen() {
        mCamera.calcRectangleAtNearDepth(mScreenRect, mDepth);
    }

    /**
     * Stops running animations, then eases the current node to the centered pose and neighbours to
     * the hidden pose; a zero duration applies them at once. Needs mAnimator and mSlidingWindow
     * set first.
     */
    protected void initNodes(boolean ignoreAnimation, StateAction commonStateAction) {
        mAnimator.stopAll();
        float animDuration = ignoreAnimation
                ? 0.0f
                : ANIMATION_DURATION_SECONDS;
        animate(mSlidingWindow.getCurrent(), mCenteredImage, animDuration);
        animate(mSlidingWindow.getNext(), mHiddenImage, animDuration);
        animate(mSlidingWindow.getPrev(), mHiddenImage, animDuration);
    }

    /**
     * A null node, as when the window has no neighbour on that side, is skipped.
     */
    private void animate(ImageNode node, ImageState state, float duration) {
        if (node != null) {
            mAnimator.startAnim(new InterruptibleImageStateAnimation(node), node.getState(), state,
                    duration);
        }
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public void start(SlidingWindow slidingWindow, boolean skipAnimation,
            StateAction commonStateAction) {
        mSlidingWindow = slidingWindow;
        mIsZoomedIn = false;
        // The animator is built from the new window, so it must follow the assignment and precede
        // initNodes, which uses it.
        mAnimator = new ImageAnimator(mSlidingWindow);
        initNodes(skipAnimation, commonStateAction);
        // Copied after initNodes so panning starts from the centered pose, not from a pose left
        // over from earlier zooming.
        mZoomImage.set(mCenteredImage);
    }

    @Override
    public void takeSnapshotAndStop() {
        // Poses are copied before stop() destroys the animator and drops the window; a missing
        // neighbour leaves its field at a default ImageState.
        mPauseConfig = new PauseConfig();
        mPauseConfig.mCurrentState.set(mSlidingWindow.getCurrent().getState());
        if (mSlidingWindow.hasNext()) {
            mPauseConfig.mNextState.set(mSlidingWindow.getNext().getState());
        }
        if (mSlidingWindow.hasPrev()) {
            mPauseConfig.mPreviousState.set(mSlidingWindow.getPrev().getState());
        }
        stop();
    }

    @Override
    public boolean isSnapshotSupported() {
        return true;
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
        mSlidingWindow = slidingWindow;
        // A restored snapshot counts as zoomed, so the next double-tap zooms out.
        mIsZoomedIn = true;
        //Enable auto update resolution for the previously zoomed in image
        mSlidingWindow.getCurrent().setAutoUpdateResolutionEnabled(true);

        mAnimator = new ImageAnimator(mSlidingWindow);
        mAnimator.stopAll();

        //Init current and possible prev/next to last state kept in takeSnapshotAndStop()
        mZoomImage.set(mPauseConfig.mCurrentState);
        mSlidingWindow.getCurrent().setState(mPauseConfig.mCurrentState);
        if (mSlidingWindow.hasNext()) {
            mSlidingWindow.getNext().setState(mPauseConfig.mNextState);
        }
        if (mSlidingWindow.hasPrev()) {
            mSlidingWindow.getPrev().setState(mPauseConfig.mPreviousState);
        }
    }

    @Override
    public void stop() {
        // Afterwards mAnimator and mSlidingWindow are null; only the key handlers check for that,
        // so the other gesture handlers need start to run again first.
        mAnimator.destroy();
        mAnimator = null;
        mSlidingWindow = null;
    }

    @Override
    public void onLayoutChanged(LayoutSettings layoutSettings) {
        // Ignore layout setting changes
    }

    @Override
    public void onDown(float x, float y) {
        // Stop any fling animation that is running.
        mAnimator.stopAnim(mFlingAnim);
    }

    @Override
    public void onUp() {
        // Store whether the interaction ended at an edge.
        mStayedAtEdge = mIsAtEdge;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        // Flings are ignored while any animation runs, zoom animations included. Example:
        // velocityX 2 gives an x offset of 0.6 reached over one second.
        if (!mAnimator.isAnimating()) {
            float flingFactor = 0.3f * 1.0f;
            Vector3 endPosOffset = new Vector3(velocityX * flingFactor, velocityY * flingFactor,
                    0.0f);
            startFlingAnimation(endPosOffset, 1.0f);
            return true;
        }
        return false;
    }

    private void startFlingAnimation(Vector3 endPosOffset, float duration) {
        ImageState startState = mSlidingWindow.getCurrent().getState();
        // The end pose copies the start and shifts only the position, so scale is unchanged during
        // a fling.
        ImageState endState = new ImageState(startState);
        endState.mPosition.add(endPosOffset);

        // A new FlingAnim takes the node's present position as its baseline, so its first frame
        // delta is measured from where the image is shown.
        mFlingAnim = new FlingAnim();
        mAnimator.startAnim(mFlingAnim, startState, endState, duration);
    }

    @Override
    public float getProgress() {
        // Callers must check isProgressSupported, which returns false here.
        throw new RuntimeException("Image zoomer does not support progress");
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float velocityX, float velocityY) {
        // Scrolls are dropped while animating. move edits mZoomImage with edge-capped deltas,
        // applyPosScale shows it, then the edge check runs on the moved image.
        if (!mAnimator.isAnimating()) {
            move(distanceX, distanceY);
            applyPosScale();
            exitZoomModeIfNeeded(distanceX, distanceY, velocityX, velocityY);
            return true;
        }
        return false;
    }

    public void exitZoomModeIfNeeded(float distanceX, float distanceY, float velocityX,
            float velocityY) {
        // Exit needs this scroll at an edge and the previous gesture ended at an edge; positive
        // distanceX requires a previous image, negative a next one. Both flags are cleared so the
        // next exit needs fresh edge detection.
        mIsAtEdge = lookForEdge(distanceX, distanceY, velocityX, velocityY);

        // If at edge and fast swipe, exit zoom so previous or next can be shown
        if (mIsAtEdge && mStayedAtEdge && (distanceX > 0 && mSlidingWindow.getPrev() != null ||
                distanceX < 0 && mSlidingWindow.getNext() != null)) {
            mIsAtEdge = false;
            mStayedAtEdge = false;
            mListener.onExitZoomModeWhileZoomed();
        }
    }

    private boolean lookForEdge(float distanceX, float distanceY, float velocityX, float velocityY) {
        // True only when no horizontal shift is allowed, the horizontal velocity magnitude exceeds
        // 0.17, and horizontal motion beats vertical in both velocity and distance.
        return calculateEdgeLimitedDistance(distanceX, getLeftGap(), getRightGap()) == 0
                && Math.abs(velocityX) > EDGE_THRESHOLD
                && Math.abs(velocityX) > Math.abs(velocityY)
                && Math.abs(distanceX) > Math.abs(distanceY);
    }

    /**
     * Node's camera distance to the left minus half the image width at mZoomImage's scale, not the
     * node's, so gaps match the target scale. calculateEdgeLimitedDistance allows a pan only while
     * some gap is negative.
     */
    private float getLeftGap() {
        ImageNode node = mSlidingWindow.getCurrent();
        float halfWidth = node.getWidth() * 0.5f * mZoomImage.mScale;
        return node.getDistanceToLeft(mCamera) - halfWidth;
    }

    private float getRightGap() {
        ImageNode node = mSlidingWindow.getCurrent();
        float halfWidth = node.getWidth() * 0.5f * mZoomImage.mScale;
        return node.getDistanceToRight(mCamera) - halfWidth;
    }

    private float getTopGap() {
        ImageNode node = mSlidingWindow.getCurrent();
        float halfHeight = node.getHeight() * 0.5f * mZoomImage.mScale;
        // The subclass offset from getTopGapOffset is added, shifting where the top edge limit
        // falls.
        return node.getDistanceToTop(mCamera) - halfHeight + getTopGapOffset();
    }

    /**
     * Subclass hook, zero here; top and bottom offsets are also added to the item height on
     * resize.
     */
    protected float getTopGapOffset() {
        return 0.0f;
    }

    private float getBottomGap() {
        ImageNode node = mSlidingWindow.getCurrent();
        float halfHeight = node.getHeight() * 0.5f * mZoomImage.mScale;
        return node.getDistanceToBottom(mCamera) - halfHeight + getBottomGapOffset();
    }

    protected float getBottomGapOffset() {
        return 0.0f;
    }

    /**
     * For Y the bottom gap goes in the left slot and the top gap in the right, so distanceY is
     * capped the same way as distanceX.
     */
    private void move(float distanceX, float distanceY) {
        float limitedDistanceX = calculateEdgeLimitedDistance(distanceX, getLeftGap(),
                getRightGap());
        mZoomImage.mPosition.x += limitedDistanceX;

        float limitedDistanceY = calculateEdgeLimitedDistance(distanceY, getBottomGap(),
                getTopGap());
        mZoomImage.mPosition.y += limitedDistanceY;
    }

    /**
     * Example: left 0.2, right -0.5 gives -min(0.2, 0.5) = -0.2; left 0.1, right 0.3 gives (0.3 -
     * 0.1) / 2 = 0.1, splitting the space evenly; two non-positive gaps give 0.
     */
    private float getSnapBackDistance(float leftGap, float rightGap) {
        if (leftGap > 0.0f || rightGap > 0.0f) {
            if (leftGap < 0.0f && Math.abs(leftGap) > Math.abs(rightGap)) {
                return Math.min(-leftGap, rightGap);
            } else if (rightGap < 0.0f && Math.abs(rightGap) > Math.abs(leftGap)) {
                return -Math.min(leftGap, -rightGap);
            }
            return (rightGap - leftGap) * 0.5f;
        }
        return 0.0f;
    }

    private void snapBackZoomPan() {
        // Example: max zoom 2 gives a limit of 4; scale 5 gives zoomScale 0.8, so position (1,
        // 0.5) becomes (0.8, 0.4) and scale 4, keeping the offset in proportion to the scale.
        float maxZoom = getMaxZoom() * MAX_OVERZOOM;
        boolean adjusted = false;
        if (mZoomImage.mScale > maxZoom) {
            float zoomScale = maxZoom / mZoomImage.mScale;
            mZoomImage.mPosition.x *= zoomScale;
            mZoomImage.mPosition.y *= zoomScale;
            mZoomImage.mScale = maxZoom;
            adjusted = true;
        }

        // The gap getters read the node's distances through the camera, so the node briefly takes
        // the target pose for measuring and is then restored, letting the animation start from the
        // pose on screen.
        mTmpState.set(mSlidingWindow.getCurrent().getState());
        mSlidingWindow.getCurrent().setState(mZoomImage);
        float leftGap = getLeftGap();
        float rightGap = getRightGap();
        float horizontalSnapBack = getSnapBackDistance(leftGap, rightGap);

        float bottomGap = getBottomGap();
        float topGap = getTopGap();
        float verticalSnapBack = getSnapBackDistance(bottomGap, topGap);
        mSlidingWindow.getCurrent().setState(mTmpState);

        if (Math.abs(horizontalSnapBack) > 0.0f || Math.abs(verticalSnapBack) > 0.0f) {
            adjusted = true;
            mZoomImage.mPosition.x += horizontalSnapBack;
            mZoomImage.mPosition.y += verticalSnapBack;
        }

        // Animates only when scale was clamped or a snap-back offset is non-zero.
        if (adjusted) {
            animate(mSlidingWindow.getCurrent(), mZoomImage, ANIMATION_DURATION_SECONDS);
        }
    }

    /**
     * Returns 0 when neither gap is negative, so an image that fits does not pan. Examples: l
     * -0.3, r 0.1, distance 0.5 gives 0.1 and distance -0.5 gives 0; l -0.3, r -0.2 gives 0.3 for
     * distance 0.5 and -0.2 for distance -0.5.
     */
    private float calculateEdgeLimitedDistance(float distance, float leftGap, float rightGap) {
        float l = leftGap;
        float r = rightGap;

        //Treat very small gaps to ignore rounding errors
        if (Math.abs(l) < FLT_EPSILON) {
            l = 0;
        }
        if (Math.abs(r) < FLT_EPSILON) {
            r = 0;
        }

        return l < 0.0f || r < 0.0f ?
        //Snap back
                l > 0.0f && distance < 0.0f ? -Math.min(-distance, l) : r > 0.0f && distance > 0.0f
                        ? Math.min(distance, r)
                        //In case to respect overzoom (e.g by pinch-out), allow pan within overzoomed limit
                        : l < 0.0f && distance > 0.0f ? Math.min(-l, distance) :
                                r < 0.0f && distance < 0.0f ? -Math.min(-r, -distance) : 0.0f
                : 0.0f;

    }

    /**
     * Steps the sliding window to the item at the index while staying zoomed: the new current
     * item takes the present pan and zoom state and its neighbours are hidden.
     * @param index The index of the item to show.
     */
    @Override
    public void moveTo(int index) {
        ImageNode current = mSlidingWindow.getCurrent();
        if (current == null || current.getIndex() == index) {
            return;
        }
        mAnimator.stopAll();
        // Example: current index 5 and index 3 give steps -2, so two moveToPrev calls, each
        // followed by loading and releasing.
        int steps = index - current.getIndex();
        for (int i = 0; i < Math.abs(steps); i++) {
            if (steps > 0) {
                mSlidingWindow.moveToNext();
            } else {
                mSlidingWindow.moveToPrev();
            }
            mSlidingWindow.loadUnLoaded();
            mSlidingWindow.releaseOld();
        }
        if (mSlidingWindow.getNext() != null) {
            mSlidingWindow.getNext().setState(mHiddenImage);
        }
        if (mSlidingWindow.getPrev() != null) {
            mSlidingWindow.getPrev().setState(mHiddenImage);
        }
        if (mSlidingWindow.getCurrent() != null) {
            // The new current node takes mZoomImage as it stands, without animation.
            applyPosScale();
        }
    }

    private void applyPosScale() {
        mSlidingWindow.getCurrent().setState(mZoomImage);
    }

    @Override
    public boolean onBeginScale(float focusX, float focusY) {
        // Records whether the pinch starts at unit scale; only then may snapBack exit through
        // pinch-out. While animating the pinch is refused and mIsZoomedIn is left unchanged.
        if (Math.abs(mZoomImage.mScale - 1.0f) > FLT_EPSILON) {
            mExitFullscreenOnPinchOut = false;
        } else {
            mExitFullscreenOnPinchOut = true;
        }
        if (!mAnimator.isAnimating()) {
            mIsZoomedIn = true;
            return true;
        }
        return false;
    }

    private float getMaxZoom() {
        // Example: max photo 4000x3000 on a 1080x1920 display; 4000 > 2160, so the ratios reduce
        // to 4000/1080 ≈ 3.70 and 3000/1920 ≈ 1.56, and 3.70 is returned.
        Point ds = mDisplayInfo.getMaxDisplaySize();
        int width = ds.x;
        int height = ds.y;
        int maxPhotoWidth = mSlidingWindow.getCurrent().getMaxDisplayWidthPixels();
        int maxPhotoHeight = mSlidingWindow.getCurrent().getMaxDisplayHeightPixels();
        if (maxPhotoWidth > width * DEFAULT_ZOOMFACTOR
                || maxPhotoHeight > height * DEFAULT_ZOOMFACTOR) {
            // Large image: derive the maximum zoom from its maximum display size
            int imageWidth = mSlidingWindow.getCurrent().getImageDefaultDisplayWidthPixels();
            int imageHeight = mSlidingWindow.getCurrent().getImageDefaultDisplayHeightPixels();
            float ratWidth = (float) maxPhotoWidth / (float) imageWidth
                    * ((float) imageWidth / (float) width);
            float ratHeight = (float) maxPhotoHeight / (float) imageHeight
                    * ((float) imageHeight / (float) height);
            return Math.max(ratWidth, ratHeight);
        }
        return DEFAULT_ZOOMFACTOR;

    }

    /**
     * Example with a limit of 4: scale 6 and factor 1.1 give delta 1.65, so the factor becomes 1 +
     * 0.1 × (1 − 1.65/3) = 1.045. At delta 3 or more the factor becomes 1; zoom-out factors pass
     * unchanged.
     */
    private float slowDownZoomIn(float zoomFactor) {
        float verySlowStartFactor = MAX_SNAPBACKZOOM;
        float target = getMaxZoom() * MAX_OVERZOOM;
        float newScale = mZoomImage.mScale * zoomFactor;
        float delta = newScale / target;

        if (delta > 1.0f && zoomFactor > 1.0f) {
            zoomFactor = 1.0f + (zoomFactor - 1.0f) * (1.0f - Math.min(verySlowStartFactor, delta)
                    / verySlowStartFactor);
        }
        return zoomFactor;
    }

    @Override
    public boolean onScale(Ray positionRay, float focusX, float focusY, float currentScrollX,
            float currentScrollY, float factor, float newDistance) {

        // Position is scaled by the same factor, so the offset grows with the image around the
        // center.
        factor = slowDownZoomIn(factor);
        mZoomImage.mScale *= factor;

        mZoomImage.mPosition.x *= factor;
        mZoomImage.mPosition.y *= factor;

        if (mZoomImage.mScale < 1.0f) {
            // Example: factor 0.9 with white 0 gives white 0.1; white is capped at 0.5. Scale and
            // position are then pinned to the centered pose.
            if (mPinchOutExitEnable) {
                float alpha = mZoomImage.mWhite + (1.0f - factor);
                alpha = Math.min(0.5f, alpha);
                mZoomImage.mWhite = alpha / 1.0f;
            }
            mZoomImage.mScale = 1.0f;
            mZoomImage.mPosition.set(mCenteredImage.mPosition);
        } else {
            // This will slowly fade away white
            if (mZoomImage.mWhite > 0.0f) {
                // While white remains, scale and position stay pinned to the centered pose, so
                // pinching back in first fades the white by 0.02 per call before zoom resumes.
                if (mPinchOutExitEnable) {
                    float fadeSpeed = 0.02f;
                    mZoomImage.mWhite = Math.max(0.0f, mZoomImage.mWhite - fadeSpeed);
                }
                mZoomImage.mScale = 1.0f;
                mZoomImage.mPosition.set(mCenteredImage.mPosition);
            }
        }

        /* Move */
        move(currentScrollX, currentScrollY);
        // Focus correction: factor 1.2 and focusX 0.5 give m -0.2 and a shift of -0.1, countering
        // the scaling of position about the center.
        float m = (1.0f - factor);
        move(focusX * m, focusY * m);
        applyPosScale();
        return true;
    }

    @Override
    public void onEndScale() {
        // End of a pinch decides between exit, zoom-out or pan snap-back.
        snapBack();
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if (!mAnimator.isAnimating()) {
            float zoomFactor = getMaxZoom();
            // The double-tap target is the max zoom; with a max zoom of 1, or when already zoomed,
            // a double-tap zooms out.
            if (mIsZoomedIn || zoomFactor == 1.0f) {
                exitAnimateZoom();
            } else {
                ImageNode current = mSlidingWindow.getCurrent();
                ImageState imageState = current.getState();
                // Scale is set before move so the gap getters measure at the target scale.
                // Example: tap x 0.2, position 0, scale 1, max zoom 2 gives deltaX 0.2 and a
                // requested shift of 0.4, capped by the gaps.
                mZoomImage.mScale = zoomFactor;
                mZoomImage.mPosition.x = imageState.mPosition.x;
                mZoomImage.mPosition.y = imageState.mPosition.y;
                float deltaX = x - mZoomImage.mPosition.x * imageState.mScale;
                float deltaY = y - mZoomImage.mPosition.y * imageState.mScale;
                move(deltaX * mZoomImage.mScale, deltaY * mZoomImage.mScale);
                mAnimator.startAnim(mZoomInAnim.set(current), imageState, mZoomImage,
                        DOUBLE_TAP_ANIMATION_TIME);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    @Override
    public boolean onKeyBack() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        // The null check covers key events after stop.
        if (mAnimator != null) {
            mAnimator.stopAnim(mFlingAnim);
            // Right nudges by -0.08 in x and left by +0.08; up nudges -0.08 in y and down +0.08. A
            // running fling is stopped first.
            startFlingAnimation(new Vector3(-HID_ANIMATION_DISTANCE, 0.0f, 0.0f),
                    ANIMATION_DURATION_SECONDS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        if (mAnimator != null) {
            mAnimator.stopAnim(mFlingAnim);
            startFlingAnimation(new Vector3(HID_ANIMATION_DISTANCE, 0.0f, 0.0f),
                    ANIMATION_DURATION_SECONDS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp() {
        if (mAnimator != null) {
            mAnimator.stopAnim(mFlingAnim);
            startFlingAnimation(new Vector3(0.0f, -HID_ANIMATION_DISTANCE, 0.0f),
                    ANIMATION_DURATION_SECONDS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown() {
        if (mAnimator != null) {
            mAnimator.stopAnim(mFlingAnim);
            startFlingAnimation(new Vector3(0.0f, HID_ANIMATION_DISTANCE, 0.0f),
                    ANIMATION_DURATION_SECONDS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public void onUpdateSurfaceDimension() {
        // Ignored before start or after stop.
        if (mSlidingWindow != null) {
            // Update screen rect
            calcScreen();

            // Save the size of the image before the change of dimensions
            float oldWidth = mSlidingWindow.getCurrent().getWidth();
            float oldHeight = mSlidingWindow.getCurrent().getHeight();

            // Resize item to match the new screen rect
            float heightAdjustment = getTopGapOffset() + getBottomGapOffset();
            // Item height includes the gap offsets, which are zero unless a subclass overrides
            // them.
            float height = mScreenRect.getHeight() + heightAdjustment;
            mSlidingWindow.resizeItemBounds(mScreenRect.getWidth(), height);

            // Scale image position to match the new screen bounds
            float newWidth = mSlidingWindow.getCurrent().getWidth();
            float newHeight = mSlidingWindow.getCurrent().getHeight();
            // Example: width 2 to 3 turns position x 0.4 into 0.6, keeping the same relative view.
            mZoomImage.mPosition.mul(newWidth / oldWidth, newHeight / oldHeight, 1.0f);

            applyPosScale();
        }
    }

    private void snapBack() {
        // White at or above 0.5 on a pinch begun at unit scale exits through the listener, and any
        // lower white zooms out. Without pinch-out exit, a scale of 1 or less zooms out. Anything
        // else snaps scale and pan back.
        if (mZoomImage.mWhite > 0.0f && mPinchOutExitEnable) {
            if (mZoomImage.mWhite >= 0.5f && mExitFullscreenOnPinchOut) {
                mListener.onExitZoomModeByPinchOut();
            } else {
                exitAnimateZoom();
            }
        } else if (mZoomImage.mScale <= 1.0f && !mPinchOutExitEnable) {
            exitAnimateZoom();
        } else {
            snapBackZoomPan();
        }
    }

    private void exitAnimateZoom() {
        // The flag is cleared at the start, so an interrupted zoom-out still leaves the mode
        // unzoomed; the listener is told in ZoomOutAnim.finished.
        mIsZoomedIn = false;
        mAnimator.startAnim(mZoomOutAnim.set(mSlidingWindow.getCurrent()), mSlidingWindow
                .getCurrent()
                .getState(), mCenteredImage, DOUBLE_TAP_ANIMATION_TIME);
    }

    /**
     * Marks the mode zoomed when done or stopped; on a stop mZoomImage takes the pose reached, so
     * later gestures continue from it.
     */
    private class ZoomInAnim extends InterruptibleImageStateAnimation {

        @Override
        public void stopped(float time, ImageState imageState) {
            super.finished(imageState);
            mZoomImage.set(imageState);
            mIsZoomedIn = true;
        }

        @Override
        public void finished(ImageState imageState) {
            super.finished(imageState);
            mIsZoomedIn = true;
        }
    }

    /**
     * On a stop, mZoomImage takes the pose reached; on finish the listener's onExitZoomMode is
     * called.
     */
    private class ZoomOutAnim extends InterruptibleImageStateAnimation {

        @Override
        public void stopped(float time, ImageState imageState) {
            super.stopped(time, imageState);
            mZoomImage.set(imageState);
        }

        @Override
        public void finished(ImageState imageState) {
            super.finished(imageState);
            mListener.onExitZoomMode();
        }
    }

    /**
     * The animator interpolates a pose that is never shown directly; update turns each frame's
     * position change into a delta passed through move, so edges still cap the fling and the node
     * keeps showing mZoomImage.
     */
    private class FlingAnim implements Animation {
        private float mPrevXPos = 0.0f;
        private float mPrevYPos = 0.0f;

        public FlingAnim() {
            mPrevXPos = mSlidingWindow.getCurrent().getState().mPosition.x;
            mPrevYPos = mSlidingWindow.getCurrent().getState().mPosition.y;
        }

        @Override
        public boolean update(float time, ImageState imageState) {
            float currentXPos = imageState.mPosition.x;
            float currentYPos = imageState.mPosition.y;
            // Example: baseline x 0.2 and frame x 0.35 give deltaX 0.15, and 0.35 becomes the next
            // baseline.
            float deltaX = currentXPos - mPrevXPos;
            float deltaY = currentYPos - mPrevYPos;
            mPrevXPos = currentXPos;
            mPrevYPos = currentYPos;

            move(deltaX, deltaY);
            applyPosScale();
            return true;
        }

        @Override
        public void finished(ImageState imageState) {
            // Empty method.
        }

        @Override
        public void stopped(float time, ImageState imageState) {
            // Empty method.
        }

        @Override
        public void resumed(ImageState imageState) {
            // Empty method.
        }

        @Override
        public void paused(ImageState imageState) {
            // Empty method.
        }

        @Override
        public boolean useFixedFrameRate() {
            return false;
        }

        @Override
        public void setFixedFrameRate(boolean useFixedFrameRate) {

        }

        @Override
        public void cancelled(float time, ImageState imageState) {
            // Empty method.
        }
    }

    /**
     * onExitZoomModeByPinchOut comes from snapBack, onExitZoomMode after a zoom-out animation
     * finishes, onExitZoomModeWhileZoomed from the edge-swipe check in exitZoomModeIfNeeded.
     */
    public interface ZoomModeListener {
        void onExitZoomModeByPinchOut();

        void onExitZoomMode();

        void onExitZoomModeWhileZoomed();
    }

    /**
     * Most recent fling, set in startFlingAnimation and stopped by onDown and the key nudges; it
     * is null until the first fling or nudge.
     */
    private FlingAnim mFlingAnim;

    /**
     * Configuration kept in {@link #takeSnapshotAndStop()} and used in
     * {@link #startUsingSnapshot(SlidingWindow)}.
     */
    private static class PauseConfig {
        /**
         * The neighbour fields keep a default ImageState when that neighbour did not exist at
         * snapshot time.
         */
        ImageState mCurrentState = new ImageState();
        ImageState mPreviousState = new ImageState();
        ImageState mNextState = new ImageState();
    }
}
