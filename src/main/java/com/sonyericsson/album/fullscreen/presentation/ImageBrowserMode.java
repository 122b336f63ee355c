/*
 * Handles touch, fling and arrow-key browsing between the current image and its previous and next
 * neighbors in a SlidingWindow, animating their ImageStates with an ImageAnimator. A gesture runs
 * onDown, then onScroll, then onUp or onFling. The first scroll step picks one of two paths:
 * horizontal browsing, where a TouchAnimator drags the images and feeds its progress into the
 * browse animations, or a vertical sloppy-back drag that whitens the image and is handed to the
 * BrowseModeListener. On release, a small drag snaps back, while a larger drag or a fling starts a
 * browse animation that changes focus at once and swaps the window when the move-out animation
 * finishes. When the listener refuses a change, the current image only moves out and waits for
 * keyguard dismissal, then either completes the browse or snaps back. start must be called before
 * the gesture and key callbacks, since it binds the window and the animator.
 */
package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.animation.ImageAnimator;
import com.sonyericsson.album.fullscreen.animation.ImageStateAnimation;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Presentation mode for scrolling back and forth between images.
 */
public class ImageBrowserMode implements FullscreenPresentationMode {
    /**
     * These durations are in seconds, the same unit as INTRO_FADE_DUR_SEC, since all of them are
     * passed as the duration argument of ImageAnimator.startAnim. The incoming neighbor always
     * uses MOVE_ANIMATION_TIME, even when the current image leaves with FLING_ANIMATION_TIME.
     */
    private static final float SNAPBACK_ANIMATION_TIME = 0.3f;
    private static final float MOVE_ANIMATION_TIME = 0.7f;
    private static final float FLING_ANIMATION_TIME = 0.7f;
    /**
     * With this start at 0, the offset progress fed to the neighbor animations equals the raw
     * touch progress. The three guarded blocks in onProgress therefore run for any progress of
     * zero or more.
     */
    private static final float SOUND_PHOTO_STEP_START = 0;
    /**
     * A vertical step at least this long, seen while in sloppy-back mode, makes the next onUp
     * report a sloppy back instead of browsing.
     */
    private static final float SLOPPYBACK_DISTANCE_THRESHOLD = 0.15f;
    /**
     * The rate is about 3.33 per unit, which makes the white overlay reach its 0.5 cap exactly at
     * the sloppy-back threshold. A vertical step of 0.06 gives 0.2 white, and 0.15 or more gives
     * 0.5.
     */
    private static final float SLOPPYBACK_DISTANCE_WHITE_RATE = 0.5f / SLOPPYBACK_DISTANCE_THRESHOLD;
    /**
     * A fling counts as sloppy back when its horizontal speed is below the vertical speed divided
     * by this ratio; see detectSloppyBack.
     */
    private static final float SLOPPY_BACK_FLING_VELOCITY_Y_RATIO = 2.5f;
    /**
     * Half-width, in degrees, of the cone around vertical. A first scroll step whose angle lies
     * between 70 and 110 degrees puts the gesture in sloppy-back mode.
     */
    private static final int SLOPPYBACK_START_DEGREE_THRESHOLD = 20;

    /**
     * Visible rectangle at mDepth, filled by calcScreen and handed to the touch animator as its
     * screen dimensions.
     */
    private final Rectangle mScreenRect = new Rectangle();
    /**
     * Display area at mDepth. Its width sets the hidden-left offset and getAdjustmentLeft, and its
     * larger side sets mDistance.
     */
    private final Rectangle mDisplayRect = new Rectangle();

    /**
     * Set during a sloppy-back scroll once a vertical step reaches the threshold, then read and
     * cleared in onUp. Each step overwrites it, so a later shorter step clears it again.
     */
    private boolean mDetectSloppyBackDistance;

    private final float mDepth;
    private final Camera mCamera;

    /**
     * Mirrors the last value sent to ImageNode.slowDownTiling, so that slowDownTiling forwards
     * only actual changes.
     */
    private boolean mIsTilingSlowedDown;

    /**
     * Down position from onDown. It becomes the touch animator's start point when the first normal
     * scroll step arrives.
     */
    private float mDownX;
    private float mDownY;

    /**
     * Per-gesture mode. It stays PARTIAL until the first scroll step chooses NORMAL (horizontal
     * browsing) or SLOPPYBACK (vertical drag), and onDown and onUp reset it to PARTIAL.
     */
    private enum ScrollMode {
        PARTIAL,
        NORMAL,
        SLOPPYBACK
    }

    /**
     * Null until the first onDown. While it is null, updateScrollMode picks no mode and onScroll
     * takes the browsing path.
     */
    private ScrollMode mScrollMode;

    private final BrowseModeListener mListener;
    private DisplayInfo mDisplayInfo;

    /**
     * Restricted state feature is now using only for lock screen. This mode is used to set
     * the image position to the proper state when the device is going to locked mode.
     */
    private enum BrowseMode {
        NORMAL,
        RESTRICTED,
    }

    /**
     * Twice the larger side of the display rect, used to scale the fling vector in snapToNext.
     */
    private float mDistance;

    private SlidingWindow mSlidingWindow;
    private ImageAnimator mAnimator;

    /**
     * mCurrentAnim moves the focused image out and also holds the gesture direction. mPrevAnim and
     * mNextAnim bring a neighbor in, and the three snap-back animations return each node to rest.
     * The touch listener updates the from-values of all six as the finger moves.
     */
    private final MoveOutCurAnim mCurrentAnim;
    private final ValueAnimation mPrevAnim;
    private final ValueAnimation mNextAnim;
    private final SnapBackCurrentAnim mSnapBackCurrent;
    private final ValueAnimation mSnapBackPrev;
    private final ValueAnimation mSnapBackNext;

    private final TouchAnimator mTouchAnimator;
    /**
     * Last progress reported by the touch animator. decideWayToMove uses it to choose between
     * snapping back and changing image, and getProgress exposes it.
     */
    private float mTouchProgress = 0;

    /**
     * Target states rebuilt by calcScreen. Centered is opaque at the origin, hidden-center is
     * transparent one unit back in z, and hidden-left is opaque one display width to the left; the
     * restricted variants are transparent.
     */
    private final ImageState mCenteredImage = new ImageState();
    private final ImageState mHiddenImageCenter = new ImageState();
    private final ImageState mHiddenImageLeft = new ImageState();
    /**
     * Copy of the current node's state, taken when initNodes runs for a touch scroll. snapBack
     * returns the current image to this state instead of mCenteredImage and then clears it; a
     * started browse animation clears it too.
     */
    private ImageState mSaveCurrentStateOnStart;
    /**
     * Scratch state for a hidden-left target shifted by getAdjustmentLeft. It is overwritten from
     * a base state before each use.
     */
    private final ImageState mAdjustedHiddenImageLeft = new ImageState();
    private final ImageState mCenteredImageForRestricted = new ImageState();
    private final ImageState mHiddenImageLeftForRestricted = new ImageState();

    /**
     * Becomes RESTRICTED while a swipe waits for keyguard dismissal, and MoveOutCurAnim.finished
     * skips the window swap in that mode. startBrowseAnim and snapBackForRestricted set it back to
     * NORMAL.
     */
    private BrowseMode mBrowseMode = BrowseMode.NORMAL;

    private static final float INTRO_FADE_DUR_SEC = 0.4f;
    private static final float TILE_SPEED_LIMIT = 0.8f;

    /**
     * Bridges touch progress to the browse animations. A progress of 0.3 gives the current-image
     * animations a from-value of 0.7 and the neighbor animations 0.3. Only the neighbor lying in
     * the current direction is stepped.
     */
    private final TouchAnimator.Listener mTouchListener = new TouchAnimator.Listener() {

        @Override
        public void onProgress(float progress) {
            mTouchProgress = progress;
            final float remainingProgress = 1.0f - progress;
            final float newProgress = progress - SOUND_PHOTO_STEP_START;
            mCurrentAnim.setFromValue(remainingProgress);
            mSnapBackCurrent.setFromValue(remainingProgress);
            if (progress >= SOUND_PHOTO_STEP_START) {
                mPrevAnim.setFromValue(newProgress);
                mSnapBackPrev.setFromValue(newProgress);
            }
            if (progress >= SOUND_PHOTO_STEP_START) {
                mNextAnim.setFromValue(newProgress);
                mSnapBackNext.setFromValue(newProgress);
            }
            mCurrentAnim.animateAnimated();
            if (progress >= SOUND_PHOTO_STEP_START) {
                // DIR_LEFT means moving toward the next image, as in changeFocus, so only the next
                // node is advanced; any other direction advances the previous one.
                if (mCurrentAnim.getDirection() == TouchAnimator.DIR_LEFT) {
                    mNextAnim.animateAnimated();
                } else {
                    mPrevAnim.animateAnimated();
                }
            }

        }

        @Override
        public void onDirectionChange(int direction) {
            // Keeps the move-out animation's direction in step with the finger, so that
            // decideWayToMove and snapToNext read the latest direction.
            mCurrentAnim.setDirection(direction);
            mListener.onScrollDirectionChanged(direction);
        }

        @Override
        public void onInitialDirectionEstablished(int direction) {
            // Initial direction flagged...
            mCurrentAnim.setDirection(direction);
            mListener.onInitialDirectionEstablished(direction);
        }
    };

    /**
     * Constructor.
     * @param displayInfo information about display.
     * @param camera the Scenic camera to use.
     * @param depth z position in depth.
     * @param listener the listener
     */
    public ImageBrowserMode(DisplayInfo displayInfo, Camera camera, float depth,
            BrowseModeListener listener) {
        mDisplayInfo = displayInfo;
        mCamera = camera;
        mDepth = depth;
        mListener = listener;
        // Must run before the touch animator receives mScreenRect, because it fills the rectangles
        // and all the target states.
        calcScreen();

        mCurrentAnim = new MoveOutCurAnim();
        // The anonymous subclasses only delegate update to ValueAnimation. The constructor
        // argument is 1 for the incoming-neighbor and snap-back-current animations, and 0 for the
        // move-out and neighbor snap-back ones.
        mPrevAnim = new ValueAnimation(1) {
            @Override
            public boolean update(final float progress, ImageState state) {
                return super.update(progress, state);
            }
        };
        mNextAnim = new ValueAnimation(1) {
            @Override
            public boolean update(final float progress, ImageState state) {
                return super.update(progress, state);
            }
        };
        mSnapBackCurrent = new SnapBackCurrentAnim();
        mSnapBackNext = new ValueAnimation(0) {
            @Override
            public boolean update(final float progress, ImageState state) {
                return super.update(progress, state);
            }
        };
        mSnapBackPrev = new ValueAnimation(0) {
            @Override
            public boolean update(final float progress, ImageState state) {
                return super.update(progress, state);
            }
        };
        // Destinations start as the normal set. onScroll swaps in the restricted set on each step
        // while the listener refuses a change.
        mTouchAnimator = new TouchAnimator(mTouchListener);
        mTouchAnimator.setDestinationStates(mHiddenImageCenter, mHiddenImageLeft, mCenteredImage);
        mTouchAnimator.setScreenDimensions(mScreenRect);
        mIsTilingSlowedDown = false;
    }

    /**
     * Forwards to the shared ImageNode setting only when the requested value differs from
     * mIsTilingSlowedDown, so repeated calls with the same value from scroll steps and animation
     * updates are dropped.
     */
    private void slowDownTiling(boolean slowDown) {
        if (slowDown != mIsTilingSlowedDown) {
            ImageNode.slowDownTiling(slowDown);
            mIsTilingSlowedDown = slowDown;
        }
    }
    @Override
    public void start(SlidingWindow slidingWindow, boolean forceUpdate, StateAction action) {
        mSlidingWindow = slidingWindow;
        // A new ImageAnimator is made for each start and bound to the given window. initNodes must
        // follow it, because it stops and starts animations on that animator.
        mAnimator = new ImageAnimator(mSlidingWindow);
        initNodes(action);
        final ImageNode currentImageNode = mSlidingWindow.getCurrent();

        addFirstImageShownCondition(currentImageNode);

        // Without forceUpdate, the current image is set to the hidden-center state and faded to
        // center once its texture arrives with error 0. Any other error leaves the node where
        // initNodes put it.
        if (!forceUpdate) {
            currentImageNode.setListener(new ImageNode.TextureLoadListener() {
                @Override
                public void onTextureReceived(int error) {
                    if (error == 0) {
                        currentImageNode.getState().set(mHiddenImageCenter);
                        animate(currentImageNode, mCenteredImage, INTRO_FADE_DUR_SEC);
                    }
                }
            });
        }
    }

    /**
     * One-shot condition: it removes itself after reporting success or failure, so the listener
     * hears about the first image of this start only once. A not-handled result keeps it in place.
     */
    private void addFirstImageShownCondition(final ImageNode node) {
        node.setPreviewAvailableCondition(new ImageCondition() {
            @Override
            public void onFulfilled() {
                mListener.onShowImageCompleted(mSlidingWindow.getCurrent());
                node.setPreviewAvailableCondition(null);
            }

            @Override
            public void onNotHandled() {
                // do nothing
            }

            @Override
            public void onPreviewFailed() {
                mListener.onShowImageFailed(mSlidingWindow.getCurrent());
                node.setPreviewAvailableCondition(null);
            }
        });
    }

    @Override
    public void takeSnapshotAndStop() {
        // Snapshots are not supported, matching isSnapshotSupported returning false, and both
        // snapshot entry points throw IllegalStateException.
        throw new IllegalStateException(ImageBrowserMode.class.getSimpleName()
                + " does not support taking snapshot");
    }

    @Override
    public void startUsingSnapshot(SlidingWindow snapshot) {
        throw new IllegalStateException(ImageBrowserMode.class.getSimpleName()
                + " does not support using snapshot");
    }

    @Override
    public void stop() {
        // Valid only after start, which sets mSlidingWindow and mAnimator. Clearing the texture
        // listener keeps a late texture from starting the intro fade.
        ImageNode current = mSlidingWindow.getCurrent();
        if (current != null) {
            current.setListener(null);
        }
        mTouchAnimator.stop(true);
        mAnimator.destroy();
    }

    @Override
    public void onUp() {
        // decideWayToMove must run before mTouchProgress is reset below, because it reads that
        // progress to choose between snapping back and changing image.
        if (mDetectSloppyBackDistance) {
            mListener.onSloppyBack();
        } else {
            decideWayToMove();
        }
        mTouchProgress = 0;
        mDetectSloppyBackDistance = false;
        mScrollMode = ScrollMode.PARTIAL;
        // Removes any white overlay left from a sloppy-back drag.
        setWhiteFade(0.0f);
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onKeyBack() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        // Finishing the running move-out and incoming animations first lets a quick second key
        // press start from settled states.
        if (mAnimator.isAnimating()) {
            mAnimator.finishAnim(mCurrentAnim);
            mAnimator.finishAnim(mNextAnim);
        }
        if (mSlidingWindow.hasNext()) {
            ImageNode next = mSlidingWindow.getNext();
            // The next image enters from the hidden-center state (transparent and behind) and
            // fades to the center.
            next.getState().set(mHiddenImageCenter);
            mCurrentAnim.setDirection(TouchAnimator.DIR_LEFT);
            startAnimationForKeyevent();
        }
        // The key press is reported as handled even when there is no next image.
        return true;
    }

    @Override
    public boolean onKeyLeft() {
        if (mAnimator.isAnimating()) {
            mAnimator.finishAnim(mCurrentAnim);
            mAnimator.finishAnim(mPrevAnim);
        }
        if (mSlidingWindow.hasPrev()) {
            // The previous image is placed just left of the display, shifted by getAdjustmentLeft
            // for its own width, and then slides in.
            mAdjustedHiddenImageLeft.set(mHiddenImageLeft);
            mAdjustedHiddenImageLeft.mPosition.x += getAdjustmentLeft(mSlidingWindow.getPrev());
            ImageNode prev = mSlidingWindow.getPrev();
            prev.getState().set(mAdjustedHiddenImageLeft);
            mCurrentAnim.setDirection(TouchAnimator.DIR_RIGHT);
            startAnimationForKeyevent();
        }
        return true;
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
    public boolean onBeginScale(float focusX, float focusY) {
        return false;
    }

    @Override
    public void onEndScale() {
        // Do nothing

    }

    @Override
    public boolean onScale(Ray startFocusRay, float anchorX, float anchorY, float startWidth,
             float startHeight, float width, float height) {
        return false;
    }

    @Override
    public void onDown(float x, float y) {
        mDownX = x;
        mDownY = y;
        // Finishing animations here lets onScroll, which ignores steps while mAnimator is
        // animating, act on the new gesture.
        mAnimator.finishAll();
        mDetectSloppyBackDistance = false;
        mScrollMode = ScrollMode.PARTIAL;
        setWhiteFade(0.0f);
    }

    @Override
    public boolean onScroll(float currentX, float currentY, float distanceX, float distanceY) {
        // Scroll steps are dropped while any ImageAnimator animation runs.
        if (!mAnimator.isAnimating()) {
            updateScrollMode(distanceX, distanceY);
            if (ScrollMode.SLOPPYBACK.equals(mScrollMode)) {
                detectSloppyBackDistance(distanceY);
                setWhiteFade(distanceY);
            } else {
                // When the listener refuses the change, the touch animator drives the current
                // image toward the transparent restricted states instead of the normal ones.
                if (!mListener.onChangeAnimationStarted()) {
                    mTouchAnimator.setDestinationStates(
                            mHiddenImageCenter, mHiddenImageLeftForRestricted,
                            mCenteredImageForRestricted);
                } else {
                    mTouchAnimator.setDestinationStates(
                            mHiddenImageCenter, mHiddenImageLeft,
                            mCenteredImage);
                }

                slowDownTiling(true);
                // The touch animator starts on the first normal step, from the onDown position,
                // and the current node is told the scroll began.
                if (!mTouchAnimator.isStarted()) {
                    mSlidingWindow.getCurrent().onScrollStarted();
                    mTouchProgress = 0;
                    mTouchAnimator.start(mSlidingWindow, mDownX, mDownY);
                }
                // Coordinates are multiplied by the current image's scale before being passed on;
                // at scale 2, an x of 0.3 is passed as 0.6.
                float currentScale = mSlidingWindow.getCurrent().getState().mScale;
                mTouchAnimator.scroll(currentX * currentScale, currentY * currentScale);
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        // A mostly vertical fling hands control to the listener; any other fling continues or
        // cancels the swipe in snapToNext.
        if (detectSloppyBack(velocityX, velocityY)) {
            // trigger snap back to grid.
            mListener.onSloppyBack();
        } else { // Quick slide to next/previous.
            snapToNext(velocityX, velocityY);
        }
        return true;
    }

    @Override
    public void moveTo(int position) {
        // Not implemented, scrolling ignored by gestures
    }

    @Override
    public PresentationType getType() {
        return PresentationType.IMAGE_BROWSER;
    }

    @Override
    public float getProgress() {
        return mTouchProgress;
    }

    @Override
    public boolean isProgressSupported() {
        return true;
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    @Override
    public void onUpdateSurfaceDimension() {
        // Recomputes rectangles and target states for the new surface, then moves each present
        // node to its new target with duration 0. The current node uses the restricted centered
        // state while a restricted browse is pending.
        calcScreen();
        if (mSlidingWindow != null) {
            if (mSlidingWindow.getCurrent() != null) {
                if (BrowseMode.NORMAL.equals(mBrowseMode)) {
                    animate(mSlidingWindow.getCurrent(), mCenteredImage, 0);
                } else {
                    animate(mSlidingWindow.getCurrent(), mCenteredImageForRestricted, 0);
                }
            }
            if (mSlidingWindow.getNext() != null) {
                animate(mSlidingWindow.getNext(), mHiddenImageCenter, 0);
            }
            if (mSlidingWindow.getPrev() != null) {
                animate(mSlidingWindow.getPrev(), mHiddenImageLeft, 0);
            }
        }
    }

    @Override
    public void onLayoutChanged(LayoutSettings settings) {
        // Do nothing
    }

    private void calcScreen() {
        mCamera.calcRectangleAtNearDepth(mScreenRect, mDepth);
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, mDepth, mDisplayRect);
        // With a display rect of 4 by 3 units, mDistance is 8.
        mDistance = Math.max(mDisplayRect.getWidth(), mDisplayRect.getHeight()) * 2;

        // Reinitialize presentation states.
        mCenteredImage.mAlpha = 1;
        mCenteredImage.mPosition.set(0, 0, 0);
        mCenteredImage.mScale = 1;
        mHiddenImageCenter.mAlpha = 0;
        // A z of -1 places the hidden-center state behind the centered plane.
        mHiddenImageCenter.mPosition.set(0, 0, -1);
        mHiddenImageCenter.mScale = 1;
        mHiddenImageLeft.mAlpha = 1;
        // One full display width to the left, where the previous image rests before sliding in and
        // where the current image ends after moving to the next.
        mHiddenImageLeft.mPosition.set(-mDisplayRect.getWidth(), 0, 0);
        mHiddenImageLeft.mScale = 1;
        mCenteredImageForRestricted.mAlpha = 0;
        mCenteredImageForRestricted.mPosition.set(0, 0, 0);
        mCenteredImageForRestricted.mScale = 1;
        mHiddenImageLeftForRestricted.mAlpha = 0;
        mHiddenImageLeftForRestricted.mPosition.set(-mDisplayRect.getWidth(), 0, 0);
        mHiddenImageLeftForRestricted.mScale = 1;
    }

    /**
     * After a swap, the window releases nodes that fell out of range and loads new neighbors, and
     * initNodes resets every node to its rest state. Both swap methods take the same steps.
     */
    private void finishedSwappingToPrev() {
        mSlidingWindow.releaseOld();
        mSlidingWindow.loadUnLoaded();
        initNodes(StateAction.NO_ACTION);
    }

    private void finishedSwappingToNext() {
        mSlidingWindow.releaseOld();
        mSlidingWindow.loadUnLoaded();
        initNodes(StateAction.NO_ACTION);
    }

    /**
     * Stops all animations and lets the current node refine its resolution; neighbors refine too,
     * unless FullscreenUtil reports that low memory use is required. Animation targets are rebound
     * to the window's nodes, which may be null at the ends of the list. For a touch scroll, nodes
     * stay where they are and the current state is saved for snap back; for any other action, each
     * node is placed at its rest state.
     */
    private void initNodes(StateAction action) {
        mAnimator.stopAll();

        ImageNode current = mSlidingWindow.getCurrent();
        current.setAutoUpdateResolutionEnabled(true);
        boolean isCpuAboveLimit = FullscreenUtil.requiresLowMemoryUsage(mDisplayInfo);
        ImageNode next = mSlidingWindow.getNext();
        if (next != null) {
            next.setAutoUpdateResolutionEnabled(!isCpuAboveLimit);
        }
        ImageNode prev = mSlidingWindow.getPrev();
        if (prev != null) {
            prev.setAutoUpdateResolutionEnabled(!isCpuAboveLimit);
        }
        mCurrentAnim.set(mSlidingWindow.getCurrent());
        mNextAnim.set(mSlidingWindow.getNext());
        mPrevAnim.set(mSlidingWindow.getPrev());

        if (action != StateAction.TOUCH_SCROLL) {
            animate(mSlidingWindow.getCurrent(), mCenteredImage, 0);
            animate(mSlidingWindow.getNext(), mHiddenImageCenter, 0);
            animate(mSlidingWindow.getPrev(), mHiddenImageLeft, 0);
        } else {
            mSaveCurrentStateOnStart =
                    new ImageState(mSlidingWindow.getCurrent().getState());
        }
    }

    /**
     * Null nodes are skipped, so callers may pass absent neighbors. A duration of 0 is used
     * throughout this class for immediate placement.
     */
    private void animate(ImageNode node, ImageState end, float duration) {
        if (node != null) {
            ImageStateAnimation stateAnimation =
                    new ImageStateAnimation(node);
            mAnimator.startAnim(stateAnimation, node.getState(), end, duration);
        }
    }

    /**
     * Snaps back toward the transparent restricted left state and returns to NORMAL mode. Used
     * when keyguard dismissal is cancelled or fails, or when a restricted gesture ends in a snap
     * back.
     */
    private void snapBackForRestricted() {
        snapBack(mHiddenImageLeftForRestricted);
        mBrowseMode = BrowseMode.NORMAL;
    }

    private void snapBack() {
        snapBack(mHiddenImageLeft);
    }

    /**
     * hiddenState is the base left target for the previous neighbor. The current image returns to
     * a fresh copy of the saved start state when one exists, otherwise to mCenteredImage.
     */
    private void snapBack(ImageState hiddenState) {

        if (mSaveCurrentStateOnStart != null) {
            mSnapBackCurrent.set(mSlidingWindow.getCurrent());
            mAnimator.startAnim(mSnapBackCurrent,
                    mSlidingWindow.getCurrent().getState(),
                    new ImageState(mSaveCurrentStateOnStart),
                    SNAPBACK_ANIMATION_TIME);
            mSaveCurrentStateOnStart = null;
        } else {
            mSnapBackCurrent.set(mSlidingWindow.getCurrent());
            mAnimator.startAnim(mSnapBackCurrent,
                    mSlidingWindow.getCurrent().getState(),
                    mCenteredImage,
                    SNAPBACK_ANIMATION_TIME);
        }
        // The current image's sound-photo animation runs forward and the neighbors run backward,
        // and the tiling speed is restored.
        mSlidingWindow.getCurrent().startSoundPhotoAnimation(FlowControl.Direction.FORWARD, false);
        slowDownTiling(false);

        ImageNode next = mSlidingWindow.getNext();
        if (next != null) {
            mSnapBackNext.set(next);
            mAnimator.startAnim(mSnapBackNext, next.getState(),
                            mHiddenImageCenter, SNAPBACK_ANIMATION_TIME);
            next.startSoundPhotoAnimation(FlowControl.Direction.BACKWARD, false);
        }

        ImageNode prev = mSlidingWindow.getPrev();
        if (prev != null) {
            mSnapBackPrev.set(prev);
            mAdjustedHiddenImageLeft.set(hiddenState);
            // The shift depends on the neighbor's own width: for a display width of 4 and an image
            // width of 3, the target x moves from -4 to -3.5.
            mAdjustedHiddenImageLeft.mPosition.x += getAdjustmentLeft(prev);
            mAnimator.startAnim(mSnapBackPrev, prev.getState(),
                    mAdjustedHiddenImageLeft, SNAPBACK_ANIMATION_TIME);
            prev.startSoundPhotoAnimation(FlowControl.Direction.BACKWARD, false);
        }
    }

    private boolean detectSloppyBack(float velocityX, float velocityY) {
        // Velocities of 100 horizontal and 300 vertical give a bound of 300 / 2.5 = 120; since 100
        // < 120, this is a sloppy back. With a vertical speed of 200 the bound is 80, and the
        // fling goes to snapToNext.
        return Math.abs(velocityX) < (Math.abs(velocityY) / SLOPPY_BACK_FLING_VELOCITY_Y_RATIO);
    }

    private void detectSloppyBackDistance(float distanceY) {
        if (Math.abs(distanceY) >= SLOPPYBACK_DISTANCE_THRESHOLD) {
            mDetectSloppyBackDistance = true;
        } else {
            mDetectSloppyBackDistance = false;
        }
    }

    private void setWhiteFade(float distanceY) {
        ImageNode current = mSlidingWindow.getCurrent();
        if (current != null) {
            // The sign is dropped, so dragging up or down whitens the image equally, capped at
            // 0.5.
            float distance = Math.abs(distanceY);
            final ImageState state = current.getState();
            state.mWhite = Math.min(0.5f, distance * SLOPPYBACK_DISTANCE_WHITE_RATE);
            current.setState(state);
        }
    }

    private void updateScrollMode(float distanceX, float distanceY) {
        if (ScrollMode.PARTIAL.equals(mScrollMode)) {
            // Angle of the step from the x axis, folded into 0..180 by abs. A step of 10 across
            // and 40 vertical gives about 76 degrees (sloppy back); 30 and 40 gives about 53
            // (normal). Only the first step after onDown decides, because the mode then leaves
            // PARTIAL.
            double degree = Math.abs(Math.atan2(distanceY, distanceX) * 180 / Math.PI);
            if ((degree >= 90 - SLOPPYBACK_START_DEGREE_THRESHOLD)
                    && (degree <= 90 + SLOPPYBACK_START_DEGREE_THRESHOLD)) {
                mScrollMode = ScrollMode.SLOPPYBACK;
            } else {
                mScrollMode = ScrollMode.NORMAL;
            }
        }
    }

    private void snapToNext(float velocityX, float velocityY) {
        // Quick slide to next/previous
        Vector3 move = new Vector3(velocityX, velocityY, 0);
        // Only the sign of the scaled x is read afterwards, so the direction follows the sign of
        // velocityX.
        move.normalize();
        move.mul(mDistance);

        final int forthcomingDirection = getSignificantDirection(move);
        int currentDirection = mCurrentAnim.getDirection();
        // Direction not set yet, initial direction. Continue with the forthcoming
        // direction.
        if (!mTouchAnimator.hasDirection()) {
            currentDirection = forthcomingDirection;
            mCurrentAnim.setDirection(forthcomingDirection);
        }
        // Support only same direction of these motions.
        // New motion not mapped with the current direction is taken as a snap back still
        // but just non smooth one.
        if (forthcomingDirection == currentDirection) {
            // When no neighbor lies in this direction, isChangeAnimationNeeded has already started
            // a snap back before returning false.
            if (!isChangeAnimationNeeded()) {
                return;
            }
            // avoid image swiping in restricted mode.
            if (!mListener.onChangeAnimationStarted()) {
                // In restricted mode, the listener is asked for keyguard dismissal while the
                // current image starts moving out without a focus change. The callback then either
                // completes the browse from the restricted states or snaps back.
                mListener.onChangeImageRequired(new KeyguardDismissCallbackListener() {
                    @Override
                    public void onDismissSucceeded() {
                        startBrowseAnimFromRestricted(mCurrentAnim.getDirection(),
                                FLING_ANIMATION_TIME);
                    }

                    @Override
                    public void onDismissCancelled() {
                        snapBackForRestricted();
                    }

                    @Override
                    public void onDismissError() {
                        snapBackForRestricted();
                    }
                });
                startRestrictedBrowseAnim(currentDirection, FLING_ANIMATION_TIME);
            } else {
                if (!startBrowseAnim(currentDirection, FLING_ANIMATION_TIME)) {
                    snapBack();
                }
            }
        } else {
            // A fling against the drag direction snaps back; in restricted mode, the restricted
            // variant also resets mBrowseMode.
            if (mListener.onChangeAnimationStarted()) {
                snapBack();
            } else {
                snapBackForRestricted();
            }
        }
    }

    /**
     * DIR_LEFT moves the window to the next image and any other value to the previous one; the
     * listener then receives the new current node.
     */
    private void changeFocus(int direction) {
        if (direction == TouchAnimator.DIR_LEFT) {
            mSlidingWindow.moveToNext();
        } else {
            mSlidingWindow.moveToPrev();
        }
        mListener.onFocusedItemChanged(mSlidingWindow.getCurrent());
    }

    private boolean startBrowseAnim(int direction, float duration) {
        return startBrowseAnim(direction, duration, mHiddenImageLeft);
    }

    private boolean startBrowseAnimFromRestricted(int direction, float duration) {
        return startBrowseAnim(direction, duration, mHiddenImageLeftForRestricted);
    }

    /**
     * Returns false without animating when the neighbor in that direction is missing, leaving the
     * caller to snap back. Focus changes as the animation starts, so mSlidingWindow.getCurrent is
     * already the incoming image while MoveOutCurAnim runs; the window cleanup waits for
     * MoveOutCurAnim.finished.
     */
    private boolean startBrowseAnim(int direction, float duration, ImageState hiddenLeft) {
        mBrowseMode = BrowseMode.NORMAL;
        boolean started = false;
        switch (direction) {
            // Moving right brings in the previous image: the current one fades back to
            // hidden-center while the previous one moves to center.
            case TouchAnimator.DIR_RIGHT:
                if (mSlidingWindow.getPrev() != null) {
                    mAnimator.startAnim(mCurrentAnim, mSlidingWindow.getCurrent().getState(),
                            mHiddenImageCenter, duration);
                    mAnimator.startAnim(mPrevAnim, mSlidingWindow.getPrev().getState(),
                            mCenteredImage, MOVE_ANIMATION_TIME);
                    mSlidingWindow.getCurrent().startSoundPhotoAnimation(
                            FlowControl.Direction.BACKWARD, false);
                    mSlidingWindow.getPrev().startSoundPhotoAnimation(
                            FlowControl.Direction.FORWARD, false);
                    started = true;
                }
                break;
            // Moving left sends the current image to the left, offset by its own width through
            // getAdjustmentLeft, while the next one fades in to center.
            case TouchAnimator.DIR_LEFT:
                if (mSlidingWindow.getNext() != null) {
                    mAdjustedHiddenImageLeft.set(hiddenLeft);
                    mAdjustedHiddenImageLeft.mPosition.x +=
                        getAdjustmentLeft(mSlidingWindow.getCurrent());
                    mAnimator.startAnim(mCurrentAnim, mSlidingWindow.getCurrent().getState(),
                        mAdjustedHiddenImageLeft, duration);
                    mAnimator.startAnim(mNextAnim, mSlidingWindow.getNext().getState(),
                            mCenteredImage, MOVE_ANIMATION_TIME);
                    mSlidingWindow.getCurrent().startSoundPhotoAnimation(
                            FlowControl.Direction.BACKWARD, false);
                    mSlidingWindow.getNext().startSoundPhotoAnimation(
                            FlowControl.Direction.FORWARD, false);
                    started = true;
                }
                break;
            default: {
                break;
            }
        }
        if (started) {
            mSaveCurrentStateOnStart = null;
            slowDownTiling(true);
            mListener.onSnapToNextStarted();
            changeFocus(direction);
        }
        return started;
    }

    // Browse only the mSlidingWindow without changing the focus
    // and activating listener.
    private void startRestrictedBrowseAnim(int direction, float duration) {
        // RESTRICTED makes MoveOutCurAnim.finished skip the swap, so the window and focus stay put
        // until startBrowseAnimFromRestricted or snapBackForRestricted follows. Only the current
        // image is moved here; the neighbor only gets its sound-photo call.
        mBrowseMode = BrowseMode.RESTRICTED;
        switch (direction) {
            case TouchAnimator.DIR_RIGHT:
                if (mSlidingWindow.getPrev() != null) {
                    mAnimator.startAnim(mCurrentAnim, mSlidingWindow.getCurrent().getState(),
                            mHiddenImageCenter, duration);
                    mSlidingWindow.getCurrent().startSoundPhotoAnimation(
                            FlowControl.Direction.BACKWARD, false);
                    mSlidingWindow.getPrev().startSoundPhotoAnimation(
                            FlowControl.Direction.FORWARD, false);
                }
                break;
            case TouchAnimator.DIR_LEFT:
                if (mSlidingWindow.getNext() != null) {
                    mAdjustedHiddenImageLeft.set(mHiddenImageLeftForRestricted);
                    mAdjustedHiddenImageLeft.mPosition.x +=
                            getAdjustmentLeft(mSlidingWindow.getCurrent());
                    mAnimator.startAnim(mCurrentAnim, mSlidingWindow.getCurrent().getState(),
                            mAdjustedHiddenImageLeft, duration);
                    mSlidingWindow.getCurrent().startSoundPhotoAnimation(
                            FlowControl.Direction.BACKWARD, false);
                    mSlidingWindow.getNext().startSoundPhotoAnimation(
                            FlowControl.Direction.FORWARD, false);
                }
                break;
            default: {
                break;
            }
        }
    }

    // 0 means towards the previous image, 1 towards the next one.
    private static int getSignificantDirection(Vector3 vec) {
        // A positive x gives DIR_RIGHT; zero or negative gives DIR_LEFT.
        return (vec.x > 0) ? TouchAnimator.DIR_RIGHT : TouchAnimator.DIR_LEFT;
    }

    private void decideWayToMove() {
        // While a browse or snap-back animation runs, the release only stops the touch animator.
        if (mAnimator.isAnimating()) {
            mTouchAnimator.stop(false);
            return;
        }
        // A progress of 0.05 snaps back and 0.3 changes image. A progress of exactly 0, as when no
        // scroll step ran, matches neither branch, and neither does a negative one.
        if (mTouchProgress != 0 && mTouchProgress < 0.1f) {
            if (mListener.onChangeAnimationStarted()) {
                snapBack();
            } else {
                snapBackForRestricted();
            }
        } else if (mTouchProgress >= 0.1f) {
            if (!isChangeAnimationNeeded()) {
                return;
            }
            // avoid image swiping in restricted mode.
            if (mListener.onChangeAnimationStarted()) {
                if (!startBrowseAnim(mCurrentAnim.getDirection(), MOVE_ANIMATION_TIME)) {
                    snapBack();
                }
            } else {
                // Same keyguard flow as in snapToNext, but with MOVE_ANIMATION_TIME because the
                // release carries no fling speed.
                mListener.onChangeImageRequired(new KeyguardDismissCallbackListener() {
                    @Override
                    public void onDismissSucceeded() {
                        startBrowseAnimFromRestricted(mCurrentAnim.getDirection(),
                                MOVE_ANIMATION_TIME);
                    }

                    @Override
                    public void onDismissCancelled() {
                        snapBackForRestricted();
                    }

                    @Override
                    public void onDismissError() {
                        snapBackForRestricted();
                    }
                });
                startRestrictedBrowseAnim(mCurrentAnim.getDirection(), MOVE_ANIMATION_TIME);
            }
        }
        mTouchAnimator.stop(false);
    }

    private float getAdjustmentLeft(ImageNode image) {
        float imageWidth = image.getWidth();
        // Half the gap between the display width and the image width, or 0 when the width is NaN.
        // A display of 4 and an image of 3 give 0.5, which moves a hidden-left x of -4 to -3.5.
        return Float.isNaN(imageWidth) ? 0 : 0.5f * (mDisplayRect.getWidth() - imageWidth);
    }

    private boolean isChangeAnimationNeeded() {
        // Has a side effect: when no neighbor lies in the current direction, it starts a snap back
        // and returns false. Any other direction value returns true.
        switch (mCurrentAnim.getDirection()) {
            case TouchAnimator.DIR_RIGHT:
                if (!mSlidingWindow.hasPrev()) {
                    snapBack();
                    return false;
                }
                break;
            case TouchAnimator.DIR_LEFT:
                if (!mSlidingWindow.hasNext()) {
                    snapBack();
                    return false;
                }
                break;
            default:
        }
        return true;
    }

    /**
     * Key presses skip the progress checks. When dismissal succeeds, the callback starts a normal
     * browse rather than the from-restricted variant, and no restricted move-out runs while it
     * waits.
     */
    private void startAnimationForKeyevent() {
        if (mListener.onChangeAnimationStarted()) {
            startBrowseAnim(mCurrentAnim.getDirection(), MOVE_ANIMATION_TIME);
        } else {
            mListener.onChangeImageRequired(new KeyguardDismissCallbackListener() {
                @Override
                public void onDismissSucceeded() {
                    startBrowseAnim(mCurrentAnim.getDirection(), MOVE_ANIMATION_TIME);
                }

                @Override
                public void onDismissCancelled() {
                    snapBackForRestricted();
                }

                @Override
                public void onDismissError() {
                    snapBackForRestricted();
                }
            });
        }
    }

    /**
     * Completes a swipe when the current image has left: tiling speed is restored and, unless a
     * restricted browse is pending, the window is swapped in the stored direction and the listener
     * gets the new current node.
     */
    private class MoveOutCurAnim extends ValueAnimation {
        private int mDirection;

        public MoveOutCurAnim() {
            super(0);
        }

        @Override
        public void finished(ImageState state) {
            super.finished(state);
            slowDownTiling(false);
            if (BrowseMode.RESTRICTED.equals(mBrowseMode)) {
                return;
            }
            if (mDirection == TouchAnimator.DIR_LEFT) {
                finishedSwappingToNext();
            } else {
                finishedSwappingToPrev();
            }

            mListener.onFinishedSwiping(mSlidingWindow.getCurrent());
        }

        @Override
        public boolean update(final float progress, ImageState state) {
            // Beyond 0.8 progress, tiling speed is restored before the animation ends.
            if (progress > TILE_SPEED_LIMIT) {
                slowDownTiling(false);
            }
            return super.update(progress, state);
        }

        public void setDirection(int direction) {
            mDirection = direction;
        }

        public int getDirection() {
            return mDirection;
        }
    }

    /**
     * Reports the end of the current image's snap back to the listener; the neighbor snap-backs
     * report nothing.
     */
    private class SnapBackCurrentAnim extends ValueAnimation {

        public SnapBackCurrentAnim() {
            super(1);
        }

        @Override
        public void finished(ImageState state) {
            super.finished(state);
            mListener.onSnapBackFinished();
        }
    }

    /**
     * Load listener to receive callbacks when images has been loaded.
     */
    public interface BrowseModeListener {
        /**
         * Called when a move to next animation has been completed and next image has been loaded.
         */
        void onFinishedSwiping(ImageNode currentNode);

        /**
         * Called when the snap back animation has finished.
         */
        void onSnapBackFinished();

        /**
         * Called when a move to next animation has been started.
         * @return true if the move to next animation is allowed, false otherwise.
         */
        boolean onChangeAnimationStarted();

        /**
         * Called when a move to next animation has been started.
         */
        void onSnapToNextStarted();

        /**
         * Called when the browsing focus has changed.
         * @param imageNode A reference to the new focused image.
         */
        void onFocusedItemChanged(ImageNode imageNode);

        /**
         * Called when a restricted mode is immediately entered for snap to next.
         */
        void onChangeImageRequired(KeyguardDismissCallbackListener dismissCallbackListener);

        /**
         * Called when the browsing direction is changed for a scroll.
         * @param direction The new direction of the movement.
         */
        void onScrollDirectionChanged(int direction);

        /**
         * Called when the browsing direction is deduced for a scroll.
         * @param direction The new direction of the movement.
         */
        void onInitialDirectionEstablished(int direction);

        /**
         * Called from onUp after a vertical step reached the sloppy-back threshold, or from
         * onFling for a mostly vertical fling.
         */
        void onSloppyBack();

        /**
         * Called when the image has been loaded on entering image browser mode.
         * @param imageNode A reference to the new focused image.
         */
        void onShowImageCompleted(ImageNode imageNode);

        /**
         * Called when the image can't be loaded on entering image browser mode.
         * @param imageNode A reference to the new focused image.
         */
        void onShowImageFailed(ImageNode imageNode);
    }

}
