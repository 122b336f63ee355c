package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.sonyericsson.album.SelectionMode;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.DoubleLinkedArrayList;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.component.scroll.layout.Property;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.BannerUiItem;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class to handle scrolling of a collection of UiItems.
 */
public class ScrollContainerUiBase extends UiBase implements AspectRatioChangedListener, GenericScrollContainer {

    /**
     * Callback interface for listening to a fast scroll related events when the scrollbar is
     * used.
     */
    public interface OnFastScrollListener {
        /**
         * Called when fast scroll is started.
         *
         * @param source the source of the event
         */
        void onFastScrollStarted(ScrollContainerUiBase source);

        /**
         * Called when a fast scroll event happens.
         *
         * @param source the source of the event
         */
        void onFastScroll(ScrollContainerUiBase source);

        /**
         * Called when the fast scroll is finished.
         *
         * @param source the source of the event
         */
        void onFastScrollFinished(ScrollContainerUiBase source);
    }

    public static final int NO_CLICKED_ITEM = -1;
    public static final float FLING_FRICTION = 0.009f;

    protected static final int INVALIDATE_REASON_DEFAULT = 1;

    private static final int INVALIDATE_REASON_SCROLL = 0;
    private static final int EXTRA_TOP_CULLING_FACTOR = 3;

    private static final float ADDITIONAL_DELTA = .001f;
    private static final float REQUIRED_HEIGHT_FOR_SCROLLBAR = 1.05f;

    private static final float FAST_SCROLL_ANIMATION_Z = 0.1f;

    private static final long FAST_SCROLL_ANIMATION_TIME_MILLIS = 300;

    private static final int MAX_FIRST_SCROLL_PIXEL = 1;
    private static final int ITEM_ABOVE = 2;
    private static final int ITEM_BELOW = 3;
    private static final int ITEM_ON_SCREEN = 4;
    private static final int FOLLOW_NO_ITEM = -1;

    /**
     * The maximum number of screens an active list is allowed to span.
     */
    private static final int MAX_NUMBER_OF_SCREENS_IN_ACTIVE_LIST = 4;
    private static final float CACHED_TOP_BOTTOM_UNINITIALIZED = -1f;
    private static final int NO_ACTIVE_ITEM_INDEX = -1;
    private static final int FOCUS_NO_FOCUS = -1;

    private float[] mTargetProperties;
    private final Scroller mScroller;
    private final ScrollStruct mScrollStruct = new ScrollStruct();
    private final Vector3 mScrollPos = new Vector3();
    private final Transform mRootTransform;
    private final TalkBackHelper mTalkBackHelper;
    private boolean mScrollbarAvailable;
    private int mCurrentClickedItemIndex;
    private float mFollowedItemOffset;
    private int mFollowedItemPos;
    private int mFocusedIndex = FOCUS_NO_FOCUS;
    protected float mPixelDensity = 0.0f;
    protected DefaultStuff mDefaultStuff;
    protected SelectionMode mSelectionMode = SelectionMode.NONE;
    protected boolean mIsInLandscape;
    int mNrItems = 0;
    private Animator mAnimator;
    private float mTop;
    private float mBottom;
    private float mHeight = 1;
    private float mWidth;
    private Layout mLayout;
    private int mCurrentLayoutLevel = 1;
    private Adapter mAdapter;
    private int mFirstIndex = 0;
    private int mLastIndex = 0;
    protected OnItemClickedListener mClickListener;
    protected OnFastScrollListener mFastScrollListener;
    private boolean mFastScrolling;
    private int mScrollIndexThreshold;
    // The position within the internal item list of the first item rendered on screen.
    private int mActiveItemsStart;
    // The (exclusive) position within the internal item list of the last item rendered on screen.
    private int mBelowCacheStart;
    protected Scrollbar mScrollbar;
    private int mScrollDragDownOffset;
    private boolean mLimitFirstScroll;
    private int mActiveIndex;
    private List<GenericScrollContainer.Listener> mScrollListeners;
    private boolean mPendingRelayout;
    private int mRelayoutCenterItemPos;
    private float mRelayoutCenterItemY;
    private float mCachedDistanceToTop;
    private float mCachedBottomScrollValue;
    private NodeController mScrollController;
    private boolean mIsAnimationPathControllerActive;
    // To know where this scrolling started, for telling horizontal moves from vertical ones
    private float mInitialX;
    private float mInitialY;
    /**
     * Holds, in index order, the above cache [0, mActiveItemsStart), the active items
     * [mActiveItemsStart, mBelowCacheStart) and the below cache [mBelowCacheStart, size()). Active
     * item i sits at mActiveItemsStart + i - mFirstIndex. The window is empty when both markers
     * are equal.
     */
    protected DoubleLinkedArrayList<UiItem> mItemList;

    /* Items that are likely recoverable, that is they have the same identity as an incoming
     * item. The list is searched for all items that end up in the active window.
     */
    private List<UiItem> mItemRecoverList;
    private final AnimationPathController mAnimationPathController;

    protected SceneNode mRoot;

    protected SceneNode mAnimRoot;

    private GlowController mTopGlow;
    private GlowController mBottomGlow;
    private OverscrollAnimator mTopOverscroller;
    private OverscrollAnimator mBottomOverscroller;

    private FastScrollTracker mFastScrollTracker;

    protected PinchGridUiBase.FadeToBlackController mFadeController;

    // Pushes the grid away in z while the scrollbar is dragged.
    private final AnimationPathBase mScaleDownGrid = new AnimationPathBase("ScaleDownGrid",
            FAST_SCROLL_ANIMATION_TIME_MILLIS) {
        private final Interpolator mInterpolator = new FastOutSlowInInterpolator();

        @Override
        public void updatePath(SceneNode node, float progress) {
            // Both paths share this curve; mScaleUpGrid is started from 1.0f to 0.0f. At full
            // progress the grid sits FAST_SCROLL_ANIMATION_Z back, at z -0.1.
            float z = -mInterpolator.getInterpolation(progress) * FAST_SCROLL_ANIMATION_Z;
            mAnimRoot.getTransform().setIdentity().translate(0f, 0f, z);
        }
    };

    // Brings the grid back in z when the scrollbar drag ends.
    private final AnimationPathBase mScaleUpGrid = new AnimationPathBase("ScaleUpGrid",
            FAST_SCROLL_ANIMATION_TIME_MILLIS) {
        private final Interpolator mInterpolator = new FastOutSlowInInterpolator();

        @Override
        public void updatePath(SceneNode node, float progress) {
            float z = -mInterpolator.getInterpolation(progress) * FAST_SCROLL_ANIMATION_Z;
            mAnimRoot.getTransform().setIdentity().translate(0f, 0f, z);
        }
    };

    private final ExtendedScrollWindow mExtendedScrollWindow;
    private boolean mIsActive;

    protected float mActualMoveDistance;

    /**
     * Construct a scroll container.
     *
     * @param context the context
     */
    public ScrollContainerUiBase(Context context) {
        super(new SceneNode("ScrollContainerUiBase Root"));
        mTargetProperties = Property.getDefault();
        mScrollListeners = new ArrayList<GenericScrollContainer.Listener>();
        mTalkBackHelper = new TalkBackHelper(context);
        mFollowedItemPos = FOLLOW_NO_ITEM;
        mFollowedItemOffset = 0;
        mCachedDistanceToTop = CACHED_TOP_BOTTOM_UNINITIALIZED;
        mCachedBottomScrollValue = CACHED_TOP_BOTTOM_UNINITIALIZED;
        mLimitFirstScroll = true;
        mActiveIndex = NO_ACTIVE_ITEM_INDEX;
        mScroller = new Scroller(context);
        mFastScrollTracker = new FastScrollTracker();

        mScroller.setConstantFrameMode(true);
        mScroller.setFriction(
                ScrollContainerUiBase.FLING_FRICTION);

        mRoot = new NonUpdatableSceneNode("ScrollContainerUiBase root");
        mAnimRoot = new SceneNode();

        setRoot(mRoot);

        // Items attach under mAnimRoot. mRoot carries the scroll translation and mAnimRoot the z
        // push of the scale animations.
        mRoot.addChild(mAnimRoot);

        mRootTransform = mRoot.getTransform();
        mExtendedScrollWindow = new ExtendedScrollWindow(20);
        mAnimationPathController = new AnimationPathController(false);
    }

    /**
     * Sets the size of the {@link ScrollContainerUiBase}.
     *
     * @param width     the width of the visible surface of the container
     * @param height    the height of the visible surface of the container
     * @param oriChange if this update notification was part of a orientation change
     */
    public void setDimensions(float width, float height, boolean oriChange) {
        clearCachedTopBottom();
        if (mWidth != width || mHeight != height || oriChange) {
            mWidth = width;
            mHeight = height;
            // Screen space is centred on 0: height 2.0 gives mTop 1.0 and mBottom -1.0.
            mTop = 0.5f * height;
            mBottom = -0.5f * height;

            // Needs init() to have run first.
            mPixelDensity = mDefaultStuff.mLayoutSettings.mPxToGLRatio;
            setIsInLandscape(mWidth > mHeight && mDefaultStuff.mLayoutSettings.isDeviceInScapeMode());
            resetScrollStruct();
        }
    }

    /**
     * Helper method for injecting a texture into the top item. This is supposed to be
     * used in cases when the container begins with a {@link BannerUiItem}. In cases when you do
     * not have this banner, you do not need to perform this operation.
     *
     * @param bannerReadyTexture   The texture that is ready for injection.
     * @param needsInvalidateCache If the texture should be injected.
     */
    public void injectTexture(TextureRef bannerReadyTexture, boolean needsInvalidateCache) {
        if (!mItemList.isEmpty() && needsInvalidateCache) {
            UiItem uiItem = mItemList.get(0);
            if (uiItem instanceof BannerUiItem) {
                ((BannerUiItem) uiItem).setSelection(bannerReadyTexture);
            }
        }
    }

    /**
     * Called when the user moves a finger on the screen.
     *
     * @param uiTouchEvent The UI Touch event representing the scroll
     * @param distanceX    The horizontal distance that has been scrolled since last message.
     * @param distanceY    The vertical distance that has been scrolled since last message.
     */
    @Override
    public void onScroll(UiTouchEvent uiTouchEvent, float distanceX, float distanceY) {

        MotionEvent event = uiTouchEvent.getEvent();

        // If scrolling horizontally do not mark scrollbar as used.
        if (!isHorizontalMove(event.getX(), event.getY())) {
            mScrollbar.onScroll();
        }

        // Only the first move after a touch is clamped, to [-1, 1] pixel; onUp rearms the flag. It
        // is consumed even when the event goes to the scrollbar.
        if (mLimitFirstScroll) {
            mLimitFirstScroll = false;
            distanceY = Math.max(-MAX_FIRST_SCROLL_PIXEL, Math.min(distanceY, MAX_FIRST_SCROLL_PIXEL));
        }
        if (mScrollbar.isDragged()) {
            onFastScroll(uiTouchEvent);
            return;
        }
        boolean isRedrawNeeded;
        // Touch distances are pixels; mPixelDensity converts them to GL units.
        float actualDistance = distanceY * mPixelDensity;

        isRedrawNeeded = tryToMoveScrollNode(actualDistance);

        if (isRedrawNeeded) {
            invalidate(INVALIDATE_REASON_SCROLL, mCurrentLayoutLevel);
            forceUpdateUiItems(mLayout, mCurrentLayoutLevel);
        }

        // At the top limit, a non-positive distance pulls further into overscroll.
        if (mScrollStruct.mScrollStatus == ScrollStruct.SCROLL_STATUS_NOK_AT_TOP) {
            if (actualDistance <= 0.0f) {
                updateOverscroll(true, actualDistance);
            } else {
                // If user is overscrolling in the opposite direction.
                if (mTopOverscroller != null && mTopOverscroller.isActive()) {
                    mTopOverscroller.removeOverscroll(actualDistance);
                    notifyOverscroll(true);
                }
            }
        } else {
            if (mTopGlow != null) {
                mTopGlow.stopScroll();
            }
        }

        if (mScrollStruct.mScrollStatus == ScrollStruct.SCROLL_STATUS_NOK_AT_BOTTOM) {
            if (actualDistance > 0.0f) {
                updateOverscroll(false, actualDistance);
            } else {
                // If user is overscrolling in the opposite direction.
                if (mBottomOverscroller != null && mBottomOverscroller.isActive()) {
                    mBottomOverscroller.removeOverscroll(actualDistance);
                    notifyOverscroll(false);
                }
            }
        } else {
            if (mBottomGlow != null) {
                mBottomGlow.stopScroll();
            }
        }
    }

    /**
     * Called when there has been a fling occurred.
     *
     * @param uiTouchEvent The UI Touch event representing the fling.
     * @param velocityX    The horizontal velocity of the fling.
     * @param velocityY    The vertical velocity of the fling.
     */
    @Override
    public void onFling(UiTouchEvent uiTouchEvent, float velocityX, float velocityY) {
        if (!mScrollbar.isDragged()) {
            mScrollStruct.mFlingStartPos = mScrollPos.y;
            // The pixel start lets the controller apply only per-frame differences. The velocity
            // is negated and left unbounded; tryToMoveScrollNode stops the scroller at either
            // limit.
            mScrollStruct.mScrollPosYInPixels = Math.round(mScrollPos.y / mPixelDensity);
            mScroller.fling(0, mScrollStruct.mScrollPosYInPixels, 0, -(int) velocityY, 0, 0,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
    }

    private boolean isScrollbarAvailable() {
        if (mNrItems > 0
                && !mLayout.mayChangeTopBottomTargetProperties()) {
            float distTop = calculateDistanceToTop(mTargetProperties);
            float distBottom = getBottomScrollValue();
            // The scroll range must exceed the visible height by 5%. Example: height 2.0 needs a
            // range of at least 2.1.
            return !(Math.abs(distBottom - distTop) < mHeight * REQUIRED_HEIGHT_FOR_SCROLLBAR);
        } else {
            return false;
        }
    }

    /**
     * Called when a touch starts.
     *
     * @param uiTouchEvent the UI Touch event representing the touch.
     */
    @Override
    public boolean onDown(UiTouchEvent uiTouchEvent) {
        mScrollbarAvailable = isScrollbarAvailable();
        updateScrollbar();
        mScrollbar.onDown(uiTouchEvent);
        if (mScrollbar.isDragged()) {
            int screenY = mScrollbar.getScreenY();
            // Distance between the touch and the thumb, kept for the whole drag.
            mScrollDragDownOffset = (int) uiTouchEvent.getScreenY() - screenY;
            updateActiveItem(mScrollbar.getPosition());
            startScaleDownAnimation();
        }
        return false;
    }

    /**
     * Called when a touch ends.
     *
     * @param uiTouchEvent the UI Touch event representing the touch up.
     */
    @Override
    public void onUp(UiTouchEvent uiTouchEvent) {
        stopOverscroll();
        if (finishFastScroll()) {
            startScaleUpAnimation();
        }
        mScrollbar.onUp();
        mLimitFirstScroll = true;
        // The build up is scheduled with no delay.
        mExtendedScrollWindow.prepareToBuildUp(0);
    }

    /**
     * Need to be called when a touch down event occurs to be able to detect if it is a horizontal
     * move event or not.
     *
     * @param uiTouchEvent The touch down event.
     */
    public void handleDown(UiTouchEvent uiTouchEvent) {
        MotionEvent event = uiTouchEvent.getEvent();
        mInitialX = event.getX();
        mInitialY = event.getY();
    }

    /**
     * Evaluates if a new move event is horizontal.
     *
     * @param x The x position of the new event.
     * @param y The y position of the new event.
     * @return True if a horizontal move is detected. False otherwise.
     */
    protected boolean isHorizontalMove(float x, float y) {
        float xDiff = Math.abs(x - mInitialX);
        float yDiff = Math.abs(y - mInitialY);
        // Example: dx 30 and dy 10 is horizontal; dx 20 and dy 10 is not.
        return xDiff > 2 * yDiff;
    }

    /**
     * Finishes a the user interaction with a fast scroll.
     *
     * @return True if the scrollbar was dragged.
     */
    private boolean finishFastScroll() {
        boolean finished = false;
        if (mScrollbar.isDragged()) {
            if (mFastScrolling) {
                onFastScrollFinished();
                mFastScrolling = false;
            }
            finished = true;
        }
        return finished;
    }

    private void startScaleDownAnimation() {
        // Both paths are removed first, so only one of them drives mAnimRoot.
        removeAnimationPath(mScaleDownGrid);
        removeAnimationPath(mScaleUpGrid);
        addAnimationPath(mScaleDownGrid);
        mScaleDownGrid.startAnimation(FAST_SCROLL_ANIMATION_TIME_MILLIS, 0.0f, 1.0f);
    }

    private void startScaleUpAnimation() {
        removeAnimationPath(mScaleDownGrid);
        removeAnimationPath(mScaleUpGrid);
        addAnimationPath(mScaleUpGrid);
        mScaleUpGrid.startAnimation(FAST_SCROLL_ANIMATION_TIME_MILLIS, 1.0f, 0.0f);
    }

    private void resetScaleAnimation() {
        removeAnimationPath(mScaleDownGrid);
        removeAnimationPath(mScaleUpGrid);
        // Snaps back to z 0 without animating.
        mAnimRoot.getTransform().setIdentity();
    }

    private void onFastScroll(UiTouchEvent uiTouchEvent) {
        cancelActiveMovements();
        // Set the start- and end-pos for the Scroller.
        float scrollPosYPixels = mScrollPos.y;
        mScrollStruct.mScrollPosYInPixels = Math.round(scrollPosYPixels / mPixelDensity);
        int startYPixels = mScrollStruct.mScrollPosYInPixels;
        int eventScreenYPixels = (int) uiTouchEvent.getScreenY();
        int positionPixels = mScrollbar.getPositionPixels();

        // Without a usable thumb position the event is ignored and the first-scroll limit rearmed.
        if (positionPixels < 0) {
            mLimitFirstScroll = true;
            return;
        }

        // Subtracting the offset taken in onDown keeps the thumb from jumping under the finger.
        int diffYPixels = eventScreenYPixels - (positionPixels + mScrollDragDownOffset);
        // Scales the finger's distance from the thumb from track pixels to content pixels.
        // Example: a 1000 px track, a 20000 px scroll range and a finger 10 px past the thumb give
        // 200 px.
        int endYPixels = (int) (diffYPixels / (mScrollbar.getScrollableHeight() / mPixelDensity)
                * getBottomScrollValue() / mPixelDensity);

        // Fetch most recent duration (time between last move events) and start the Scroller.
        mFastScrollTracker.addMovement(uiTouchEvent.getEvent());
        int duration = mFastScrollTracker.getScrollDuration();
        // The scroll lasts as long as the gap between the last two move events.
        mScroller.startScroll(0, startYPixels, 0, endYPixels, duration);
    }

    private void onFastScrollStatusUpdated(int scrollStatus) {
        // The first successful step reports started and later ones report progress.
        // finishFastScroll reports finished only after started was sent.
        if (scrollStatus == ScrollStruct.SCROLL_STATUS_OK && mFastScrollListener != null) {
            if (mFastScrolling) {
                mFastScrollListener.onFastScroll(this);
            } else {
                mFastScrollListener.onFastScrollStarted(this);
                mFastScrolling = true;
            }
        }
    }

    private void onFastScrollFinished() {
        if (mFastScrollListener != null) {
            mFastScrollListener.onFastScrollFinished(this);
        }
    }

    @Override
    public void onAspectRatioChanged(UiItem uiItem) {
        if (mLayout.isItemAspectRatioDependent()) {
            // Only the first change before the next invalidate records the centre item and its y.
            // Later changes fold into the same relayout.
            if (!mPendingRelayout) {
                mPendingRelayout = true;
                mRelayoutCenterItemPos = (mFirstIndex + mLastIndex) / 2;
                mTargetProperties = mLayout.setLayout(mRelayoutCenterItemPos);
                mRelayoutCenterItemY = mTargetProperties[Property.Y];
            }
        }
    }

    /**
     * Returns the position of the item on the screen relative to the screen height.
     *
     * @param index the item index in the container grid.
     * @return  the position of the item on the screen.
     */
    @Override
    public float getItemScreenPosition(int index) {
        // The result is a fraction of the screen height.
        float scrollPos = getTopScrollApproximation();
        float yPos = mScrollPos.y - scrollPos;
        float height = mTop - mBottom;
        return (-mLayout.setLayout(index)[1] - yPos) / height;
    }

    /**
     * Notifies the scrollcontainer of focus changes.
     *
     * @param moveFocus true if container will move focus to an item even when it
     *                  previously has no focus.
     */
    public void onFocusChanged(boolean moveFocus) {
        if (!moveFocus && mFocusedIndex != FOCUS_NO_FOCUS) {
            UiItem uiItem = getItemFromActiveList(mFocusedIndex);
            if (uiItem != null) {
                uiItem.setIsFocused(false);
            }
            mFocusedIndex = FOCUS_NO_FOCUS;
        } else if (moveFocus) {
            cancelActiveMovements();
            // With an empty window, focus index 0 is only recorded. startScrollNode focuses the
            // item once it enters the window.
            if (mActiveItemsStart == mBelowCacheStart) {
                mFocusedIndex = 0;
            } else {
                int closestToCenterIndex =
                        mCurrentClickedItemIndex == NO_CLICKED_ITEM ? mFirstIndex :
                                mCurrentClickedItemIndex;
                int nextFocusIndex =
                        mLayout.findNonDividerInDirection(closestToCenterIndex, Layout.Direction.NONE);
                moveFocusToIndex(nextFocusIndex, false);
            }
        }
    }

    /**
     * Notify container that hover is entered over the item specified by index.
     *
     * @param index Item index inside container you want to receive focus.
     */
    public void onHoverEnter(int index) {
        moveFocusToIndex(index, true);
    }

    /**
     * For when focus was removed from scrollContainer view and is being removed from item.
     *
     * @param accessibilityFocus false to mark focus removed.
     */
    public void onAccessibilityFocusChanged(boolean accessibilityFocus) {
        if (!accessibilityFocus) {
            onFocusChanged(false);
        }
    }

    /**
     * Changes the focus on a key press, or clicks the focused item on enter/center.
     *
     * @param keyCode the keycode of the pressed key
     * @param keyEvent the key event
     * @return true if this changes the focus, false otherwise.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean consumed = false;
        if (mNrItems > 0) {
            // Key navigation without focus starts at index 0.
            if (mFocusedIndex == FOCUS_NO_FOCUS) {
                mFocusedIndex = 0;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    UiItem uiItem = getItemFromActiveList(mFocusedIndex);
                    // Only items in the window can be clicked. ENTER and DPAD_CENTER still return
                    // false.
                    if (uiItem != null && mClickListener != null) {
                        setClickedItem(uiItem.getIndex());
                        if (SelectionMode.NONE != mSelectionMode) {
                            handleSelected(uiItem);
                        }
                        mClickListener.onItemClicked(mFocusedIndex);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_TAB:
                    consumed = moveFocusToIndex(
                            mLayout.findNonDividerInDirection(mFocusedIndex, Layout.Direction.RIGHT), false);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    consumed = moveFocusToIndex(
                            mLayout.findNonDividerInDirection(mFocusedIndex, Layout.Direction.UP), false);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    consumed = moveFocusToIndex(
                            mLayout.findNonDividerInDirection(mFocusedIndex, Layout.Direction.DOWN), false);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    consumed = moveFocusToIndex(
                            mLayout.findNonDividerInDirection(mFocusedIndex, Layout.Direction.LEFT), false);
                    break;
                default:
                    break;
            }
        }
        return consumed;
    }

    /**
     * Adds a listener interface to make callbacks to any object that wants to receive clicks from
     * the scrollable container.
     *
     * @param clickListener the callback implementation to notify
     */
    public void setOnItemClickedListener(OnItemClickedListener clickListener) {
        this.mClickListener = clickListener;
    }

    /**
     * Sets the {@link com.sonyericsson.album.scenic.component.scroll.ScrollContainerUiBase.OnFastScrollListener}
     * interface to be called by this container.
     *
     * @param fastScrollListener the fast scroll listener.
     */
    public void setOnFastScrollListener(OnFastScrollListener fastScrollListener) {
        mFastScrollListener = fastScrollListener;
    }

    /**
     * Sets the scrollbar to be used with this container.
     *
     * @param scrollbar the scrollbar.
     */
    public void setScrollbar(Scrollbar scrollbar) {
        mScrollbar = scrollbar;
    }

    /**
     * Adds a glow controller that should be updated when a scroll with top pulling occurs.
     *
     * @param topGlow The glow controller.
     */
    public void setTopGlowController(GlowController topGlow) {
        mTopGlow = topGlow;
    }

    /**
     * Adds a glow controller that should be updated when a scroll with bottom pulling occurs.
     *
     * @param bottomGlow The glow controller.
     */
    public void setBottomGlowController(GlowController bottomGlow) {
        mBottomGlow = bottomGlow;
    }

    /**
     * Sets an {@link OverscrollAnimator} that should handle the top snap-back area.
     *
     * @param topOverscroller The overscroller.
     */
    public void setTopOverscrollAnimator(OverscrollAnimator topOverscroller) {
        mTopOverscroller = topOverscroller;
    }

    /**
     * Sets an {@link OverscrollAnimator} that should handle the bottom snap-back area.
     *
     * @param bottomOverscroller The overscroller.
     */
    public void setBottomOverscrollAnimator(OverscrollAnimator bottomOverscroller) {
        mBottomOverscroller = bottomOverscroller;
    }

    /**
     * Return {@link TextureRef} that UiItem with currently clicked index is using,
     * or null if item is not on the active window.
     */
    public TextureRef getClickedItemTexture() {
        // Only items in the window have a UiItem to take the texture from.
        if (mCurrentClickedItemIndex >= mFirstIndex && mCurrentClickedItemIndex <= mLastIndex) {
            Logger.d("index ok");
            int activePos = mActiveItemsStart + mCurrentClickedItemIndex - mFirstIndex;
            UiItem uiItem = mItemList.get(activePos);
            TextureRef textureRef = uiItem.getSharedTexture();
            if (textureRef != null) {
                // Request the item in the target quality.
                mAdapter.displayItem(mCurrentClickedItemIndex,
                        uiItem,
                        mExtendedScrollWindow.mTargetQuality,
                        mExtendedScrollWindow.mTargetQuality);
                updateItem(uiItem, mCurrentClickedItemIndex, mLayout, mCurrentLayoutLevel);
            }
            return textureRef;
        } else {
            Logger.d("index not ok");
            return null;
        }
    }

    /**
     * When the surface has changed all active and cached items are invalidated and the
     * window is laid out again.
     */
    public void surfaceChanged() {
        Logger.d("surfaceChanged ");
        // A zero last scroll keeps tryToMoveScrollNode out of its pull-back branches on the first
        // move after the change.
        mScrollStruct.mLastScroll = 0;

        // Only a non-empty window is invalidated and laid out again from the first index.
        if (mBelowCacheStart != mActiveItemsStart) {
            invalidateActiveItems();
            mExtendedScrollWindow.reinitCachedItems();
            moveScrollNodeToFirstIndex();
            invalidate(INVALIDATE_REASON_DEFAULT, mCurrentLayoutLevel);
            mExtendedScrollWindow.cleanCacheFromAnimations();
            refreshSelectionState();
        }
        if (finishFastScroll()) {
            startScaleUpAnimation();
            mScrollbar.onUp();
        }
        mScrollbar.hide();
    }

    public void prepareSurfaceChanged() {
        if (mBelowCacheStart != mActiveItemsStart) {
            // Reads the current translation and drops items above the screen using factor 1,
            // tighter than EXTRA_TOP_CULLING_FACTOR. At least one item is kept.
            mRootTransform.getMatrix().getTranslate(mScrollPos);
            while (mFirstIndex < mLastIndex && checkIndexOnScreen(mFirstIndex, 1) == ITEM_ABOVE) {
                mExtendedScrollWindow.returnFirstItemToAbove();
                mFirstIndex++;
            }
        }
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public void addScrollListener(Listener scrollListener) {
        mScrollListeners.add(scrollListener);
    }

    @Override
    public void removeScrollListener(Listener scrollListener) {
        mScrollListeners.remove(scrollListener);
    }

    @Override
    public float getScrollPos() {
        float topOffset;
        // Exact only within the first SCROLL_USE_EXACT_CALCULATIONS items. Beyond that, topOffset
        // is -Float.MAX_VALUE.
        if (mFirstIndex < ScrollStruct.SCROLL_USE_EXACT_CALCULATIONS) {
            float[] topTargetProperty = mLayout.getTopTargetProperty();
            float topItemY = topTargetProperty[Property.Y] + topTargetProperty[Property.H] * .5f;
            topOffset = (mTop - mScrollStruct.mScrollStopTopOffset) - topItemY;
        } else {
            topOffset = -Float.MAX_VALUE;
        }
        return mScrollPos.y - topOffset;
    }

    @Override
    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    protected void addAnimationPath(AnimationPathBase animationPath) {
        mAnimationPathController.addAnimationPath(animationPath);
        // Lets updateScene skip the path controller while no path is registered.
        mIsAnimationPathControllerActive = true;
    }

    protected void removeAnimationPath(AnimationPathBase animationPath) {
        mAnimationPathController.removeAnimationPath(animationPath);
        if (mAnimationPathController.getAnimationPathCount() == 0) {
            mIsAnimationPathControllerActive = false;
        }
    }

    protected boolean isAnimationActive(String name) {
        return mAnimationPathController.getAnimationPath(name) != null;
    }

    /**
     * Moves the focus to an index in the container.
     *
     * @param index the index of an item and the focus will be moved to.
     * @param forceMove move the focus even if the index already has it.
     * @return true if the focus was moved, false if no move occured.
     */
    private boolean moveFocusToIndex(int index, boolean forceMove) {
        boolean focusMoved = false;
        // Indices outside the content are ignored. The index is stored even if its item is not in
        // the window after the scroll.
        if (index >= 0 && index < mNrItems && (forceMove || mFocusedIndex != index)) {
            if (mFocusedIndex != FOCUS_NO_FOCUS) {
                UiItem uiItem = getItemFromActiveList(mFocusedIndex);
                if (uiItem != null) {
                    uiItem.setIsFocused(false);
                }
            }
            moveItemInsideVisibleItems(index);
            UiItem itemToMove = getItemFromActiveList(index);
            if (itemToMove != null) {
                itemToMove.setIsFocused(true);
                speakItemInfo(itemToMove);
            }
            mFocusedIndex = index;
            focusMoved = true;
        }
        return focusMoved;
    }

    private void moveItemInsideVisibleItems(final int index) {
        mRootTransform.getMatrix().getTranslate(mScrollPos);
        mTargetProperties = mLayout.setLayout(index);
        float distFromMid = mTargetProperties[Property.H] * .5f;
        float show = mTargetProperties[Property.Y] + mScrollPos.y;
        // Top limit: below the viewport's action bar stop and one divider cell.
        float top = mTop - mDefaultStuff.mLayoutSettings
                .mViewports[mLayout.getViewport()].mGLScrollStopTopBelowActionBar -
                mDefaultStuff.mLayoutSettings.mGLDividerCellHeight;
        // Example: limit 1.0, centre 1.2 and half height 0.1 give a move of -0.3, which puts the
        // top edge on the limit. An item already inside gives 0.
        if (show + distFromMid + ADDITIONAL_DELTA > top) {
            show = top - show - distFromMid;
        } else if (show - distFromMid - ADDITIONAL_DELTA < mBottom) {
            show = mBottom - show + distFromMid;
        } else {
            show = 0;
        }
        tryToMoveScrollNode(show);
        invalidate(INVALIDATE_REASON_SCROLL, mCurrentLayoutLevel);
    }

    /**
     * Gets the {@link UiItem} in the internal list based on an item index.
     *
     * @param index Index of an item in the active window.
     * @return the UiItem wrapping that index, null if index is not in range.
     */
    private UiItem getItemFromActiveList(int index) {
        UiItem uiItem = null;
        if ((mActiveItemsStart != mBelowCacheStart) && index >= mFirstIndex && index <= mLastIndex) {
            int activeItemsPos = mActiveItemsStart + index - mFirstIndex;
            uiItem = mItemList.get(activeItemsPos);
        }
        return uiItem;
    }

    /**
     * Starts a scroll node.
     *
     * @param centerIndex the first index of the scrollable window
     */
    void startScrollNode(int centerIndex) {
        startScrollNode(centerIndex, mAdapter.getSize());
    }

    /**
     * Called if we now has a different number of items in the adapter.
     *
     * <b>NOTE: Use with caution. Designed only to handle case when the content is growing in
     * size!!!</b>
     */
    void growNbrOfItems() {
        int sizeOfRows = mAdapter.getSize();

        // The cached limits depend on the item count.
        if (sizeOfRows != mNrItems) {
            clearCachedTopBottom();
        }
        mNrItems = sizeOfRows;

        // Validate clickable item
        setClickedItem(Math.min(mNrItems - 1, mCurrentClickedItemIndex));
        // The window is not rebuilt; the layout is resized and the pass below adds items that come
        // on screen.
        mLayout.resize(mNrItems);

        invalidate(INVALIDATE_REASON_DEFAULT, mCurrentLayoutLevel);
    }

    /**
     * Starts a scroll node.
     *
     * @param centerIndex the first index of the scrollable window
     * @param nbrOfItems  number of items in the adapter
     */
    private void startScrollNode(int centerIndex, int nbrOfItems) {
        // Items of the previous start are parked in mItemRecoverList and reused below for matching
        // identities, so their loaded content is kept.
        boolean keepForRecovery = mFirstIndex <= mLastIndex;
        clearActiveListAndCaches(keepForRecovery);
        if (nbrOfItems != mNrItems) {
            clearCachedTopBottom();
        }

        mNrItems = nbrOfItems;

        // Validate clickable item
        setClickedItem(Math.min(mNrItems - 1, mCurrentClickedItemIndex));

        if (mAdapter != null && mNrItems > 0) {

            mLayout.resize(nbrOfItems);

            mFirstIndex = centerIndex;
            moveScrollNodeToFirstIndex();

            mRootTransform.getMatrix().getTranslate(mScrollPos);

            // Scans down from the first index until an item is below the screen. Example: first
            // 10, items 11 to 15 on screen and 16 below give mBelowCacheStart 6 and mLastIndex 15.
            mLastIndex = mFirstIndex + 1;
            while (mLastIndex < mNrItems && checkIndexOnScreen(mLastIndex, EXTRA_TOP_CULLING_FACTOR) != ITEM_BELOW) {
                mLastIndex++;
            }

            mBelowCacheStart = mLastIndex - mFirstIndex;
            mLastIndex--;

            // A fresh start has no caches; the build up fills them later.
            mActiveItemsStart = 0;
            // Add the item to the active list, starting from the end of the list
            for (int i = mLastIndex; i >= mFirstIndex; --i) {
                ItemTypes type = mAdapter.getItemType(i);
                UiItem uiItem = null;
                if (keepForRecovery) {
                    long identity = mAdapter.getIdentity(i);
                    long highResIdentity = mAdapter.getHighResIdentity(i);

                    // Only search for recoverable items when the identity is not zero.
                    if (identity != 0) {
                        int elements = mItemRecoverList.size();
                        for (int j = 0; j < elements; j++) {
                            UiItem itemCandidate = mItemRecoverList.get(j);
                            if (itemCandidate != null) {
                                long candidateIdentity = itemCandidate.getIdentity();
                                // Recover an item with the same identity or the high-res identity
                                // and the same type.
                                if ((candidateIdentity == identity ||
                                        candidateIdentity == highResIdentity)
                                        && type == itemCandidate.getType()) {
                                    // The slot is nulled, not removed, so the loop bounds stay
                                    // valid and the item cannot match twice. Leftovers are
                                    // released in clearItemRecoverList.
                                    mItemRecoverList.set(j, null);
                                    uiItem = itemCandidate;
                                    break;
                                }
                            }
                        }
                    }
                }
                // A recovered item keeps its content and only gets its new index. New items start
                // at BUILD_UP_START_QUALITY.
                if (uiItem != null) {
                    uiItem.setIndex(i);
                } else {
                    uiItem = mAdapter.generateUiItem(i);
                    StartupLog.addRequiredItemLoad(uiItem);
                    mExtendedScrollWindow.displayItem(i, uiItem, ExtendedScrollWindow.BUILD_UP_START_QUALITY, mExtendedScrollWindow.mTargetQuality);
                    updateItem(uiItem, i, mLayout, mCurrentLayoutLevel);
                }

                mItemList.addFirst(uiItem);
                mAnimRoot.addChild(uiItem.getRoot());
                addChild(uiItem);

                uiItem.onAddedToRenderGraph();

                mTargetProperties = mLayout.setLayout(i);
                uiItem.updateDimension(mTargetProperties, mCurrentLayoutLevel, mLayout.getViewport());

                if (SelectionMode.NONE != mSelectionMode) {
                    updateSelectedState(uiItem);
                }
            }
            // Update focus in case it has been recycled to a new item
            if (mFocusedIndex != FOCUS_NO_FOCUS) {
                for (int i = mLastIndex; i >= mFirstIndex; --i) {
                    UiItem uiItem = getItemFromActiveList(i);
                    if (uiItem != null) {
                        if (i == mFocusedIndex) {
                            if (uiItem.isFocusable()) {
                                uiItem.setIsFocused(true);
                            } else {
                                // The focused index landed on an item that cannot take focus.
                                // Focus moves the same way KEYCODE_DPAD_RIGHT and KEYCODE_TAB move
                                // it.
                                moveFocusToIndex(mLayout.findNonDividerInDirection(i, Layout.Direction.RIGHT),
                                        false);
                            }
                        } else {
                            if (uiItem.isFocusable()) {
                                uiItem.setIsFocused(false);
                            }
                        }
                    }
                }
            }

            clearItemRecoverList();
            updateScrollbar();
            // Build up begins BUILD_UP_INTERVAL ms after the start.
            mExtendedScrollWindow.prepareToBuildUp(ExtendedScrollWindow.BUILD_UP_INTERVAL);
            notifyScrollListeners();
        } else {
            updateScrollbar();
        }
    }

    /**
     * Stops following an item.
     */
    protected void stopFollowItem() {
        mFollowedItemPos = FOLLOW_NO_ITEM;
        mFollowedItemOffset = 0;
    }

    /**
     * Adds an offset to the currently followed element.
     *
     * @param offset The offset in pixels.
     */
    protected void adjustFollowItem(int offset) {
        if (mFollowedItemPos != FOLLOW_NO_ITEM) {
            mFollowedItemOffset += offset * mPixelDensity;
        }
    }

    /**
     * Starts following an item, keeping its position on screen while the layout changes.
     *
     * @param uiItem uiItem that want to be followed, or null for the center item.
     * @return the followed UiItem.
     */
    protected UiItem followItem(UiBase uiItem) {
        UiItem following = null;
        // An empty window has nothing to follow, so null is returned.
        if (mActiveItemsStart == mBelowCacheStart) {
            mFollowedItemPos = FOLLOW_NO_ITEM;
            mFollowedItemOffset = 0;
        } else {
            // Defaults to the centre of the window. It is replaced by uiItem's index when that
            // item is found among the active items.
            mFollowedItemPos = mFirstIndex + (mBelowCacheStart - mActiveItemsStart) / 2;
            if (uiItem != null) {
                for (int activeItemsPos = mActiveItemsStart; following == null && activeItemsPos < mBelowCacheStart; ++activeItemsPos) {
                    following = mItemList.get(activeItemsPos);
                    if (following == uiItem) {
                        mFollowedItemPos = mFirstIndex + (activeItemsPos - mActiveItemsStart);
                    } else {
                        following = null;
                    }
                }
            } else {
                int activeItemsPos = mActiveItemsStart + mFollowedItemPos - mFirstIndex;
                following = mItemList.get(activeItemsPos);
            }
            mTargetProperties = mLayout.setLayout(mFollowedItemPos);
            mRootTransform.getMatrix().getTranslate(mScrollPos);
            // Offset between the item's layout y and the screen top in scroll space. Example: item
            // y -3.0, scroll y 2.0 and mTop 1.0 give -2.0. If a relayout moves the item to -4.0,
            // invalidate translates the node to 1.0 + 4.0 - 2.0 = 3.0, and the item stays at
            // screen y -1.0.
            mFollowedItemOffset = mTargetProperties[Property.Y] - (mTop - mScrollPos.y);
        }
        return following;
    }

    /**
     * Toggles the selection of a ui item. In single selection modes other selections are
     * cleared first.
     *
     * @param uiItem selected uiItem.
     */
    void handleSelected(UiItem uiItem) {
        switch (mSelectionMode) {
            case SINGLE:
            case SINGLE_CHOICE:
                // Single modes clear other selections only when selecting, so tapping the selected
                // item just deselects it.
                if (!uiItem.isSelected()) {
                    clearSelections();
                }
                break;
            default:
                break;
        }
        uiItem.setIsSelected(!uiItem.isSelected());
    }

    /**
     * Sets the clicked item.
     *
     * @param clickedItem which item that is clicked
     */
    protected void setClickedItem(UiItem clickedItem) {
        setClickedItem((clickedItem == null) ? NO_CLICKED_ITEM : clickedItem.getIndex());
    }

    /**
     * Sets the clicked item.
     *
     * @param clickedItem which item index that is clicked
     */
    void setClickedItem(int clickedItem) {
        if (clickedItem != NO_CLICKED_ITEM) {
            if (clickedItem < 0 || clickedItem >= mNrItems) {
                Logger.w("An invalid item index was set as clicked.");
                clickedItem = NO_CLICKED_ITEM;
            }
        }
        mCurrentClickedItemIndex = clickedItem;
    }

    /**
     * Sets the index of what item to start at.
     *
     * @param index the first item
     */
    void setFirstItemIndex(int index) {
        if (index != NO_CLICKED_ITEM && (index < 0 || index >= mNrItems)) {
            Logger.w("An invalid item index is selected.");
            index = NO_CLICKED_ITEM;
        }
        // Writes the clicked index, the same field setClickedItem writes; resume brings that item
        // into the window.
        mCurrentClickedItemIndex = index;
    }


    void refreshActiveItems() {
        for (int i = mBelowCacheStart - 1; i >= mActiveItemsStart; --i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.invalidate();
        }
        // Caches are dropped and rebuilt by an immediate build up.
        mExtendedScrollWindow.clearCaches();
        mExtendedScrollWindow.prepareToBuildUp(0);
        refreshSelectionState();
    }

    /**
     * Invalidates all active items.
     */
    public void invalidateActiveItems() {
        invalidateItemsInInternalList(mActiveItemsStart, mBelowCacheStart);
    }

    /**
     * Clears the active list and the caches and optionally stores them for recovery.
     *
     * @param keepForRecovery If the items should be kept for recovery instead of being released.
     */
    private void clearActiveListAndCaches(boolean keepForRecovery) {
        // Both markers are reset first, and every item, cached or active, leaves the scene graph.
        mActiveItemsStart = mBelowCacheStart = 0;
        // Items left over from an earlier recovery are released, so the list only holds this
        // round's items.
        clearItemRecoverList();
        int nrOfItems = mItemList.size();
        for (int i = 0; i < nrOfItems; ++i) {
            UiItem uiItem = mItemList.removeLast();
            mAnimRoot.removeChild(uiItem.getRoot());
            removeChild(uiItem);
            if (keepForRecovery) {
                // Kept items keep their content and their aspect ratio listener.
                mItemRecoverList.add(uiItem);
            } else {
                uiItem.setAspectRatioChangedListener(null);
                uiItem.reset();
                mAdapter.releaseItem(uiItem);
            }
        }
    }

    private void clearItemRecoverList() {
        if (mItemRecoverList.size() > 0) {
            int elements = mItemRecoverList.size();
            for (int j = 0; j < elements; j++) {
                UiItem itemCandidate = mItemRecoverList.get(j);
                if (itemCandidate != null) {
                    itemCandidate.setAspectRatioChangedListener(null);
                    itemCandidate.reset();
                    mAdapter.releaseItem(itemCandidate);
                }
            }
            mItemRecoverList.clear();
        }
    }

    /**
     * Clear the entire cache, the items in the active list will still be left.
     */
    public void clearCache() {
        clearCachedTopBottom();
        mExtendedScrollWindow.clearCaches();
    }

    /**
     * ReInits the scrollNode with a new scroll index and starts the node too.
     *
     * @param firstIndex The first index of the scrolling.
     */
    protected void reInitAndStartScrollNode(int firstIndex) {
        reInitScrollNode(firstIndex);
        startScrollNode(mFirstIndex);
    }

    /**
     * Prepares the scrollNode to be restarted with the new scroll index.
     *
     * @param firstIndex The new first index of the scrolling.
     */
    protected void reInitScrollNode(int firstIndex) {
        mAnimator.abortAnimation();
        int listSizeInItems = mBelowCacheStart - mActiveItemsStart;

        // Example with a window of 12 items: a target of 5 starts at 0; with mFirstIndex 40, a
        // target of 45 starts at 33. Otherwise the first active item is followed, so it keeps its
        // screen position.
        if (firstIndex < listSizeInItems) {
            mFirstIndex = 0;
            stopFollowItem();
        } else if (mFirstIndex + listSizeInItems > firstIndex) {
            mFirstIndex = firstIndex - listSizeInItems;
            stopFollowItem();
        } else if (listSizeInItems > 0) {
            UiItem followItem = mItemList.get(mActiveItemsStart);
            followItem(followItem);
        }
        mLayout.invalidate();
    }

    /**
     * Pauses animations and special states of the surface content.
     *
     * @param animationReason The reason for the pause.
     * @return the result of starting the animation.
     */
    protected int pause(int animationReason) {
        Logger.d("Pauses with animationReason : " + animationReason);
        mIsActive = false;
        // Build up stops and motion samples are cleared, so resume starts with fast motion off.
        mExtendedScrollWindow.pauseToBuildUp();
        mScrollStruct.clearMotionDeltaSamples();
        cancelActiveMovements();
        int length = mItemList.size();
        for (int i = 0; i < length; ++i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.pause();
        }
        mScrollbar.hide();
        return requestAnimationStart(animationReason, Animator.ANIMATION_REASON_ITEM_CLICKED);
    }

    /**
     * Destroys a scroll container.
     */
    protected void destroy() {
        int length = mItemList.size();
        for (int i = 0; i < length; ++i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.destroy();
        }
    }

    /**
     * Resumes animations and special states of the surface content.
     *
     * @param animationReason The reason for the resume which determines which action the view needs
     *                        to take.
     * @return the result of starting the animation.
     */
    protected int resume(int animationReason) {
        Logger.d("Resumes with animationReason : " + animationReason);
        mIsActive = true;
        // A scrollbar drag still in progress is ended without the scale-up animation.
        resetScaleAnimation();
        if (finishFastScroll()) {
            mScrollbar.onUp();
        }
        mFadeController.hide();
        int length = mItemList.size();
        for (int i = 0; i < length; ++i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.resume();
        }
        // Reasons for which the clicked item is brought into the window.
        if (animationReason == Animator.ANIMATION_REASON_ITEM_CLICKED_RESUMED
                || animationReason == Animator.ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED
                || animationReason == Animator.ANIMATION_REASON_ITEM_SLOPPY_BACK_RESUMED
                || animationReason == Animator.ANIMATION_REASON_ITEM_MOVED) {
            if (mCurrentClickedItemIndex != NO_CLICKED_ITEM) {
                boolean didModifyWindow = false;
                if (mCurrentClickedItemIndex < mFirstIndex) {
                    // Add items above the current first index.
                    while (mCurrentClickedItemIndex < mFirstIndex && mCurrentClickedItemIndex != NO_CLICKED_ITEM && mNrItems > mFirstIndex) {
                        UiItem item = mExtendedScrollWindow.getFirstItemAbove(--mFirstIndex);
                        mTargetProperties = mLayout.setLayout(mFirstIndex);
                        item.updateDimension(mTargetProperties, mCurrentLayoutLevel, mLayout.getViewport());

                        if (SelectionMode.NONE != mSelectionMode) {
                            updateSelectedState(item);
                        }
                        if (mLastIndex - mFirstIndex >= mScrollIndexThreshold) {
                            mExtendedScrollWindow.returnItemToBelow();
                            mLastIndex--;
                        }
                    }
                    didModifyWindow = true;
                } else if (mCurrentClickedItemIndex > mLastIndex) {
                    // Add items below the current last index.
                    while (mCurrentClickedItemIndex > mLastIndex && mCurrentClickedItemIndex != NO_CLICKED_ITEM && mNrItems > mLastIndex) {
                        UiItem item = mExtendedScrollWindow.getFirstItemBelow(++mLastIndex);
                        mTargetProperties = mLayout.setLayout(mLastIndex);
                        item.updateDimension(mTargetProperties, mCurrentLayoutLevel,
                                mLayout.getViewport());
                        if (SelectionMode.NONE != mSelectionMode) {
                            updateSelectedState(item);
                        }

                        if (mLastIndex - mFirstIndex >= mScrollIndexThreshold) {
                            mExtendedScrollWindow.returnFirstItemToAbove();
                            mFirstIndex++;
                        }
                    }
                    didModifyWindow = true;
                }

                // Reason 17 places the item with changePositionForMoveAnim; other reasons only
                // clamp the item position into the scroll limits.
                if ((animationReason == Animator.ANIMATION_REASON_ITEM_MOVED || didModifyWindow) && mCurrentClickedItemIndex != NO_CLICKED_ITEM) {
                    mTargetProperties = mLayout.setLayout(mCurrentClickedItemIndex);
                    float itemPos = -mTargetProperties[Property.Y];
                    // Far from the ends these limits are Float.MAX_VALUE and -Float.MAX_VALUE, so
                    // no clamping happens.
                    float bottomValue = calculateBottomScrollValue();
                    float topValue = getTopScrollApproximation();
                    if (animationReason == Animator.ANIMATION_REASON_ITEM_MOVED) {
                        changePositionForMoveAnim(topValue, bottomValue, itemPos);
                    } else {
                        changePositionForAnim(topValue, bottomValue, itemPos);
                    }
                    invalidate(INVALIDATE_REASON_SCROLL, mCurrentLayoutLevel);
                }
            }
        }
        // Reasons 14 and 16 are their own default, so requestAnimationStart animates only the
        // clicked item. All other reasons use 2 as the default.
        int defaultAnimationType =
                animationReason == Animator.ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED
                || animationReason == Animator.ANIMATION_REASON_ITEM_SLOPPY_BACK_RESUMED
                ? animationReason : Animator.ANIMATION_REASON_ITEM_CLICKED_RESUMED;
        int activeAnimations = requestAnimationStart(animationReason, defaultAnimationType);
        // Focus follows the clicked item if the container had focus.
        if (mFocusedIndex != FOCUS_NO_FOCUS && mCurrentClickedItemIndex != NO_CLICKED_ITEM) {
            moveFocusToIndex(mLayout.findNonDividerInDirection(mCurrentClickedItemIndex,
                    Layout.Direction.NONE), true);
        }
        updateScrollbar();
        mExtendedScrollWindow.prepareToBuildUp(activeAnimations);
        stopOverscroll();
        return activeAnimations;
    }

    /**
     * Update current layout level of scroll container.
     *
     * @param layoutLevel level of layout to use
     */
    protected void setCurrentLayoutLevel(int layoutLevel) {
        mCurrentLayoutLevel = layoutLevel;
    }

    protected float getViewportCenterX() {
        return mDefaultStuff.mLayoutSettings.mViewports[mLayout.getViewport()].mGLX;
    }

    protected float getWidth() {
        return mWidth;
    }

    protected void init(DefaultStuff defaultStuff) {
        mDefaultStuff = defaultStuff;
        LayoutSettings settings = mDefaultStuff.mLayoutSettings;
        mIsInLandscape = settings.mPXSurfaceWidth > settings.mPXSurfaceHeight;
        // Example: 30 items per screen gives 120 + 2 × 300 = 720 slots.
        int approxNeededRowSpan = settings.mAbsoulteMaxNbrOfItemsOnScreen * MAX_NUMBER_OF_SCREENS_IN_ACTIVE_LIST;
        int capacity = approxNeededRowSpan + 2 * ExtendedScrollWindow.MAX_CACHE_WINDOW_SIZE;
        mItemList = new DoubleLinkedArrayList<UiItem>(capacity);
        mItemRecoverList = new ArrayList<UiItem>(capacity);
        // resume trims the window once it spans this many items.
        mScrollIndexThreshold = settings.mAbsoulteMaxNbrOfItemsOnScreen;
        initControllers();
    }

    private void resetScrollStruct() {
        // A banner uses the viewport's top stop; otherwise the stop below the action bar is used.
        if (mLayout.hasBanner()) {
            mScrollStruct.mScrollStopTopOffset =
                    mDefaultStuff.mLayoutSettings.mViewports[mLayout.getViewport()].mGLScrollStopTop;
        } else {
            mScrollStruct.mScrollStopTopOffset =
                    mDefaultStuff.mLayoutSettings.mViewports[mLayout.getViewport()].mGLScrollStopTopBelowActionBar;
        }
        // Stored as a distance from mTop. Since mTop - mHeight is mBottom, getBottomScrollValue
        // ends the last item mGLScrollStopBottom above mBottom.
        mScrollStruct.mScrollStopBottomOffset = mHeight
                - mDefaultStuff.mLayoutSettings.mViewports[mLayout.getViewport()].mGLScrollStopBottom;
    }

    void setLayout(Layout layout) {
        mLayout = layout;
    }

    Layout getLayout() {
        return mLayout;
    }

    void setAnimator(Animator animator) {
        mAnimator = animator;
    }

    /**
     * Sets the {@link Adapter}. If an adapter was set before, the container is restarted.
     *
     * @param adapter the adapter to set
     */
    protected void setAdapter(Adapter adapter) {
        Adapter oldAdapter = mAdapter;
        mAdapter = adapter;
        // The first adapter is only stored. Replacing one releases every item and resets the
        // indices, and items reappear after startScrollNode.
        if (oldAdapter != null) {
            reStart();
        }
    }

    /**
     * Restarts the whole container, wiping any previous list of items.
     */
    protected void reStart() {
        clearActiveListAndCaches(false);
        mFirstIndex = mLastIndex = 0;
        mNrItems = mAdapter.getSize();
        setClickedItem(NO_CLICKED_ITEM);
    }

    /**
     * Sets a new window limit and target quality for the extended cache.
     *
     * @param limit   The limit of how many items to be in each extended window (before
     *                and after the active list).
     * @param quality The target quality of the items.
     */
    protected void resetCacheLimitAndQuality(int limit, int quality) {
        mExtendedScrollWindow.reset(limit, quality);
    }

    /**
     * Cancels all active movements of the entire grid.
     *
     * @return true if the scrollable container had an active movement when this methods was called.
     */
    boolean cancelActiveMovements() {
        boolean wasMoving = !mScroller.isFinished();
        mScroller.forceFinished(true);
        return wasMoving;
    }

    /**
     * Move parent scroll node.
     *
     * @param moveDelta delta Value to move in Y direction.
     * @return if the parentNode was moved.
     */
    protected boolean tryToMoveScrollNode(float moveDelta) {
        boolean didMove = false;
        // Set when the move hits the top or bottom limit.
        boolean upperItemsRemoved = false;
        mActualMoveDistance = 0;
        mRootTransform.getMatrix().getTranslate(mScrollPos);
        float scrollYPos = mScrollPos.y + moveDelta;

        // A delta above 1e-5 moves toward the bottom limit. Every other value, zero included,
        // takes the top branch below. Example: y 9.0, bottom limit 10.0 and delta 1.5 give an
        // overshoot of 1.0, so the node stops exactly at 10.0 and the status becomes
        // SCROLL_STATUS_NOK_AT_BOTTOM.
        if (moveDelta > 1e-5f) {
            float max = mLayout.mayChangeTopBottomTargetProperties() ? calculateBottomScrollValue() : getBottomScrollValue();
            if (scrollYPos > max) {
                // Moving outside bottom.
                float overshootDelta = max - mScrollPos.y;
                mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_NOK_AT_BOTTOM;
                // Already past the limit while the previous step also went down: the negative
                // overshoot pulls the node back onto the limit. This is skipped while the
                // scrollbar is dragged.
                if (mScrollPos.y > max && mScrollStruct.mLastScroll > 1e-5f) {
                    if (!mScrollbar.isDragged()) {
                        mRootTransform.translate(0f, overshootDelta, 0f);
                        mActualMoveDistance = overshootDelta;
                        didMove = true;
                    }
                } else if (overshootDelta > 0.0f && overshootDelta < moveDelta) {
                    mScrollPos.y += overshootDelta;
                    mRootTransform.translate(0f, overshootDelta, 0f);
                    mActualMoveDistance = overshootDelta;
                    mScrollStruct.mLastScroll = mActualMoveDistance;
                    didMove = true;
                }
                // Limit hits record a zero motion sample below, so they never count toward fast
                // motion.
                upperItemsRemoved = true;
            } else {
                // Moving away from the top while its overscroller is still active keeps the top
                // status, so onScroll keeps shrinking that overscroll.
                if (mTopOverscroller != null && mTopOverscroller.isActive()) {
                    mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_NOK_AT_TOP;
                } else {
                    mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_OK;
                }
            }
        } else if (moveDelta < 1e-5f) {
            float scrollTop = getTopScrollApproximation();
            if (scrollYPos < scrollTop) {
                // Moving outside top.
                float overshootDelta = scrollTop - mScrollPos.y;
                mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_NOK_AT_TOP;
                if (mScrollPos.y < scrollTop && mScrollStruct.mLastScroll < -1e-5f) {
                    if (!mScrollbar.isDragged()) {
                        mRootTransform.translate(0f, overshootDelta, 0f);
                        mActualMoveDistance = overshootDelta;
                        didMove = true;
                    }
                } else if (overshootDelta < 0.0f && Math.abs(overshootDelta) < Math.abs(moveDelta)) {
                    mScrollPos.y += overshootDelta;
                    mRootTransform.translate(0f, overshootDelta, 0f);
                    mActualMoveDistance = overshootDelta;
                    mScrollStruct.mLastScroll = mActualMoveDistance;
                    didMove = true;
                }
                upperItemsRemoved = true;
            } else {
                if (mBottomOverscroller != null && mBottomOverscroller.isActive()) {
                    mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_NOK_AT_BOTTOM;
                } else {
                    mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_OK;
                }
            }
        } else {
            mScrollStruct.mScrollStatus = ScrollStruct.SCROLL_STATUS_OK;
        }

        if (mScrollStruct.mScrollStatus == ScrollStruct.SCROLL_STATUS_OK) {
            // While an item is followed the node is not moved. The delta is added to the offset,
            // and the next invalidate with INVALIDATE_REASON_DEFAULT applies it.
            if (mFollowedItemPos == FOLLOW_NO_ITEM) {
                mRootTransform.translate(0f, moveDelta, 0f);
                mActualMoveDistance = moveDelta;
                mScrollStruct.mLastScroll = moveDelta;
            } else {
                mFollowedItemOffset += moveDelta;
            }
            didMove = true;
        }

        mScrollStruct.addMotionDeltaSample(upperItemsRemoved || !didMove ? 0 : Math.abs(moveDelta));
        return didMove;
    }

    /**
     * Invalidates the currently visible content of the grid.
     *
     * @param reason      default or scroll-based
     * @param layoutLevel the layout level to use
     */
    protected void invalidate(int reason, int layoutLevel) {

        if (mNrItems <= 0) {
            return;
        }

        if (layoutLevel != 0 && mCurrentLayoutLevel != layoutLevel) {
            clearCachedTopBottom();
        }

        mCurrentLayoutLevel = layoutLevel;
        int counter;
        boolean updateAllMeasures = false;
        // The first aspect ratio change recorded the centre item and its y. After the relayout,
        // the node moves by the difference so that item keeps its place. This is skipped, but the
        // flag still cleared, while an item is followed.
        if (mPendingRelayout) {
            if (mFollowedItemPos == FOLLOW_NO_ITEM) {
                mLayout.aspectRatioChanged(-1);
                mTargetProperties = mLayout.setLayout(mRelayoutCenterItemPos);
                float itemPos = mTargetProperties[Property.Y];
                float delta = mRelayoutCenterItemY - itemPos;
                tryToMoveScrollNode(delta);
                mExtendedScrollWindow.invalidateLayout();
                updateAllMeasures = true;
            }
            mPendingRelayout = false;
        }
        // Read after the relayout move, so the culling below uses the current translation.
        mRootTransform.getMatrix().getTranslate(mScrollPos);

        if (reason == INVALIDATE_REASON_DEFAULT) {
            if (mFollowedItemPos != FOLLOW_NO_ITEM) {
                mTargetProperties = mLayout.setLayout(mFollowedItemPos);
                float followedItemY = mTargetProperties[Property.Y];
                // Restores the followed item's screen position; followItem has a worked example.
                float moveDelta = mTop - followedItemY + mFollowedItemOffset;
                // Near either end, the follow position is clamped to the scroll limit, so no gap
                // opens above the first item or below the last one.
                if (mFollowedItemPos < mScrollIndexThreshold) {
                    //Top list, validate y pos so top is higher
                    mTargetProperties = mLayout.setLayout(0);
                    float upperFirstItemY = mTargetProperties[Property.Y] + mTargetProperties[Property.H] * 0.5f;
                    float diff = mTop - mScrollStruct.mScrollStopTopOffset - upperFirstItemY;
                    if (moveDelta < diff) {
                        moveDelta = diff;
                    }
                }
                if (mFollowedItemPos > mNrItems - mScrollIndexThreshold) {
                    //Bottom list, validate y pos so bottom is lower
                    mTargetProperties = mLayout.setLayout(mNrItems - 1);
                    float lowerLastItemY = mTargetProperties[Property.Y] - mTargetProperties[Property.H] * 0.5f;
                    float diff = mTop - mScrollStruct.mScrollStopBottomOffset - lowerLastItemY;
                    if (moveDelta > diff) {
                        moveDelta = diff;
                    }
                }
                mRootTransform.setIdentity().translate(0f, moveDelta, 0f);
                mRootTransform.getMatrix().getTranslate(mScrollPos);
            }
            updateAllMeasures = true;
        }

        // An item is culled only when its centre is more than factor half heights above mTop.
        // Example: height 0.4 with factor 3 drops it once the centre is over mTop + 0.6. At least
        // one item always stays in the window.
        if (mFirstIndex < mLastIndex && checkIndexOnScreen(mFirstIndex, EXTRA_TOP_CULLING_FACTOR) == ITEM_ABOVE) {
            // Remove items from top for the ones above screen
            mExtendedScrollWindow.returnFirstItemToAbove();
            mFirstIndex++;
            while (mFirstIndex < mLastIndex && checkIndexOnScreen(mFirstIndex, EXTRA_TOP_CULLING_FACTOR) == ITEM_ABOVE) {
                mExtendedScrollWindow.returnFirstItemToAbove();
                mFirstIndex++;
            }
            counter = 0;
        } else if (mFirstIndex > 0) {
            // counter is the number of items added at the top. They get fresh dimensions here, so
            // the measure pass at the end skips them.
            counter = 0;
            // Add items to top for the ones on screen.
            mTargetProperties = mLayout.setLayout(mFirstIndex - 1);
            int show = checkOnScreen(mTargetProperties, EXTRA_TOP_CULLING_FACTOR);
            while (show == ITEM_ON_SCREEN) {
                --mFirstIndex;
                ++counter;
                UiItem uiItem = mExtendedScrollWindow.getFirstItemAbove(mFirstIndex);
                if (updateAllMeasures || uiItem.getLayoutLevel() != mCurrentLayoutLevel) {
                    uiItem.updateDimension(mTargetProperties, mCurrentLayoutLevel,
                            mLayout.getViewport());
                }
                if (SelectionMode.NONE != mSelectionMode) {
                    updateSelectedState(uiItem);
                }
                if (0 == mFirstIndex) {
                    break;
                }
                mTargetProperties = mLayout.setLayout(mFirstIndex - 1);
                show = checkOnScreen(mTargetProperties, EXTRA_TOP_CULLING_FACTOR);
            }
        } else {
            counter = 0;
        }


        // A single item left and off screen means the scroll jumped past the whole window. A
        // dragged scrollbar rebuilds the window from the screen position. Otherwise that item is
        // moved to the top and the pass reruns with it there.
        if (mActiveItemsStart + 1 == mBelowCacheStart && checkIndexOnScreen(mFirstIndex, EXTRA_TOP_CULLING_FACTOR) != ITEM_ON_SCREEN) {
            if (mScrollbar.isDragged()) {
                restartScrollNode();
            } else {
                mLastIndex = mFirstIndex;
                moveScrollNodeToFirstIndex();
                invalidate(reason, layoutLevel);
            }
            return;
        }

        int mResizedHeightBottomItem = 0;
        if (mFirstIndex < mLastIndex && checkIndexOnScreen(mLastIndex, EXTRA_TOP_CULLING_FACTOR) == ITEM_BELOW) {
            // Remove items from bottom for the ones below screen
            mExtendedScrollWindow.returnItemToBelow();
            mLastIndex--;
            while (mFirstIndex < mLastIndex && checkIndexOnScreen(mLastIndex, EXTRA_TOP_CULLING_FACTOR) == ITEM_BELOW) {
                mExtendedScrollWindow.returnItemToBelow();
                mLastIndex--;
            }
        } else if (mLastIndex < mNrItems - 1) {
            // Add items to bottom for the ones on screen.
            mTargetProperties = mLayout.setLayout(mLastIndex + 1);
            int show = checkOnScreen(mTargetProperties, EXTRA_TOP_CULLING_FACTOR);
            while (show == ITEM_ON_SCREEN) {
                ++mLastIndex;
                ++mResizedHeightBottomItem;
                UiItem uiItem = mExtendedScrollWindow.getFirstItemBelow(mLastIndex);
                if (updateAllMeasures || uiItem.getLayoutLevel() != mCurrentLayoutLevel) {
                    mTargetProperties = mLayout.setLayout(mLastIndex);
                    uiItem.updateDimension(mTargetProperties, mCurrentLayoutLevel,
                            mLayout.getViewport());
                }
                if (SelectionMode.NONE != mSelectionMode) {
                    updateSelectedState(uiItem);
                }
                if ((mNrItems - 1) == mLastIndex) {
                    break;
                }
                mTargetProperties = mLayout.setLayout(mLastIndex + 1);
                show = checkOnScreen(mTargetProperties, EXTRA_TOP_CULLING_FACTOR);
            }
        }


        // Same check after the bottom pass, which can also leave a single off-screen item.
        if (mActiveItemsStart + 1 == mBelowCacheStart && checkIndexOnScreen(mFirstIndex, EXTRA_TOP_CULLING_FACTOR) != ITEM_ON_SCREEN) {
            if (mScrollbar.isDragged()) {
                restartScrollNode();
            } else {
                mLastIndex = mFirstIndex;
                moveScrollNodeToFirstIndex();
                invalidate(reason, layoutLevel);
            }
            return;
        }

        if (updateAllMeasures) {
            // Re-measures only items that were already in the window. Items added at the top
            // (counter) and at the bottom (mResizedHeightBottomItem) were measured when added.
            int listPos = mActiveItemsStart + counter;
            int logicalPos = mFirstIndex + counter;
            int stop = mBelowCacheStart - mResizedHeightBottomItem;
            while (listPos < stop) {
                UiItem uiItem = mItemList.get(listPos);
                mTargetProperties = mLayout.setLayout(logicalPos);
                uiItem.updateDimension(mTargetProperties, mCurrentLayoutLevel,
                        mLayout.getViewport());
                ++listPos;
                ++logicalPos;
            }
        }

        updateScrollbar();
        notifyScrollListeners();
    }

    private void restartScrollNode() {
        // Skip the items that lie above the screen
        while (checkIndexOnScreen(mFirstIndex, EXTRA_TOP_CULLING_FACTOR) == ITEM_ABOVE) {
            ++mFirstIndex;
        }
        // Go back until an item above the screen is found
        while (0 < mFirstIndex && checkIndexOnScreen(mFirstIndex, EXTRA_TOP_CULLING_FACTOR) != ITEM_ABOVE) {
            mFirstIndex--;
        }
        mFirstIndex++;
        // Restart scroll node from that
        startScrollNode(mFirstIndex);
    }

    /**
     * Calculates the y translate value in gl coordinates that would place the first item in
     * the top of the screen.
     *
     * @param properties unused.
     * @return valid y value in gl coordinates.
     */
    protected float calculateDistanceToTop(float[] properties) {
        // Cached until clearCachedTopBottom. Layouts that may change their top and bottom
        // properties are never cached.
        if (mCachedDistanceToTop != CACHED_TOP_BOTTOM_UNINITIALIZED && !mLayout.mayChangeTopBottomTargetProperties()) {
            return mCachedDistanceToTop;
        }
        float[] topTargetProperty = mLayout.getTopTargetProperty();
        float topItemY = topTargetProperty[Property.Y] + topTargetProperty[Property.H] * .5f;
        // Translation that puts the first item's top edge mScrollStopTopOffset below mTop.
        // Example: mTop 1.0, offset 0.2, item centre 0.5 and height 0.2 give 1.0 - 0.2 - 0.6 =
        // 0.2.
        mCachedDistanceToTop = mTop - mScrollStruct.mScrollStopTopOffset - topItemY;
        return mCachedDistanceToTop;
    }

    private void initControllers() {
        mScrollController = new NodeController() {
            @Override
            public boolean update(SceneNode node, long animationTimeMillis, float dt) {
                boolean isRedrawNeeded = false;
                boolean scrollerFinished = mScroller.isFinished();
                boolean isDragged = mScrollbar.isDragged();
                boolean previouslyInFastMotion = mScrollStruct.mIsInFastMotion;
                if (!scrollerFinished) {
                    mScroller.computeScrollOffset();
                    int currYPixels = mScroller.getCurrY();
                    // The scroller works in whole pixels. Only the change since the last applied
                    // position is converted to GL units and moved.
                    int diffYPixels = currYPixels - mScrollStruct.mScrollPosYInPixels;

                    isRedrawNeeded = tryToMoveScrollNode(mPixelDensity * diffYPixels);

                    if (isRedrawNeeded) {
                        if (isDragged) {
                            onFastScrollStatusUpdated(mScrollStruct.mScrollStatus);
                        }
                        // Force an update of the items when the surface is wider than high.
                        if (mDefaultStuff.mLayoutSettings.mSurfaceAspectRatio > 1.0f) {
                            forceUpdateUiItems(mLayout, mCurrentLayoutLevel);
                        }
                        // Advanced only when the node actually moved.
                        mScrollStruct.mScrollPosYInPixels = currYPixels;

                        invalidate(INVALIDATE_REASON_SCROLL, mCurrentLayoutLevel);
                    }

                    // Stop the scroller when a limit is hit.
                    int motionStatus = mScrollStruct.mScrollStatus;
                    if (motionStatus != ScrollStruct.SCROLL_STATUS_OK) {
                        mScroller.forceFinished(true);
                        // Glow starts only for a fling that moved the node since it began. A fling
                        // started at the limit, or a scrollbar drag, gives no glow.
                        if (!isDragged && mScrollStruct.mFlingStartPos != mScrollPos.y) {
                            if ((motionStatus == ScrollStruct.SCROLL_STATUS_NOK_AT_TOP) && mTopGlow != null) {
                                mTopGlow.startOnFling();
                            }
                            if ((motionStatus == ScrollStruct.SCROLL_STATUS_NOK_AT_BOTTOM) && mBottomGlow != null) {
                                mBottomGlow.startOnFling();
                            }
                        }
                    }
                } else {
                    mScrollStruct.addMotionDeltaSample(0);
                    // If scroller finished but we have items refresh scrollbar.
                    if (mNrItems > 0) {
                        updateScrollbar();
                    }
                }

                // While the scrollbar is dragged, entering fast motion pauses the build up and
                // leaving it reschedules the build up.
                if (previouslyInFastMotion != mScrollStruct.mIsInFastMotion && isDragged) {
                    if (mScrollStruct.mIsInFastMotion) {
                        mExtendedScrollWindow.pauseToBuildUp();
                    } else {
                        mExtendedScrollWindow.prepareToBuildUp(ExtendedScrollWindow.BUILD_UP_INTERVAL);
                    }
                }
                // True while the scroller is still running.
                return !scrollerFinished;
            }
        };
    }

    /**
     * Checks if the item is above, below or on the screen.
     *
     * @param index  The index of the item.
     * @param factor How many half item heights the top cull limit is extended with.
     * @return ITEM_ON_SCREEN, ITEM_ABOVE or ITEM_BELOW depending on the visibility of the item.
     */
    private int checkIndexOnScreen(int index, int factor) {
        // Overwrites mTargetProperties, so callers cannot rely on its value across this call. The
        // top limit is extended by factor half heights, the bottom limit by one.
        mTargetProperties = mLayout.setLayout(index);
        float dist05 = mTargetProperties[Property.H] * .5f;
        float show = mTargetProperties[Property.Y] + mScrollPos.y;
        // Check top
        if (show - factor * dist05 > mTop) {
            return ITEM_ABOVE;
        }
        // Check bottom
        if (show + dist05 < mBottom) {
            return ITEM_BELOW;
        }
        return ITEM_ON_SCREEN;
    }

    /**
     * Checks if the item is above, below or on the screen.
     *
     * @param props  The properties of the item that should be checked for culling.
     * @param factor How many half item heights the top cull limit is extended with.
     * @return ITEM_ON_SCREEN, ITEM_ABOVE or ITEM_BELOW depending on the visibility of the item.
     */
    private int checkOnScreen(float[] props, int factor) {
        float dist05 = props[Property.H] * .5f;
        float show = props[Property.Y] + mScrollPos.y;
        // Check top
        if (show - factor * dist05 > mTop) {
            return ITEM_ABOVE;
        }
        // Check bottom
        if (show + dist05 < mBottom) {
            return ITEM_BELOW;
        }
        return ITEM_ON_SCREEN;
    }

    private float calculateBottomScrollValue() {
        // Exact only near the end; Float.MAX_VALUE means no bottom limit.
        if (mLastIndex > mNrItems - ScrollStruct.SCROLL_USE_EXACT_CALCULATIONS) {
            return getBottomScrollValue();
        }
        return Float.MAX_VALUE;
    }

    /**
     * Returns the top scroll limit if the first index is close to the top, otherwise no limit.
     *
     * @return the top scroll limit.
     */
    protected float getTopScrollApproximation() {
        float scrollTop = -Float.MAX_VALUE;
        if (mFirstIndex < ScrollStruct.SCROLL_USE_EXACT_CALCULATIONS) {
            scrollTop = calculateDistanceToTop(mTargetProperties);
        }
        return scrollTop;
    }

    private float findScrollbarPos(int nrItems, int itemIndex, int stepLimit, int inc,
                                   int step) {
        while (itemIndex < stepLimit && checkIndexOnScreen(itemIndex, 0) == step && inc > 0) {
            itemIndex += inc;
        }
        return (float) (itemIndex) / (float) (nrItems - (stepLimit - itemIndex) - 1);
    }

    protected void moveScrollNodeToFirstIndex() {
        moveScrollNodeToIndexAsTop(mFirstIndex, false);
    }

    private void moveScrollNodeToIndexAsTop(int index, boolean above) {
        mTargetProperties = mLayout.setLayout(index);
        float moveDist;
        if (mFollowedItemPos == FOLLOW_NO_ITEM) {
            // Puts the item's top edge on mTop. Index 0 sits a further top stop offset lower.
            moveDist = mTop - mTargetProperties[Property.Y] - 0.5f * mTargetProperties[Property.H];
            if (index == 0) {
                moveDist -= mScrollStruct.mScrollStopTopOffset;
            }
        } else {
            // While following, the stored offset is applied once and the follow ends.
            float followedItemY = mTop - mTargetProperties[Property.Y];
            moveDist = followedItemY + mFollowedItemOffset;
            stopFollowItem();
        }
        // above also lowers the item by the action bar stop.
        if (above) {
            moveDist -= mDefaultStuff.mLayoutSettings.mViewports[mLayout.getViewport()].mGLScrollStopTopBelowActionBar;
        }
        mRootTransform.setIdentity().translate(0f, moveDist, 0f);
    }

    /**
     * Use this method to enable item selection.
     *
     * @param selectionMode selection mode to set.
     * @see #refreshSelectionState()
     */
    void setSelectionMode(SelectionMode selectionMode) {
        mSelectionMode = selectionMode;
        if (SelectionMode.NONE == mSelectionMode) {
            clearSelections();
        }
        // Aspect-ratio dependent layouts are recalculated, and every item, cached ones included,
        // is marked for re-measuring.
        if (mLayout.isItemAspectRatioDependent()) {
            mLayout.aspectRatioChanged(-1);
            invalidateInternalList(mActiveItemsStart, mBelowCacheStart);
            mExtendedScrollWindow.invalidateLayout();
        }
        invalidate(INVALIDATE_REASON_DEFAULT, mCurrentLayoutLevel);
    }

    /**
     * Updates the selected state of all items currently loaded in scroll container from the
     * adapter.
     */
    void refreshSelectionState() {
        int stop = mItemList.size();
        for (int i = 0; i < stop; ++i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.setIsSelected(mAdapter.isSelected(uiItem.getIndex()));
        }
    }

    /**
     * Sets the fade controller and hands it to the animator.
     *
     * @param fadeController the fade controller.
     */
    void setFadeController(PinchGridUiBase.FadeToBlackController fadeController) {
        mFadeController = fadeController;
        mAnimator.setFadeController(fadeController);
    }

    private float getBottomScrollValue() {
        // Same caching rule as calculateDistanceToTop.
        if (mCachedBottomScrollValue != CACHED_TOP_BOTTOM_UNINITIALIZED && !mLayout.mayChangeTopBottomTargetProperties()) {
            return mCachedBottomScrollValue;
        }
        mTargetProperties = mLayout.getBottomTargetProperty();
        float bottomItemY = mTargetProperties[Property.Y] - mTargetProperties[Property.H] * 0.5f;
        mCachedBottomScrollValue = mTop - mScrollStruct.mScrollStopBottomOffset - bottomItemY;
        return mCachedBottomScrollValue;
    }

    private void clearCachedTopBottom() {
        mCachedBottomScrollValue = CACHED_TOP_BOTTOM_UNINITIALIZED;
        mCachedDistanceToTop = CACHED_TOP_BOTTOM_UNINITIALIZED;
    }

    /**
     * Starts the animation for the given reason. If the reason equals the default type only the
     * clicked item is animated, otherwise all active items.
     *
     * @param reason               The reason for the change.
     * @param defaultAnimationType The default animation type, set by the caller.
     * @return the result of starting the animation.
     */
    private int requestAnimationStart(int reason, int defaultAnimationType) {
        int activeTransitions = 0;

        if (mActiveItemsStart != mBelowCacheStart) {

            clearInternalListFromAnimations(mActiveItemsStart, mBelowCacheStart);
            mExtendedScrollWindow.cleanCacheFromAnimations();

            if (reason == defaultAnimationType) {

                if (mCurrentClickedItemIndex != NO_CLICKED_ITEM) {

                    // The clicked index is clamped into the window before its item is looked up.
                    if (mCurrentClickedItemIndex > mLastIndex) {
                        setClickedItem(mLastIndex);
                    } else if (mCurrentClickedItemIndex < mFirstIndex) {
                        setClickedItem(mFirstIndex);
                    }

                    int selectedIndex = mActiveItemsStart + mCurrentClickedItemIndex - mFirstIndex;
                    UiItem uiItem = mItemList.get(selectedIndex);
                    // Dividers are not animated.
                    if (uiItem.getType() != ItemTypes.DIVIDER) {
                        mAnimator.reset(mItemList, selectedIndex, selectedIndex, mScrollPos, mDefaultStuff.mLayoutSettings.mGLSurfaceWidth, mDefaultStuff.mLayoutSettings.mGLSurfaceHeight);
                        activeTransitions += mAnimator.startAnimation(reason);
                    }
                }

            } else {
                // Otherwise every active item is handed to the animator.
                mAnimator.reset(mItemList, mActiveItemsStart, mBelowCacheStart - 1, mScrollPos, mDefaultStuff.mLayoutSettings.mGLSurfaceWidth, mDefaultStuff.mLayoutSettings.mGLSurfaceHeight);
                activeTransitions += mAnimator.startAnimation(reason);
            }
        }

        return activeTransitions;
    }

    /**
     * Removes all items from the ScrollContainer and releases them back to the {@link Adapter}.
     */
    void releaseItemsToPool() {
        clearActiveListAndCaches(false);
        mFirstIndex = 0;
        mLastIndex = 0;
        mNrItems = 0;
        setClickedItem(NO_CLICKED_ITEM);
    }

    /**
     * Invalidate all items between startIndex and endIndex.
     *
     * @param startIndex first position in the internal list.
     * @param endIndex   position after the last one in the internal list.
     */
    private void invalidateItemsInInternalList(int startIndex, int endIndex) {
        for (int i = endIndex - 1; i >= startIndex; --i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.setLayoutLevel(0);
            uiItem.abortAnimations();
            if (uiItem.isScreenSizeDependent()) {
                uiItem.invalidate();
            }
            if (uiItem.getIndex() == mFocusedIndex) {
                if (uiItem.isFocusable()) {
                    uiItem.setIsFocused(true);
                } else {
                    uiItem.setIsFocused(false);
                }
            }
        }

        mExtendedScrollWindow.prepareToBuildUp(0);
    }

    /**
     * Aborts the animations of the items in range.
     *
     * @param startIndex first position in the internal list.
     * @param endIndex   position after the last one in the internal list.
     */
    private void clearInternalListFromAnimations(int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex; i++) {
            UiItem uiItem = mItemList.get(i);
            uiItem.abortAnimations();
        }
    }


    /**
     * Resets the layout level of all items in range startIndex to endIndex within the internal list.
     *
     * @param startIndex index within list range
     * @param endIndex   index within list range
     */
    private void invalidateInternalList(int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex; ++i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.setLayoutLevel(0);
        }
    }

    /**
     * Sets if we are in landscape mode or not.
     *
     * @param isInLandscape True in landscape mode, false in portrait mode.
     */
    private void setIsInLandscape(boolean isInLandscape) {
        if (mAdapter != null && mLayout != null) {
            if (mIsInLandscape != isInLandscape) {
                mIsInLandscape = isInLandscape;
                mLayout.invalidate();
                handleOrientationChanged();
            }
        } else {
            mIsInLandscape = isInLandscape;
        }
    }

    /**
     * Updates the scrollbar position.
     */
    private void updateScrollbar() {
        if (mScrollbarAvailable && mScrollbar.needsPositionUpdate()) {
            float top = calculateDistanceToTop(mTargetProperties);
            float difference = getBottomScrollValue() - top;
            float delta = mScrollPos.y - top;
            // 0 at the top limit and 1 at the bottom. Example: top 0.2, bottom 10.2 and scroll y
            // 5.2 give 0.5.
            float position = delta / (difference);
            if (mScrollbar.setPosition(position, difference)) {
                onScrollbarPositionChanged(position);
                // Not shown at layout level 0.
                if (mCurrentLayoutLevel != 0) {
                    mScrollbar.showAndFadeOutDelayed();
                }
            }
        }
    }

    private void onScrollbarPositionChanged(float position) {
        updateActiveItem(position);
    }

    /**
     * Updates the available scrollbar information about the current state.
     *
     * @param position the position of the scroller.
     */
    private void updateActiveItem(float position) {
        if (mScrollbar.isDragged() && mScrollbar.shouldShowInfo()) {
            int halfActive = Math.round(mCurrentLayoutLevel * 0.5f);
            // Estimates the item under the thumb from the window span plus half the layout level.
            // Example: window 100 to 140, position 0.25 and level 4 give 112.
            int activeIndex = mFirstIndex + (int)((mLastIndex - mFirstIndex) * position) + halfActive;
            if (mActiveIndex == activeIndex) {
                // Already active
                return;
            }
            mActiveIndex = activeIndex;
            UiItem uiItem = getItemFromActiveList(mActiveIndex);
            // Outside the window, the last active item's date is used.
            if (uiItem == null) {
                uiItem = mItemList.get(mBelowCacheStart - 1);
            }
            long dateTaken = uiItem.getDateTaken();
            // Items without a date leave the label unchanged.
            if (dateTaken > 0) {
                mScrollbar.onActiveItem(dateTaken);
            }
        }
    }

    private void updateOverscroll(boolean top, float dist) {
        if (top) {
            if (mTopGlow != null) {
                mTopGlow.startOnScroll();
                mTopGlow.setGlowLevel(dist);
            }
        }
        if (!top) {
            if (mBottomGlow != null) {
                mBottomGlow.startOnScroll();
                mBottomGlow.setGlowLevel(dist);
            }
        }
        if (top) {
            if (mTopOverscroller != null) {
                mTopOverscroller.addOverscroll(dist);
                notifyOverscroll(true);
            }
        }
        if (!top) {
            if (mBottomOverscroller != null) {
                mBottomOverscroller.addOverscroll(dist);
                notifyOverscroll(false);
            }
        }
    }

    private void notifyOverscroll(boolean top) {
        // The overscroller of the given side must be set.
        float value = top ? mTopOverscroller.getOverscroll() : mBottomOverscroller.getOverscroll();
        int count = mScrollListeners.size();
        for (int i = 0; i < count; i++) {
            mScrollListeners.get(i).onOverscroll(value);
        }
    }

    private void stopOverscroll() {
        if (mTopGlow != null) {
            mTopGlow.stopScroll();
        }
        if (mBottomGlow != null) {
            mBottomGlow.stopScroll();
        }
        if (mTopOverscroller != null) {
            mTopOverscroller.stopOverscroll();
        }
        if (mBottomOverscroller != null) {
            mBottomOverscroller.stopOverscroll();
        }
    }


    /**
     * Notify all scroll listener of position
     */
    private void notifyScrollListeners() {
        int count = mScrollListeners.size();
        float scrollPos = getTopScrollApproximation();
        float container = mScrollPos.y - scrollPos;
        notifyActiveItems(container);
        for (int i = 0; i < count; i++) {
            mScrollListeners.get(i).onScrolledContainer(container, mActualMoveDistance);
        }
    }

    private void notifyActiveItems(float scrollOffset) {
        float height = mTop - mBottom;
        for (int i = mFirstIndex; i <= mLastIndex; ++i) {
            UiItem uiItem = getItemFromActiveList(i);
            if (uiItem != null) {
                uiItem.onScreenPositionChange((-mLayout.setLayout(i)[1] - scrollOffset) / height);
            }
        }
    }

    private void clearSelections() {
        for (int i = mActiveItemsStart; i < mBelowCacheStart; ++i) {
            UiItem uiItem = mItemList.get(i);
            uiItem.setIsSelected(false);
        }
        mAdapter.clearSelections();
        // Cached items refresh from the adapter after it has been cleared.
        mExtendedScrollWindow.updateModesForItemsInCaches();
    }

    /**
     * Updates the selected state of a UI item from the adapter.
     *
     * @param uiItem the item to update
     */
    private void updateSelectedState(UiItem uiItem) {
        int index = uiItem.getIndex();
        uiItem.setIsSelected(mAdapter.isSelected(index));
    }

    private void speakItemInfo(UiItem uiItem) {
        if (uiItem == null) {
            return;
        }
        Object object = mAdapter.getItem(uiItem.getIndex());
        mTalkBackHelper.speak(object);
    }

    /**
     * Moves the scroll position to midScroll, clamped between min and max.
     *
     * @param min       Top threshold.
     * @param max       Bottom threshold.
     * @param midScroll The wanted scroll position.
     */
    private void changePositionForAnim(float min, float max, float midScroll) {
        if (midScroll < min) {
            mRootTransform.setIdentity().translate(0f, min, 0f);
        } else if (midScroll > max) {
            mRootTransform.setIdentity().translate(0f, max, 0f);
        } else {
            mRootTransform.setIdentity().translate(0f, midScroll, 0f);
        }
    }

    /**
     * Moves the scroll position for the clicked item, clamped between min and max.
     *
     * @param min       Top threshold.
     * @param max       Bottom threshold.
     * @param midScroll The wanted scroll position.
     */
    private void changePositionForMoveAnim(float min, float max, float midScroll) {

        if (midScroll < min) {
            mRootTransform.setIdentity().translate(0f, min, 0f);
        } else if (midScroll > max) {
            // Only clip position if not visible.
            if (checkIndexOnScreen(mCurrentClickedItemIndex, EXTRA_TOP_CULLING_FACTOR) != ITEM_ON_SCREEN) {
                mRootTransform.setIdentity().translate(0f, max, 0f);
            }
        } else {
            // Within range, the clicked item is placed at the top below the action bar stop.
            moveScrollNodeToIndexAsTop(mCurrentClickedItemIndex, true);
        }
    }

    @Override
    protected void doUpdate(float dt) {
    }

    private void forceUpdateUiItems(Layout layout, int layoutLevel) {
    }

    protected void handleOrientationChanged() {
    }
    private void updateItem(UiItem uiItem, int index, Layout layout, int layoutLevel) {
        uiItem.setScrollContainer(this);
    }

    /**
     * Measures the time between consecutive move events. Before any event it returns
     * AVERAGE_FRAME_DURATION_MILLIS; after exactly one event it returns 0.
     */
    private static class FastScrollTracker {
        private static final int AVERAGE_FRAME_DURATION_MILLIS = 16;
        private static final long INVALID_TIME_MILLIS = -1;

        private int mScrollDuration;
        private long mLastEventMillis = INVALID_TIME_MILLIS;

        public void addMovement(MotionEvent event) {
            long eventTimeMillis = event.getEventTime();
            if (mLastEventMillis != INVALID_TIME_MILLIS) {
                mScrollDuration = (int) (eventTimeMillis - mLastEventMillis);
            }
            mLastEventMillis = eventTimeMillis;
        }

        public int getScrollDuration() {
            int duration = AVERAGE_FRAME_DURATION_MILLIS;
            if (mLastEventMillis != INVALID_TIME_MILLIS) {
                duration = mScrollDuration;
            }
            return duration;
        }

        public FastScrollTracker() {
        }
    }


    protected static class ScrollStruct {

        private static final int NBR_OF_MOTION_DELTA_SAMPLES = 5;
        private static final float IN_FAST_MOTION_DELTA_THRESHOLD = 0.2f;

        /**
         * Number of items from the start or the end within which the exact top or bottom
         * limit is used.
         */
        private static final int SCROLL_USE_EXACT_CALCULATIONS = 25;
        private static final int SCROLL_STATUS_OK = 0;
        private static final int SCROLL_STATUS_NOK_AT_TOP = 2;
        private static final int SCROLL_STATUS_NOK_AT_BOTTOM = 3;


        private int mScrollPosYInPixels;

        private float mScrollStopTopOffset;
        private float mScrollStopBottomOffset;
        private int mScrollStatus = SCROLL_STATUS_OK;
        private float mFlingStartPos;
        private int mMotionDeltaLastIndex;
        private boolean mIsInFastMotion;
        // Distance of the last applied scroll step.
        private float mLastScroll = 0;

        private final float[] mMotionDeltaSamples = new float[NBR_OF_MOTION_DELTA_SAMPLES];

        private void addMotionDeltaSample(float delta) {
            // Ring of the last NBR_OF_MOTION_DELTA_SAMPLES moves; fast motion means an average
            // above 0.2. Example: 0.3, 0.3, 0.3, 0 and 0 average 0.18, which is not fast.
            mMotionDeltaLastIndex = mMotionDeltaLastIndex >= NBR_OF_MOTION_DELTA_SAMPLES - 1 ? 0 : mMotionDeltaLastIndex + 1;
            mMotionDeltaSamples[mMotionDeltaLastIndex] = delta;
            float averageDelta = 0;
            for (int i = 0; i < NBR_OF_MOTION_DELTA_SAMPLES; ++i) {
                averageDelta += mMotionDeltaSamples[i];
            }
            averageDelta /= NBR_OF_MOTION_DELTA_SAMPLES;
            mIsInFastMotion = averageDelta > IN_FAST_MOTION_DELTA_THRESHOLD;
        }

        /**
         * Clears any previous samples.
         */
        private void clearMotionDeltaSamples() {
            for (int i = 0; i < NBR_OF_MOTION_DELTA_SAMPLES; ++i) {
                mMotionDeltaSamples[i] = 0;
            }
            mIsInFastMotion = false;
        }
    }

    /**
     * Root node that drives the container each frame. The scroll controller runs first, so the
     * window matches the new position; then build up, animation paths, items and overscroll
     * follow. The SceneNode implementation is not called.
     */
    private class NonUpdatableSceneNode extends SceneNode {
        public NonUpdatableSceneNode(String name) {
            super(name);
        }

        @Override
        public void updateScene(long animationTimeMillis, float dt) {
            mScrollController.update(mRoot, animationTimeMillis, dt);
            // Build up is held off during fast motion and until mNextBuildUpTime. Long.MAX_VALUE
            // holds it until prepareToBuildUp.
            if (!mScrollStruct.mIsInFastMotion &&
                    SystemClock.uptimeMillis() > mExtendedScrollWindow.mNextBuildUpTime) {
                mExtendedScrollWindow.buildUp();
            }
            if (mIsAnimationPathControllerActive) {
                mAnimationPathController.update(mRoot, animationTimeMillis, dt);
            }
            for (int i = mActiveItemsStart; i < mBelowCacheStart; ++i) {
                UiItem uiItem = mItemList.get(i);
                // While the scrollbar is dragged only banners are updated.
                if (!mScrollbar.isDragged() || uiItem instanceof BannerUiItem) {
                    uiItem.updateController(animationTimeMillis, dt);
                }
                uiItem.setInFastMotion(mScrollStruct.mIsInFastMotion);
            }
            boolean doTopUpdate = mTopOverscroller != null && mTopOverscroller.isActive();
            boolean doBottomUpdate = mBottomOverscroller != null && mBottomOverscroller.isActive();
            if (doTopUpdate) {
                mTopOverscroller.update(dt);
            }
            if (doBottomUpdate) {
                mBottomOverscroller.update(dt);
            }
            if (doTopUpdate || doBottomUpdate) {
                // When both sides are active, only the top value is reported.
                notifyOverscroll(doTopUpdate);
            }

        }
    }

    /**
     * Keeps caches of items above and below the active items and builds up their quality
     * step by step.
     */
    protected class ExtendedScrollWindow {
        private static final int BUILD_UP_START_QUALITY = 1;
        private static final int BUILD_UP_STATE_BUILD_UP_ACTIVE = 1;
        private static final int BUILD_UP_STATE_BUILD_UP_ABOVE_AND_BELOW = 2;
        private static final int BUILD_UP_STATE_FILL_UP_ABOVE_AND_BELOW = 3;
        private static final int BUILD_UP_INTERVAL = 100;
        private static final float MIN_LIMIT_FACTOR = 0.5f;
        private static final int MAX_CACHE_WINDOW_SIZE = 300;
        private static final int BUILD_UP_SKIP_QUALITY = -1;
        private static final int MAX_NBR_OF_WAITING_FOR_STEPPING_QUALITY = 4;
        private static final int REQUEST_BACK_OFF_THRESHOLD = 3;
        private static final int WAITING_BACK_OFF_THRESHOLD = 4;
        private static final int SAME_ITEMS_IN_A_ROW_WAITING_THRESHOLD = 100;
        private static final int NBR_OF_ITEMS_TO_BULK_INSERT = 2;

        // The limit of items in each cache.
        private int mLimit;
        // Below this size a cache is refilled when items are taken from it.
        private int mMinLimit;

        private long mNextBuildUpTime;

        private int mBuildUpState = BUILD_UP_STATE_BUILD_UP_ACTIVE;
        private int mTargetQuality;
        /**
         * Set when the build up has to restart with the active items.
         */
        private boolean mBuildUpActiveNeeded = false;

        /**
         * Current target quality in terms of the extended window build-up.
         */
        private int mBuildUpQuality = BUILD_UP_START_QUALITY;

        /**
         * Hash of the items that are waiting.
         */
        private int mPreviousWaitingOnItemHash = 0;
        /**
         * Number of times in a row the same items have been waited on.
         */
        private int mSameInARowWaitingOnItemHash = 0;

        private float[] mCacheTargetProperties = Property.getDefault();

        /**
         * @param limit the limit of items in each cache
         */
        private ExtendedScrollWindow(int limit) {
            // Capped at MAX_CACHE_WINDOW_SIZE, and refilling starts below half the limit. Example:
            // limit 20 gives mMinLimit 10.
            mLimit = limit < MAX_CACHE_WINDOW_SIZE ? limit : MAX_CACHE_WINDOW_SIZE;
            mMinLimit = Math.round(mLimit * MIN_LIMIT_FACTOR);
            mTargetQuality = UiItem.QUALITY_HIGH;
        }

        /**
         * Resets the cache limit and the target quality.
         *
         * @param limit         How many items below and above the active items to keep in cache.
         * @param targetQuality The target quality of the items.
         */
        private void reset(int limit, int targetQuality) {
            if (limit != mLimit || targetQuality != mTargetQuality) {
                mLimit = limit < MAX_CACHE_WINDOW_SIZE ? limit : MAX_CACHE_WINDOW_SIZE;
                mMinLimit = Math.round(mLimit * MIN_LIMIT_FACTOR);
                mTargetQuality = targetQuality;

                // Only trims caches larger than the new limit; growing is left to the fill-up
                // step.
                int topCache = mActiveItemsStart - mLimit;
                for (int i = 0; i < topCache; ++i) {
                    returnItemFromAboveCacheToPool();
                }

                int bottomCache = mItemList.size() - mBelowCacheStart - mLimit;
                for (int i = 0; i < bottomCache; ++i) {
                    returnItemFromBelowCacheToPool();
                }

                mExtendedScrollWindow.prepareToBuildUp(0);
            }
        }

        /**
         * Aborts the animations of the cached items.
         */
        private void cleanCacheFromAnimations() {
            clearInternalListFromAnimations(0, mActiveItemsStart);
            clearInternalListFromAnimations(mBelowCacheStart, mItemList.size());
        }

        /**
         * Resets the layout level of the cached items.
         */
        private void invalidateLayout() {
            invalidateInternalList(0, mActiveItemsStart);
            invalidateInternalList(mBelowCacheStart, mItemList.size());
        }

        /**
         * Returns all cached items to the pool.
         */
        private void clearCaches() {
            while (mActiveItemsStart >= 1) {
                returnItemFromAboveCacheToPool();
            }
            int mBelowItemsEnd = mItemList.size();
            for (int i = mBelowCacheStart; i < mBelowItemsEnd; ++i) {
                returnItemFromBelowCacheToPool();
            }
        }

        /**
         * Updates the selected state of the cached items.
         */
        private void updateModesForItemsInCaches() {
            int mAboveStop = mActiveItemsStart;
            for (int i = 0; i < mAboveStop; ++i) {
                UiItem uiItem = mItemList.get(i);
                updateSelectedState(uiItem);
            }
            int mBelowStop = mItemList.size();
            for (int i = mBelowCacheStart; i < mBelowStop; ++i) {
                UiItem uiItem = mItemList.get(i);
                updateSelectedState(uiItem);
            }
        }

        /**
         * Invalidates the cached items.
         */
        private void reinitCachedItems() {
            invalidateItemsInInternalList(0, mActiveItemsStart);
            invalidateItemsInInternalList(mBelowCacheStart, mItemList.size());
        }

        /**
         * Stops further build ups until prepared again.
         */
        private void pauseToBuildUp() {
            mNextBuildUpTime = Long.MAX_VALUE;
        }

        /**
         * Schedules a build up starting with the active items.
         *
         * @param extraDelay the delay before the build up.
         */
        private void prepareToBuildUp(long extraDelay) {
            mBuildUpActiveNeeded = true;
            mNextBuildUpTime = SystemClock.uptimeMillis() + extraDelay;
        }

        private UiItem getFirstItemAbove(int index) {
            int activeItemsStart = mActiveItemsStart;
            if (activeItemsStart < mMinLimit) {
                // The cache is getting low, add the item before the first cached one.
                int beforeFirstItemIndex = index - activeItemsStart;
                if (beforeFirstItemIndex >= 0) {
                    addItemToAboveCacheFromPool(beforeFirstItemIndex);
                }
            }
            // Taking the last cached item extends the window by one at the top.
            UiItem uiItem = mItemList.get(--mActiveItemsStart);
            if (uiItem != null) {
                addChild(uiItem);
                mAnimRoot.addChild(uiItem.getRoot());
                uiItem.onAddedToRenderGraph();
                mBuildUpActiveNeeded = true;
            } else {
                throw new IllegalStateException("UiItem.addChild: Access to index " + index + " with a content size of " + mNrItems + " was attempted. Active items started at " + activeItemsStart + ". The window goes between " + ScrollContainerUiBase.this.mFirstIndex + " and " + ScrollContainerUiBase.this.mLastIndex + ".");
            }
            return uiItem;
        }

        /**
         * Moves the first active item to the cache above.
         */
        private void returnFirstItemToAbove() {
            // The item stays in the list and only leaves the scene graph. The farthest cached item
            // is released once the cache exceeds mLimit.
            UiItem uiItem = mItemList.get(mActiveItemsStart);
            ++mActiveItemsStart;
            removeChild(uiItem);
            mAnimRoot.removeChild(uiItem.getRoot());

            if (mActiveItemsStart > mLimit) {
                returnItemFromAboveCacheToPool();
            }
        }

        private UiItem getFirstItemBelow(int index) {
            int cacheSize = mItemList.size() - mBelowCacheStart;
            if (cacheSize < mMinLimit) {
                // The cache is getting low, add the item after the last cached one.
                int nextAddIdx = index + cacheSize;
                if (nextAddIdx < mNrItems) {
                    addItemToBelowCacheFromPool(nextAddIdx);
                }
            }
            UiItem uiItem = mItemList.get(mBelowCacheStart);
            ++mBelowCacheStart;
            addChild(uiItem);
            mAnimRoot.addChild(uiItem.getRoot());
            uiItem.onAddedToRenderGraph();
            mBuildUpActiveNeeded = true;
            return uiItem;
        }

        /**
         * Moves the last active item to the cache below.
         */
        private void returnItemToBelow() {
            UiItem uiItem = mItemList.get(--mBelowCacheStart);
            removeChild(uiItem);
            mAnimRoot.removeChild(uiItem.getRoot());

            if (mItemList.size() - mBelowCacheStart > mLimit) {
                returnItemFromBelowCacheToPool();
            }
        }

        /**
         * Runs one step of the build up: first the active items, then the cached items and
         * finally filling up the caches.
         */
        private void buildUp() {
            boolean finishedForSleep = false;
            // Any change to the window restarts with the active items at BUILD_UP_START_QUALITY.
            if (mBuildUpActiveNeeded) {
                mBuildUpState = BUILD_UP_STATE_BUILD_UP_ACTIVE;
                mBuildUpQuality = BUILD_UP_START_QUALITY;
                mBuildUpActiveNeeded = false;
            }
            if (mBuildUpState == BUILD_UP_STATE_BUILD_UP_ACTIVE) {
                if (buildUpActive()) {
                    mBuildUpState = BUILD_UP_STATE_BUILD_UP_ABOVE_AND_BELOW;
                }
            } else if (mBuildUpState == BUILD_UP_STATE_BUILD_UP_ABOVE_AND_BELOW) {
                if (buildUpAboveAndBelow()) {
                    mBuildUpState = BUILD_UP_STATE_FILL_UP_ABOVE_AND_BELOW;
                }
            } else if (mBuildUpState == BUILD_UP_STATE_FILL_UP_ABOVE_AND_BELOW) {
                // Fill-up alternates with building up the new cached items. When nothing more
                // fits, the build up sleeps until prepareToBuildUp.
                if (fillUpWithItemsAboveAndBelow()) {
                    finishedForSleep = true;
                } else {
                    mBuildUpState = BUILD_UP_STATE_BUILD_UP_ABOVE_AND_BELOW;
                }
            }
            if (finishedForSleep) {
                mNextBuildUpTime = Long.MAX_VALUE;
                mBuildUpState = BUILD_UP_STATE_BUILD_UP_ACTIVE;
            } else {
                mNextBuildUpTime = SystemClock.uptimeMillis() + BUILD_UP_INTERVAL;
            }
        }

        /**
         * Adds a few items to the caches below and above while they are smaller than the limit.
         *
         * @return True if no items were added.
         */
        private boolean fillUpWithItemsAboveAndBelow() {
            int addedItems = 0;
            // We act on the bottom cache first.
            int cacheSize = mItemList.size() - mBelowCacheStart;
            if (cacheSize < mLimit) {
                // Adds up to NBR_OF_ITEMS_TO_BULK_INSERT items per side per step. Example:
                // mLastIndex 50, 5 cached and limit 20 add items 56 and 57.
                int extraLimit = Math.min(cacheSize + NBR_OF_ITEMS_TO_BULK_INSERT, mLimit);
                int eventualLastIndex = Math.min(mLastIndex + extraLimit, mNrItems - 1);
                int beginIndex = mLastIndex + cacheSize + 1;
                for (int i = beginIndex; i <= eventualLastIndex; ++i) {
                    addItemToCacheFromPoolAndLayout(false, i);
                    ++addedItems;
                }
            }
            if (mActiveItemsStart < mLimit) {
                int extraLimit = Math.min(mActiveItemsStart + NBR_OF_ITEMS_TO_BULK_INSERT, mLimit);
                int eventualFirstIndex = Math.max(mFirstIndex - extraLimit, 0);
                // The cache above covers mFirstIndex - mActiveItemsStart to mFirstIndex - 1.
                int beginIndex = mFirstIndex - mActiveItemsStart - 1;
                for (int i = beginIndex; i >= eventualFirstIndex; --i) {
                    addItemToCacheFromPoolAndLayout(true, i);
                    ++addedItems;
                }
            }
            return addedItems == 0;
        }

        /**
         * Raises the quality of the active items, starting from the center and working outwards.
         *
         * @return True if we are done with the active items, false if more buildups are required.
         */
        private boolean buildUpActive() {
            int start = mActiveItemsStart + (mBelowCacheStart - mActiveItemsStart) / 2;
            int buildUpCounter = 0;
            int lowQualityCounter = 0;
            int waitingOnItemHash = 0;
            int waitingOnItemCounter = 0;
            // Start with the center and work outwards.
            for (int i = start, counter = 0; i >= mActiveItemsStart; i = start + counter) {
                if (i < mBelowCacheStart) {
                    UiItem uiItem = mItemList.get(i);
                    int itemQuality = uiItem.getCurrentQuality();
                    if (itemQuality < mBuildUpQuality) {
                        if (itemQuality == UiItem.QUALITY_WAITING) {
                            // The item is still waiting for its content.
                            waitingOnItemHash = waitingOnItemHash ^ uiItem.hashCode();
                            ++waitingOnItemCounter;
                            if (waitingOnItemCounter > WAITING_BACK_OFF_THRESHOLD) {
                                break;
                            }
                        } else {
                            int newQuality;
                            // Qualities -2 and -1 restart at BUILD_UP_START_QUALITY; -1 is also
                            // BUILD_UP_SKIP_QUALITY. These restarts do not count toward the
                            // back-off.
                            if (needsBuildUpQuality(itemQuality)) {
                                newQuality = BUILD_UP_START_QUALITY;
                                ++lowQualityCounter;
                            } else {
                                newQuality = UiItem.sNextQualityHigher[itemQuality];
                            }
                            int index = uiItem.getIndex();
                            StartupLog.addRequiredItemLoad(uiItem);
                            displayItem(index, uiItem, newQuality, mTargetQuality);
                            updateItem(uiItem, index, mLayout, mCurrentLayoutLevel);
                            buildUpCounter++;
                            // After more than REQUEST_BACK_OFF_THRESHOLD real raises, the step
                            // ends and continues next time.
                            if (buildUpCounter - lowQualityCounter > REQUEST_BACK_OFF_THRESHOLD) {
                                return false;
                            }
                        }
                    }
                }
                counter = counter > 0 ? -counter : -counter + 1;
            }
            if (buildUpCounter == 0) {
                // Check if we are waiting on the same items as the previous time.
                if (waitingOnItemHash == mPreviousWaitingOnItemHash) {
                    // XOR of the waiting items: the same set, in any order, seen more than
                    // SAME_ITEMS_IN_A_ROW_WAITING_THRESHOLD times in a row forces a load.
                    if (waitingOnItemHash != 0 && ++mSameInARowWaitingOnItemHash > SAME_ITEMS_IN_A_ROW_WAITING_THRESHOLD) {
                        mSameInARowWaitingOnItemHash = 0;
                        forceLoadOnAllWaiting();
                        return false;
                    }
                } else {
                    mSameInARowWaitingOnItemHash = 0;
                    mPreviousWaitingOnItemHash = waitingOnItemHash;
                }
                // A pass that raised nothing moves the pass quality one step up. The active items
                // are done only at target quality with nothing waiting.
                if (mBuildUpQuality < mTargetQuality && waitingOnItemCounter <= WAITING_BACK_OFF_THRESHOLD) {
                    mBuildUpQuality = UiItem.sNextQualityHigher[mBuildUpQuality];
                } else if (waitingOnItemCounter == 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Raises the quality of the cached items one step at a time.
         *
         * @return True if no item was updated.
         */
        private boolean buildUpAboveAndBelow() {
            int buildUpCounter = 0;
            for (int i = 0; i < mActiveItemsStart; ++i) {
                UiItem uiItem = mItemList.get(i);
                int itemQuality = uiItem.getCurrentQuality();
                // Items still waiting, at quality 0, are left alone.
                if (itemQuality != UiItem.QUALITY_WAITING && itemQuality < mTargetQuality) {
                    int newQuality = needsBuildUpQuality(itemQuality) ? BUILD_UP_START_QUALITY : UiItem.sNextQualityHigher[itemQuality];
                    int index = uiItem.getIndex();
                    displayItem(index, uiItem, newQuality, mTargetQuality);
                    updateItem(uiItem, index, mLayout, mCurrentLayoutLevel);
                    // At most two raises happen above. The counter carries into the loop below,
                    // which stops past REQUEST_BACK_OFF_THRESHOLD.
                    if (++buildUpCounter > 1) {
                        break;
                    }
                }
            }
            int mBelowItemsEnd = mItemList.size();
            for (int i = mBelowCacheStart; i < mBelowItemsEnd; ++i) {
                UiItem uiItem = mItemList.get(i);
                int itemQuality = uiItem.getCurrentQuality();
                if (itemQuality != UiItem.QUALITY_WAITING && itemQuality < mTargetQuality) {
                    int newQuality = needsBuildUpQuality(itemQuality) ? BUILD_UP_START_QUALITY : UiItem.sNextQualityHigher[itemQuality];
                    int index = uiItem.getIndex();
                    displayItem(index, uiItem, newQuality, mTargetQuality);
                    updateItem(uiItem, index, mLayout, mCurrentLayoutLevel);
                    if (++buildUpCounter > REQUEST_BACK_OFF_THRESHOLD) {
                        break;
                    }
                }
            }
            return buildUpCounter <= 0;
        }

        private void forceLoadOnAllWaiting() {
            for (int i = mActiveItemsStart; i < mBelowCacheStart; ++i) {
                UiItem uiItem = mItemList.get(i);
                if (uiItem.getCurrentQuality() <= 0) {
                    int newQuality = Math.max(BUILD_UP_START_QUALITY, uiItem.getRequestedQuality());
                    int index = uiItem.getIndex();
                    displayItem(index, uiItem, newQuality, mTargetQuality);
                    updateItem(uiItem, index, mLayout, mCurrentLayoutLevel);
                }
            }
        }

        private void addItemToBelowCacheFromPool(int index) {
            UiItem uiItem = mAdapter.generateUiItem(index);
            displayItem(index, uiItem, BUILD_UP_START_QUALITY, mTargetQuality);
            updateItem(uiItem, index, mLayout, mCurrentLayoutLevel);
            uiItem.setAspectRatioChangedListener(ScrollContainerUiBase.this);
            mItemList.addLast(uiItem);
        }

        private void addItemToAboveCacheFromPool(int index) {
            UiItem uiItem = mAdapter.generateUiItem(index);
            displayItem(index, uiItem, BUILD_UP_START_QUALITY, mTargetQuality);
            updateItem(uiItem, index, mLayout, mCurrentLayoutLevel);
            uiItem.setAspectRatioChangedListener(ScrollContainerUiBase.this);
            mItemList.addFirst(uiItem);
            // Shifting both markers keeps them on the same active items after addFirst.
            ++mActiveItemsStart;
            ++mBelowCacheStart;
        }

        private void addItemToCacheFromPoolAndLayout(boolean add, int itemIndex) {
            UiItem uiItem = mAdapter.generateUiItem(itemIndex);
            displayItem(itemIndex, uiItem, BUILD_UP_START_QUALITY, mTargetQuality);
            updateItem(uiItem, itemIndex, mLayout, mCurrentLayoutLevel);
            uiItem.setAspectRatioChangedListener(ScrollContainerUiBase.this);
            // add true means the above cache.
            if (add) {
                ++mActiveItemsStart;
                ++mBelowCacheStart;
                mItemList.addFirst(uiItem);
            } else {
                mItemList.addLast(uiItem);
            }
            mCacheTargetProperties = mLayout.setLayout(itemIndex);
            uiItem.updateDimension(mCacheTargetProperties, mCurrentLayoutLevel, mLayout.getViewport());
        }

        private void returnItemFromAboveCacheToPool() {
            UiItem uiItem = mItemList.removeFirst();
            --mActiveItemsStart;
            --mBelowCacheStart;
            uiItem.setAspectRatioChangedListener(null);
            uiItem.reset();
            mAdapter.releaseItem(uiItem);
        }

        private void returnItemFromBelowCacheToPool() {
            UiItem uiItem = mItemList.removeLast();
            uiItem.setAspectRatioChangedListener(null);
            uiItem.reset();
            mAdapter.releaseItem(uiItem);
        }

        private void displayItem(int index, UiItem uiItem, int requestedQuality, int targetQuality) {
            boolean dragged = mScrollbar.isDragged();
            // While dragged in fast motion, items ask for BUILD_UP_SKIP_QUALITY; the build up
            // later restarts them from BUILD_UP_START_QUALITY.
            int quality = mScrollStruct.mIsInFastMotion && dragged ? BUILD_UP_SKIP_QUALITY : requestedQuality;
            mAdapter.displayItem(index, uiItem, quality, targetQuality);
        }

        private boolean needsBuildUpQuality(int currentQuality) {
            return currentQuality == UiItem.QUALITY_UNINITIALIZED
                    || currentQuality == UiItem.QUALITY_NO_IMAGE;
        }
    }
}
