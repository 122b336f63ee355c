/*
 * Shows the frames of a burst one at a time on a 3D scene and moves between them with drag, fling,
 * key and jump-to-position input. It keeps three node states: the centred frame, the frame hidden
 * off the right edge and the frame hidden off the left edge, and places the sliding window's
 * current, next and previous nodes on them. Touch progress from the touch animator drives value
 * animations on the current node and the neighbour being revealed. On release or fling the move
 * either completes, with the window shifting focus at once and swapping nodes when the move-out
 * animation ends, or snaps back. A main-thread handler delays loading of previews and tiles after
 * a jump, and stop() clears it.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.album.decoder.PicnicRequestPriority.ManualBurstRequestPriority;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.animation.ImageAnimator;
import com.sonyericsson.album.fullscreen.animation.ImageStateAnimation;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.ManualBurstSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Fullscreen mode for manually browsing the frames of a burst shot, one frame at a time,
 * through scroll and fling gestures or the left and right keys. Back returns from this mode.
 */
public class ManualBurstBrowserMode implements FullscreenPresentationMode {
    /**
     * Duration of the slide-in of the first image from the right hidden position to the centre
     * when the mode starts without rotation.
     */
    private static final float INTRO_FADE_DUR_SEC = 0.4f;
    /**
     * Gap in world units between the display edge and a hidden neighbour, so the neighbour sits
     * just off screen.
     */
    private static final float ANIMATION_IMAGE_MARGIN = 0.1f;
    private static final float MOVE_ANIMATION_TIME = 0.7f;
    private static final float FLING_ANIMATION_TIME = 0.7f;
    private static final float SNAPBACK_ANIMATION_TIME = 0.3f;
    /**
     * Animation fraction after which MoveOutCurAnim restores normal tiling speed, so tiles of the
     * incoming frame load during the last part of the move.
     */
    private static final float TILE_SPEED_LIMIT = 0.8f;
    private static final float SOUND_PHOTO_STEP_START = 0f;
    /**
     * After a jump, the current frame's preview is requested after this delay and its auto
     * resolution is enabled after the tile delay, so preview loading is started before tiling.
     */
    private static final int LOAD_PREVIEW_DELAY_MILLIS = 100;
    private static final int LOAD_TILE_DELAY_MILLIS = 200;

    private final Camera mCamera;
    /**
     * Depth at which the camera's screen and display rectangles are computed and images are
     * placed.
     */
    private final float mDepth;
    private final ManualBurstBrowseModeListener mListener;
    /**
     * Both rectangles are filled by calcScreen; the display rectangle's width sets how far the
     * hidden neighbours sit from the centre.
     */
    private final Rectangle mScreenRect = new Rectangle();
    private final Rectangle mDisplayRect = new Rectangle();

    /**
     * Moves the current node out and, when it finishes, swaps the window's nodes; its direction
     * decides whether that swap goes to the next or the previous node.
     */
    private final MoveOutCurAnim mCurrentAnim;
    private final ValueAnimation mPrevAnim;
    private final ValueAnimation mNextAnim;
    /**
     * The snap-back animations return the current and neighbour nodes to their rest states when a
     * drag does not complete a move.
     */
    private final SnapBackCurrentAnim mSnapBackCurrent;
    private final ValueAnimation mSnapBackNext;
    private final ValueAnimation mSnapBackPrev;
    /**
     * Target states shared by every animation; updateImagesState rewrites them in place when the
     * layout or surface changes.
     */
    private final ImageNode.ImageState mCenteredImage = new ImageNode.ImageState();
    private final ImageNode.ImageState mHiddenImageRight = new ImageNode.ImageState();
    private final ImageNode.ImageState mHiddenImageLeft = new ImageNode.ImageState();
    /**
     * Rest state for neighbours after a jump: a copy of the centred state pushed slightly back in
     * depth, so a neighbour of equal size sits behind the current frame.
     */
    private final ImageNode.ImageState mMoveToSideImage = new ImageNode.ImageState();
    /**
     * Only its alpha of zero is set, so nodes set to it are invisible.
     */
    private final ImageNode.ImageState mHiddenImage = new ImageNode.ImageState();
    /**
     * Posts delayed preview and tile work after a jump; every initNodes, every jump and stop clear
     * it first, so stale runnables never act on a newer current node.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageAnimator mAnimator;
    private DisplayInfo mDisplayInfo;
    private SlidingWindow mSlidingWindow;
    /**
     * Twice the larger display-rectangle side; snapToNext scales the fling vector to this length.
     */
    private float mDistance;
    private final ManualBurstTouchAnimator mTouchAnimator;
    /**
     * PARTIAL after a down or up event, NORMAL once a scroll is accepted.
     */
    private ScrollMode mScrollMode;
    private float mDownX;
    private float mDownY;
    /**
     * Offsets in pixels set by onLayoutChanged; updateImagesState turns them into world units at
     * the image depth.
     */
    private int mXPositionOffsetPx = 0;
    private int mYPositionOffsetPx = 0;
    private float mTouchProgress = 0;
    /**
     * Copy of the current node's state taken when nodes are set up for TOUCH_SCROLL; snapBack
     * returns to it once and clears it, and a started move clears it.
     */
    private ImageState mSaveCurrentStateOnStart;
    /**
     * Mirrors the last value passed to ImageNode.slowDownTiling so the global setting is only
     * touched on a change.
     */
    private boolean mIsTilingSlowedDown;

    /**
     * Receives drag progress from the touch animator and turns it into animation values for the
     * current node and the revealed neighbour.
     */
    private final ManualBurstTouchAnimator.Listener mTouchListener =
            new ManualBurstTouchAnimator.Listener() {

        @Override
        public void onProgress(float progress) {
            // Stored so getProgress can report it and decideWayToMove can choose on release.
            mTouchProgress = progress;
            // The current node's value falls as progress rises, for example progress 0.3 gives
            // 0.7, while neighbours get the progress itself, 0.3.
            mCurrentAnim.setFromValue(1f - progress);
            mSnapBackCurrent.setFromValue(1f - progress);

            // For negative progress the neighbour values are left as they were and, below, no
            // neighbour is animated.
            if (progress >= 0) {
                mPrevAnim.setFromValue(progress - 0);
                mSnapBackPrev.setFromValue(progress - 0);
            }

            if (progress >= 0) {
                mNextAnim.setFromValue(progress - 0);
                mSnapBackNext.setFromValue(progress - 0);
            }

            mCurrentAnim.animateAnimated();

            if (progress >= 0) {
                // A drag to the left reveals the next node, any other direction the previous node;
                // only that one neighbour is moved.
                if (mCurrentAnim.getDirection() == ManualBurstTouchAnimator.DIR_LEFT) {
                    mNextAnim.animateAnimated();
                } else {
                    mPrevAnim.animateAnimated();
                }
            }
        }

        // Called when the drag reverses; the new direction decides which neighbour is animated and
        // which swap runs when the move ends.
        @Override
        public void onDirectionChange(int direction) {
            mCurrentAnim.setDirection(direction);
            mListener.onScrollDirectionChanged(direction);
        }

        @Override
        public void onInitialDirectionEstablished(int direction) {
            mCurrentAnim.setDirection(direction);
            mListener.onInitialDirectionEstablished(direction);
        }
    };

    /**
     * Creates a new {@link ManualBurstBrowserMode} instance.
     *
     * @param displayInfo Information about the display to show images on.
     * @param camera      The camera to use for animations.
     * @param depth       The depth at which images should be placed.
     * @param listener    A listener for event callbacks.
     */
    public ManualBurstBrowserMode(DisplayInfo displayInfo, Camera camera, float depth,
            ManualBurstBrowseModeListener listener) {
        // Only stores references and builds animations; the sliding window and image animator
        // exist only after start, so gesture and key methods must not be called before it.
        mDisplayInfo = displayInfo;
        mCamera = camera;
        mDepth = depth;
        mListener = listener;
        mCurrentAnim = new MoveOutCurAnim();

        // Neighbour animations start from value 1 and the snap-back neighbour animations from 0,
        // while the move-out animation starts from 0 and the current snap-back from 1.
        mPrevAnim = new ChangePositionAnim(1f);
        mNextAnim = new ChangePositionAnim(1f);
        mSnapBackCurrent = new SnapBackCurrentAnim();
        mSnapBackNext = new ChangePositionAnim(0f);
        mSnapBackPrev = new ChangePositionAnim(0f);

        mTouchAnimator = new ManualBurstTouchAnimator(mTouchListener);
        // The touch animator uses the same state objects as the key and fling paths, so all three
        // input routes share one set of targets.
        mTouchAnimator.setDestinationStates(mHiddenImageRight, mHiddenImageLeft, mCenteredImage);
        mIsTilingSlowedDown = false;
    }

    /**
     * Skips the static call when the requested value equals the stored one; for example two calls
     * with true in a row reach ImageNode only once.
     */
    private void slowDownTiling(boolean slowDown) {
        if (slowDown != mIsTilingSlowedDown) {
            ImageNode.slowDownTiling(slowDown);
            mIsTilingSlowedDown = slowDown;
        }
    }

    @Override
    public PresentationType getType() {
        return PresentationType.MANUAL_BURST_IMAGE_BROWSER;
    }

    @Override
    public void start(SlidingWindow window, boolean isRotation, StateAction stateAction) {
        mSlidingWindow = window;
        // A fresh animator is bound to each window, and stop() destroys it.
        mAnimator = new ImageAnimator(mSlidingWindow);
        initNodes(stateAction);
        final ImageNode currentImageNode = mSlidingWindow.getCurrent();
        addFirstImageShownCondition(currentImageNode);
        // On rotation the node is left where initNodes placed it; otherwise a texture listener is
        // set on it for the intro slide.
        if (!isRotation) {
            currentImageNode.setListener(new ImageNode.TextureLoadListener() {
                @Override
                public void onTextureReceived(int textureId) {
                    // Only a callback with texture id zero starts the intro; it jumps the node to
                    // the right hidden position and slides it to the centre over
                    // INTRO_FADE_DUR_SEC.
                    if (textureId != 0) {
                        return;
                    }
                    currentImageNode.getState().set(mHiddenImageRight);
                    animate(currentImageNode, mCenteredImage, INTRO_FADE_DUR_SEC);
                }
            });
        }
    }

    /**
     * Installs a one-shot condition on the first node: it reports success or failure of its
     * preview to the listener and then removes itself, while a not-handled result keeps it
     * installed.
     */
    private void addFirstImageShownCondition(final ImageNode node) {
        ImageCondition condition = new ImageCondition() {

            @Override
            public void onPreviewFailed() {
                // The window's current node is reported, which may differ from the node holding
                // the condition if focus moved meanwhile.
                mListener.onShowImageFailed(mSlidingWindow.getCurrent());
                node.setPreviewAvailableCondition(null);
            }

            @Override
            public void onNotHandled() {
            }

            @Override
            public void onFulfilled() {
                mListener.onShowImageCompleted(mSlidingWindow.getCurrent());
                node.setPreviewAvailableCondition(null);
            }
        };

        node.setPreviewAvailableCondition(condition);
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    @Override
    public boolean isProgressSupported() {
        return true;
    }

    @Override
    public void takeSnapshotAndStop() {
        throw new IllegalStateException(ManualBurstBrowserMode.class.getSimpleName()
                + " does not support taking snapshot");
    }

    @Override
    public void startUsingSnapshot(SlidingWindow window) {
        throw new IllegalStateException(ManualBurstBrowserMode.class.getSimpleName()
                + " does not support using snapshot");
    }

    @Override
    public void stop() {
        // Removing the texture listener stops a late texture callback from starting the intro
        // slide after the mode has stopped.
        ImageNode currentImageNode = mSlidingWindow.getCurrent();
        if (currentImageNode != null) {
            currentImageNode.setListener(null);
        }
        mTouchAnimator.stop(true);
        mAnimator.destroy();
        // Drops pending delayed preview and tile runnables posted after a jump.
        mHandler.removeCallbacksAndMessages(null);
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
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        // A running move is completed first so the new move starts from settled states and the
        // window's focus is current.
        if (mAnimator.isAnimating()) {
            mAnimator.finishAnim(mCurrentAnim);
            mAnimator.finishAnim(mPrevAnim);
        }
        // Returns true even without a previous frame, so the key is consumed at the start of the
        // burst.
        if (mSlidingWindow.hasPrev()) {
            // The previous node is placed on the left hidden position before it is animated to the
            // centre.
            mSlidingWindow.getPrev().getState().set(mHiddenImageLeft);
            mCurrentAnim.setDirection(ManualBurstTouchAnimator.DIR_RIGHT);
            startBrowseAnim(ManualBurstTouchAnimator.DIR_RIGHT, MOVE_ANIMATION_TIME);
        }
        return true;
    }

    @Override
    public boolean onKeyRight() {
        if (mAnimator.isAnimating()) {
            mAnimator.finishAnim(mCurrentAnim);
            mAnimator.finishAnim(mNextAnim);
        }
        // Mirror of onKeyLeft: the next node enters from the right while the current node leaves
        // to the left.
        if (mSlidingWindow.hasNext()) {
            mSlidingWindow.getNext().getState().set(mHiddenImageRight);
            mCurrentAnim.setDirection(ManualBurstTouchAnimator.DIR_LEFT);
            startBrowseAnim(ManualBurstTouchAnimator.DIR_LEFT, MOVE_ANIMATION_TIME);
        }
        return true;
    }

    @Override
    public boolean onBack() {
        mListener.onManualBurstBrowseFinished();
        return true;
    }

    @Override
    public boolean onKeyBack() {
        mListener.onManualBurstBrowseFinished();
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public void onDown(float posX, float posY) {
        mDownX = posX;
        mDownY = posY;
        // Finishes any running animation so a new drag starts from completed states.
        mAnimator.finishAll();
        mScrollMode = ScrollMode.PARTIAL;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float velX, float velY) {
        // Scrolls are ignored while an animation runs, so a drag cannot interfere with a move or
        // snap back in progress.
        if (!mAnimator.isAnimating()) {
            if (ScrollMode.PARTIAL.equals(mScrollMode)) {
                mScrollMode = ScrollMode.NORMAL;
            }
            slowDownTiling(true);
            // The first accepted scroll of a gesture resets progress and starts the touch animator
            // from the down point on the current window.
            if (!mTouchAnimator.isStarted()) {
                mSlidingWindow.getCurrent().onScrollStarted();
                mTouchProgress = 0f;
                mTouchAnimator.start(mSlidingWindow, mDownX, mDownY);
            }
            // Distances are multiplied by the current node's scale before reaching the touch
            // animator; at scale 1 they pass unchanged.
            float xDist = distanceX * mSlidingWindow.getCurrent().getState().mScale;
            float yDist = distanceY * mSlidingWindow.getCurrent().getState().mScale;
            mTouchAnimator.scroll(xDist, yDist);

        }
        return true;
    }

    @Override
    public boolean onBeginScale(float focusX, float focusY) {
        return false;
    }

    @Override
    public boolean onScale(Ray ray, float focusX, float focusY, float scaleX, float scaleY, float px,
            float py) {
        return false;
    }

    @Override
    public void onEndScale() {
    }

    @Override
    public void onUp() {
        // Decides between completing and reverting the drag before progress is cleared, since the
        // choice reads the progress.
        decideWayToMove();
        mTouchProgress = 0f;
        mScrollMode = ScrollMode.PARTIAL;
    }

    @Override
    public boolean onFling(float velX, float velY) {
        // Always consumes the fling; snapToNext either completes the move or snaps back.
        snapToNext(velX, velY);
        return true;
    }

    @Override
    public float getProgress() {
        return mTouchProgress;
    }

    @Override
    public void moveTo(int position) {
        ImageNode currentImageNode = mSlidingWindow.getCurrent();
        if (currentImageNode == null) {
            return;
        }
        // For example from index 3 to position 7 there are 4 forward steps; from 7 to 3 there are
        // 4 backward steps.
        int stepCount = currentImageNode.getIndex();
        if (stepCount == position) {
            return;
        }
        // Running touch and node animations are ended first so the stepping starts from settled
        // states.
        mTouchAnimator.stop(false);
        mAnimator.finishAll();

        // Auto resolution is switched off on the three nodes so nodes passed on the way do not
        // start loading high resolution.
        disableAutoUpdateResolution();

        stepCount = position - stepCount;
        boolean forward = stepCount > 0;
        stepCount = Math.abs(stepCount);
        for (int i = 0; i < stepCount; i++) {
            if (forward) {
                moveToNext();
                // Each step loads nodes entering the window and then releases those that left it.
                mSlidingWindow.loadUnLoaded();
            } else {
                moveToPrev();
                mSlidingWindow.loadUnLoaded();
            }
            mSlidingWindow.releaseOld();
        }
        // MOVE_TO puts the neighbours behind the new current node and schedules the delayed
        // preview and tile loading.
        initNodes(StateAction.MOVE_TO);

        mListener.onFocusedItemChanged(mSlidingWindow.getCurrent());
        mListener.onMoveToFinished(mSlidingWindow.getCurrent());
    }

    @Override
    public void onUpdateSurfaceDimension() {
        // Recomputes the screen rectangles and target states, then jumps each present node to its
        // rest state with zero duration.
        calcScreen();
        if (mSlidingWindow != null) {
            if (mSlidingWindow.getCurrent() != null) {
                animate(mSlidingWindow.getCurrent(), mCenteredImage, 0);
            }
            if (mSlidingWindow.getNext() != null) {
                animate(mSlidingWindow.getNext(), mHiddenImageRight, 0);
            }
            if (mSlidingWindow.getPrev() != null) {
                animate(mSlidingWindow.getPrev(), mHiddenImageLeft, 0);
            }
        }
    }

    private void calcScreen() {
        // Fills the screen rectangle at the image depth and the display rectangle used for
        // neighbour placement.
        mCamera.calcRectangleAtNearDepth(mScreenRect, mDepth);
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, mDepth, mDisplayRect);
        // For example a display rectangle of 2 by 3 gives a fling length of 6.
        mDistance = Math.max(mDisplayRect.getWidth(), mDisplayRect.getHeight()) * 2;
        updateImagesState();
    }

    @Override
    public void onLayoutChanged(LayoutSettings layout) {
        // The margin cancels out, so the vertical offset is the action layer height minus the
        // status and action bar heights; for example 300 + 20 - (60 + 150 + 20) gives 90 pixels.
        int downOffsetPx = layout.getPxStatusBarHeight() + layout.mPxActionBarHeight
                + layout.mPxBurstWindowMargin;
        mYPositionOffsetPx = layout.mPxActionLayerHeight + layout.mPxBurstWindowMargin
                - downOffsetPx;
        mXPositionOffsetPx = layout.getAdjustHorizontalNavigationBarWidth();

        // Target states are updated even before start, so a later start uses the new offsets.
        updateImagesState();

        if (mSlidingWindow == null) {
            return;
        }

        ImageNode currentImageNode = mSlidingWindow.getCurrent();
        if (currentImageNode != null) {
            // Only the current node is moved, at once, to the new centre; neighbours keep their
            // states until the next initNodes or surface change.
            currentImageNode.getState().set(mCenteredImage);
            currentImageNode.updateState();
        }
    }

    private void updateImagesState() {
        // Pixel offsets become world units at the image depth and are halved to shift the centre.
        float xPosOffset = mCamera.calcWidthAtNearDepth(mDepth, mXPositionOffsetPx) * 0.5f;
        float yPosOffset = mCamera.calcHeightAtNearDepth(mDepth, mYPositionOffsetPx) * 0.5f;
        mCenteredImage.mAlpha = 1f;
        mCenteredImage.mPosition.set(xPosOffset, yPosOffset, 0);
        mCenteredImage.mScale = 1f;

        mHiddenImageRight.mAlpha = 1f;
        // For example a display width of 2 with no offset puts the right neighbour at x 2.1 and
        // the left one at -2.1.
        mHiddenImageRight.mPosition.set(mDisplayRect.getWidth() + xPosOffset + ANIMATION_IMAGE_MARGIN,
                yPosOffset, 0);
        mHiddenImageRight.mScale = 1f;

        mHiddenImageLeft.mAlpha = 1f;
        mHiddenImageLeft.mPosition.set(-mDisplayRect.getWidth() + xPosOffset
                - ANIMATION_IMAGE_MARGIN, yPosOffset, 0);
        mHiddenImageLeft.mScale = 1f;

        // Only alpha is set here; mHiddenImage's other fields are left as they are.
        mHiddenImage.mAlpha = 0f;
    }

    /**
     * Called when the move-out animation ends; both directions release nodes that left the window,
     * load new ones and reset all nodes to rest.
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
     * Stops all animations, sets auto resolution for the action and binds the animations to the
     * window's current nodes before placing any node.
     */
    private void initNodes(StateAction action) {
        mAnimator.stopAll();
        updateAutoUpdateResolutionEnabled(action);
        setupAnimation();

        // A null action places nodes the same way as the default case.
        if (action == null) {
            animate(mSlidingWindow.getCurrent(), mCenteredImage, 0);
            animate(mSlidingWindow.getNext(), mHiddenImageRight, 0);
            animate(mSlidingWindow.getPrev(), mHiddenImageLeft, 0);
        } else {
            switch (action) {
                case MOVE_TO:
                    animate(mSlidingWindow.getCurrent(), mCenteredImage, 0);
                    // Built from the centred state each time, then pushed back by 0.001 in depth
                    // so the neighbours sit behind the current frame.
                    mMoveToSideImage.set(mCenteredImage);
                    mMoveToSideImage.mPosition.z -= 0.001f;
                    setMoveToSideImageState(mSlidingWindow.getCurrent(), mSlidingWindow.getNext());
                    setMoveToSideImageState(mSlidingWindow.getCurrent(), mSlidingWindow.getPrev());
                    break;
                case TOUCH_SCROLL:
                    // For a touch scroll nodes are not moved; only the current state is copied for
                    // a later snap back.
                    mSaveCurrentStateOnStart = new ImageState(mSlidingWindow.getCurrent().getState());
                    break;
                default:
                    animate(mSlidingWindow.getCurrent(), mCenteredImage, 0);
                    animate(mSlidingWindow.getNext(), mHiddenImageRight, 0);
                    animate(mSlidingWindow.getPrev(), mHiddenImageLeft, 0);
                    break;
            }
        }
    }

    /**
     * A neighbour with the same height and width as the current frame is placed behind it; any
     * other neighbour is made invisible so it does not show around the edges.
     */
    private void setMoveToSideImageState(ImageNode mCurrent, ImageNode node) {
        if (mCurrent == null || node == null) {
            return;
        }
        float wh = mCurrent.getHeight();
        float w = mCurrent.getWidth();

        float whn = node.getHeight();
        float wn = node.getWidth();

        if (wh == whn && w == wn) {
            animate(node, mMoveToSideImage, 0);
        } else {
            animate(node, mHiddenImage, 0);
        }
    }

    private void disableAutoUpdateResolution() {
        // Pending delayed runnables are dropped as well, so an earlier jump's tile enabling cannot
        // reach a node passed on the way.
        mHandler.removeCallbacksAndMessages(null);
        if (mSlidingWindow.getCurrent() != null) {
            mSlidingWindow.getCurrent().setAutoUpdateResolutionEnabled(false);
        }
        if (mSlidingWindow.getNext() != null) {
            mSlidingWindow.getNext().setAutoUpdateResolutionEnabled(false);
        }
        if (mSlidingWindow.getPrev() != null) {
            mSlidingWindow.getPrev().setAutoUpdateResolutionEnabled(false);
        }
    }

    private void updateAutoUpdateResolutionEnabled(StateAction action) {
        mHandler.removeCallbacksAndMessages(null);
        boolean moveToAnimation = false;
        // For any action other than MOVE_TO the current node updates resolution at once; after a
        // jump its preview is requested after 100 ms and its tiles are enabled after 200 ms.
        if (action != StateAction.MOVE_TO) {
            mSlidingWindow.getCurrent().setAutoUpdateResolutionEnabled(true);
        } else {
            moveToAnimation = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Previews are loaded only when the window is a ManualBurstSlidingWindow; for
                    // other windows only the tile step runs.
                    if (mSlidingWindow.getCurrent() != null
                            && mSlidingWindow instanceof ManualBurstSlidingWindow) {
                        ((ManualBurstSlidingWindow)mSlidingWindow)
                                .loadPreview(mSlidingWindow.getCurrent(),
                                        ManualBurstRequestPriority.FULLSCREEN_CURRENT_IMAGE);
                    }
                }
            }, LOAD_PREVIEW_DELAY_MILLIS);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSlidingWindow.getCurrent() != null) {
                        mSlidingWindow.getCurrent().setAutoUpdateResolutionEnabled(true);
                    }
                }
            }, LOAD_TILE_DELAY_MILLIS);
        }

        // Neighbours update resolution only when the display does not require low memory use and
        // no jump has just happened.
        boolean enableNeighbours = !FullscreenUtil.requiresLowMemoryUsage(mDisplayInfo)
                && !moveToAnimation;
        if (mSlidingWindow.getNext() != null) {
            mSlidingWindow.getNext().setAutoUpdateResolutionEnabled(enableNeighbours);
        }
        if (mSlidingWindow.getPrev() != null) {
            mSlidingWindow.getPrev().setAutoUpdateResolutionEnabled(enableNeighbours);
        }
    }

    private void setupAnimation() {
        // Must run after the window shifts so the animations drive the nodes now current, next and
        // previous.
        mCurrentAnim.set(mSlidingWindow.getCurrent());
        mNextAnim.set(mSlidingWindow.getNext());
        mPrevAnim.set(mSlidingWindow.getPrev());
    }

    private void animate(ImageNode node, ImageState state, float dur) {
        // Null nodes at the ends of the window are skipped, so callers may pass getNext or getPrev
        // unchecked.
        if (node != null) {
            mAnimator.startAnim(new ImageStateAnimation(node), node.getState(), state, dur);
        }
    }

    private void snapBack() {
        // Returns to the state saved when the touch scroll started, used once and then cleared;
        // without it the current node returns to the centred state.
        if (mSaveCurrentStateOnStart != null) {
            mSnapBackCurrent.set(mSlidingWindow.getCurrent());
            mAnimator.startAnim(mSnapBackCurrent, mSlidingWindow.getCurrent().getState(),
                    new ImageNode.ImageState(mSaveCurrentStateOnStart), SNAPBACK_ANIMATION_TIME);
            mSaveCurrentStateOnStart = null;
        } else {
            mSnapBackCurrent.set(mSlidingWindow.getCurrent());
            mAnimator.startAnim(mSnapBackCurrent, mSlidingWindow.getCurrent().getState(),
                    mCenteredImage, SNAPBACK_ANIMATION_TIME);
        }
        // The current node's sound photo plays forward and the neighbours' backward as they
        // return.
        mSlidingWindow.getCurrent().startSoundPhotoAnimation(FlowControl.Direction.FORWARD, false);
        // Normal tiling speed is restored since no move is in progress.
        slowDownTiling(false);
        ImageNode node = mSlidingWindow.getNext();
        if (node != null) {
            mSnapBackNext.set(node);
            mAnimator.startAnim(mSnapBackNext, node.getState(), mHiddenImageRight,
                    SNAPBACK_ANIMATION_TIME);
            node.startSoundPhotoAnimation(FlowControl.Direction.BACKWARD, false);
        }
        node = mSlidingWindow.getPrev();
        if (node != null) {
            mSnapBackPrev.set(node);
            mAnimator.startAnim(mSnapBackPrev, node.getState(), mHiddenImageLeft,
                    SNAPBACK_ANIMATION_TIME);
            node.startSoundPhotoAnimation(FlowControl.Direction.BACKWARD, false);
        }
    }

    private void snapToNext(float velX, float velY) {
        // Only the sign of the horizontal velocity picks the direction; for example a velocity x
        // of -500 gives a left move, so the next frame comes in.
        Vector3 v = new Vector3(velX, velY, 0);
        v.normalize();
        v.mul(mDistance);
        int direction = getSignificantDirection(v);
        int currentDirection = mCurrentAnim.getDirection();
        // If no drag direction was set yet, the fling's direction is adopted and matches by
        // definition.
        if (!mTouchAnimator.hasDirection()) {
            currentDirection = direction;
            mCurrentAnim.setDirection(currentDirection);
        }

        // A fling against the drag direction, or a move with no neighbour on that side, snaps
        // back.
        if (direction == currentDirection) {
            if (!startBrowseAnim(currentDirection, FLING_ANIMATION_TIME)) {
                snapBack();
            }
        } else {
            snapBack();
        }
    }

    private void changeFocus(int direction) {
        // A left direction advances to the next node, any other to the previous node.
        if (direction == ManualBurstTouchAnimator.DIR_LEFT) {
            moveToNext();
        } else {
            moveToPrev();
        }

        mListener.onFocusedItemChanged(mSlidingWindow.getCurrent());
    }

    private void moveToNext() {
        // The previous node will leave the window, so it is made invisible and stops loading
        // resolution before the window shifts.
        if (mSlidingWindow.getPrev() != null) {
            mSlidingWindow.getPrev().setAutoUpdateResolutionEnabled(false);
            mSlidingWindow.getPrev().setState(mHiddenImage);
        }

        mSlidingWindow.moveToNext();
    }

    private void moveToPrev() {
        // Mirror of moveToNext for the next node, which leaves the window on a backward step.
        if (mSlidingWindow.getNext() != null) {
            mSlidingWindow.getNext().setAutoUpdateResolutionEnabled(false);
            mSlidingWindow.getNext().setState(mHiddenImage);
        }

        mSlidingWindow.moveToPrev();
    }

    /**
     * Starts the animation towards the previous (direction 0) or next (direction 1) node.
     */
    private boolean startBrowseAnim(int direction, float animationTime) {
        // Returns false without animating when there is no neighbour in that direction, which
        // callers treat as a reason to snap back.
        boolean startAnim = false;
        switch (direction) {
            case ManualBurstTouchAnimator.DIR_RIGHT:
                if (mSlidingWindow.getPrev() != null) {
                    mAnimator.startAnim(mCurrentAnim, mSlidingWindow.getCurrent().getState(),
                            mHiddenImageRight, animationTime);
                    // The incoming neighbour always uses FLING_ANIMATION_TIME, whatever duration
                    // the outgoing node gets.
                    mAnimator.startAnim(mPrevAnim, mSlidingWindow.getPrev().getState(),
                            mCenteredImage, FLING_ANIMATION_TIME);
                    startAnim = true;
                }
                break;
            case ManualBurstTouchAnimator.DIR_LEFT:
                if (mSlidingWindow.getNext() != null) {
                    mAnimator.startAnim(mCurrentAnim, mSlidingWindow.getCurrent().getState(),
                            mHiddenImageLeft, animationTime);
                    mAnimator.startAnim(mNextAnim, mSlidingWindow.getNext().getState(),
                            mCenteredImage, FLING_ANIMATION_TIME);
                    startAnim = true;
                }
                break;
            default:
                break;
        }
        // Focus changes right after the animations start, so listeners see the new frame before
        // the move-out animation ends; the node swap waits for that animation.
        if (startAnim) {
            mSaveCurrentStateOnStart = null;
            slowDownTiling(true);
            mListener.onSnapToNextStarted();
            changeFocus(direction);
        }
        return startAnim;
    }

    // A movement to the right goes to the previous node (0), otherwise to the next node (1).
    private static int getSignificantDirection(Vector3 v) {
        // A zero horizontal component counts as a left move.
        if (v.x > 0) {
            return ManualBurstTouchAnimator.DIR_RIGHT;
        } else {
            return ManualBurstTouchAnimator.DIR_LEFT;
        }
    }

    private void decideWayToMove() {
        if (!mAnimator.isAnimating()) {
            // Progress below 0.1, including negative progress, snaps back; 0.1 or more completes
            // the move; exactly 0, a touch with no accepted scroll, does neither.
            if (mTouchProgress != 0f && mTouchProgress < 0.1f) {
                snapBack();
            } else if (mTouchProgress >= 0.1f) {
                if (!startBrowseAnim(mCurrentAnim.getDirection(), FLING_ANIMATION_TIME)) {
                    snapBack();
                }
            }
        }

        // The touch animator is stopped in every case so the next gesture starts it afresh.
        mTouchAnimator.stop(false);
    }

    /**
     * Moves the current node out; its end, not the start of the move, triggers the node swap and
     * window loading.
     */
    private class MoveOutCurAnim extends ValueAnimation {
        private int mDirection;

        public MoveOutCurAnim() {
            super(0f);
        }

        @Override
        public boolean update(float t, ImageState state) {
            // For example at t 0.9 tiling returns to normal speed while the move finishes.
            if (t > TILE_SPEED_LIMIT) {
                slowDownTiling(false);
            }
            return super.update(t, state);
        }

        @Override
        public void finished(ImageState state) {
            // Swaps in the direction stored when the move started, then reports the window's new
            // current node.
            super.finished(state);
            slowDownTiling(false);
            if (mDirection == ManualBurstTouchAnimator.DIR_LEFT) {
                finishedSwappingToNext();
            } else {
                finishedSwappingToPrev();
            }
            mListener.onFinishedSwiping(mSlidingWindow.getCurrent());
        }

        public void setDirection(int direction) {
            mDirection = direction;
        }

        public int getDirection() {
            return mDirection;
        }

    }

    /**
     * Snaps the current node back and reports the end of the snap back to the listener.
     */
    private class SnapBackCurrentAnim extends ValueAnimation {
        public SnapBackCurrentAnim() {
            super(1f);
        }

        @Override
        public void finished(ImageState state) {
            super.finished(state);
            mListener.onSnapBackFinished();
        }
    }

    /**
     * Moves a neighbour between a hidden and a centred position from the given start value; update
     * adds nothing to the base class.
     */
    private class ChangePositionAnim extends ValueAnimation {

        public ChangePositionAnim(float fromValue) {
            super(fromValue);
        }

        @Override
        public boolean update(float t, ImageState state) {
            return super.update(t, state);
        }
    }

    /**
     * Set to PARTIAL on down and up and to NORMAL by the first scroll accepted while no animation
     * runs.
     */
    private enum ScrollMode {
        PARTIAL, NORMAL
    }

    /**
     * Interface for manual burst browse mode listener.
     */
    public interface ManualBurstBrowseModeListener {
        /**
         * Called when the snap back animation of the current node has finished.
         */
        void onSnapBackFinished();

        /**
         * Called to announce the start of snap to next/prev animation.
         */
        void onSnapToNextStarted();

        /**
         * Called when the direction of the scroll changes.
         *
         * @param direction is either forward or backward of animation.
         */
        void onScrollDirectionChanged(int direction);

        /**
         * Called to pass the initial direction of the scroll.
         *
         * @param direction is either forward or backward of animation.
         */
        void onInitialDirectionEstablished(int direction);

        /**
         * Called when the focused node has changed.
         *
         * @param node is the newly focused node.
         */
        void onFocusedItemChanged(ImageNode node);

        /**
         * Called when manual burst browsing is exited.
         */
        void onManualBurstBrowseFinished();

        /**
         * Called when the preview of the first shown image is available.
         *
         * @param current is the current node.
         */
        void onShowImageCompleted(ImageNode current);

        /**
         * Called when the preview of the first shown image could not be loaded.
         *
         * @param current is the current node.
         */
        void onShowImageFailed(ImageNode current);

        /**
         * Called when moving to a given image has finished.
         *
         * @param imageCurrent is the node that has been moved to.
         */
        void onMoveToFinished(ImageNode imageCurrent);

        /**
         * Animation to next or prev node has been finished.
         *
         * @param current is the newly set node as current.
         */
        void onFinishedSwiping(ImageNode current);
    }
}
