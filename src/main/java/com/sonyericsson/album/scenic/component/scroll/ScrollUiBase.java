package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sonyericsson.album.SelectionMode;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiStateHandler;
import com.sonyericsson.album.ui.components.UiComponent;
import com.sonyericsson.album.ui.components.UiDialog;
import com.sonyericsson.album.ui.layout.ListLayout;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiMultiTouchEvent;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.sonyericsson.scenic.util.CustomUniform;

import java.util.ArrayList;
import java.util.List;

/**
 * The main UI class of the scrollable grid area. All rendering is done using
 * this class and will be displaying the current items. The surface
 * parameters are received here and triggers senic scene updates.
 * The grid area is responsible for rendering the grid in portrait and
 * landscape, and to trigger updates to the ScrollContainerUiBase.
 * There is an instance with a banner item and one withut.
 */
public class ScrollUiBase<K extends UiItem> extends UiBase {
    /** Callback for listeners that needs to know when pause is finished or
     * resume of the grid is about to start.
     */
    public interface ScrollUiBaseListener {
        /**
         * Called when pause is triggered and view should be hidden.
         * @param scrollUiBase This object for verification that it is the
         * correct recipient of the callback.
         */
        void onUiBasePaused(ScrollUiBase<?> scrollUiBase);
        /**
         * Called when resume is triggered and starts rendering.
         * @param scrollUiBase This object for verification that it is the
         * correct recipient of the callback.
         */
        void onUiBaseResumed(ScrollUiBase<?> scrollUiBase);
    }

    /**
     * Constant depth for positioning the
     * The position depth in the scene graph versus scrollbar for instance. This
     * to create the stage layout. The items shall be placed behind the
     * scrollbar but the UNderground glow placed behind those items.
     */
    public static final float Z_OFFSET = 2.0f;
    /**
     * Constant depth for the AABB for different positions
     * of grid area in the UI scene graph versus for instance
     * the pinchgrid controller frame. The pinch grid controller should get
     * input events before this class.
     */
    private static final float Z_OFFSET_AABB = 0.1f;
    /**
     * Amount of scroll events before resetting the highlighted state.
     */
    private static final int SCROLL_COUNT_LIMIT = 10;
    /**
     * Amount of delay that a touch down waits before setting the button pressed
     * state.
     */
    private static final int DELAY_ON_DOWN = 80;

    private static final int STATE_INITIALIZED = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSING = 2;
    private static final int STATE_PAUSED = 3;

     /**The context to get resources.
     */
    protected final Context mContext;
    private SelectionMode mSelectionMode = SelectionMode.NONE;
    private UiItem mItemHighlighted = null;
    private int mIndexHighlighted = -1;
    private UiItem mItemPressed = null;
    private int mIndexPressed = -1;
    private UiItem mItemLongPressed = null;
    private int mIndexLongPressed = -1;
    private OnItemClickedListener mClickListener;
    private ScrollContainerUiBase.OnFastScrollListener mFastScrollListener;
    private DefaultStuff mDefaultStuff;
    private Layout mLayout;
    private ScrollContainerUiBase mScrollContainer;
    private Scrollbar mScrollbar;
    private SceneNode mBoundingNode;
    private boolean mScrollContainerIsStarted;
    private Adapter mAdapter;
    private int mState;
    private float mWidth;
    private float mHeight;
    private Glow mTopGlow;
    private Glow mBottomGlow;
    private boolean mIsFocused;
    private final UiStateHandler mUiStateHandler;
    private final List<UiComponent> mUiComponents = new ArrayList<UiComponent>();
    private boolean mIsDirty;
    private FadeToBlackNode mFadeToBlackNode;

    /**
     * Constator for ScrollUiBase.
     * @param context of use.
     */
    public ScrollUiBase(Context context) {
        // Field initializers run after super(null) returns, so mRoot is already built when setRoot
        // is called on the next line.
        super(null);
        setRoot(mRoot);
        mContext = context;
        mUiStateHandler = UiStateHandler.getInstance(mContext);
    }

    /**
     * Returns the Layout which ScrollUi is configured for.
     * Should *NOT* be used for calculations of the actual ui
     *texture or such but only for example retrieving the number of columns.
     * @return the Layout.
     */
    public Layout getLayout() {
        return mLayout;
    }

    /**
     * Injections for where the ScrollContainerUiBase shall be initialized.
     * This for variation of instantiations of ScrollContainerUiBase that has
     * the current view spanning touch surface transforms for the view in the
     * UI scene graph. For instance in the pinchgrid which is full view in the
     * pinchgrid UI.
     * @param scrollContainerUiBase Instance to be injected and to be used by
     * the ScrollUiBase.
     */
    protected void injectScrollContainerUiBase(
            final ScrollContainerUiBase scrollContainerUiBase) {
        // Only the first injection is kept. Later calls and calls after init have no effect.
        if (mScrollContainer == null) {
            mScrollContainer = scrollContainerUiBase;
        }
    }

    /**
     * Called when the surface is changed or the device is rotated. Updates the
     * scenic objects dependent on the new layout.
     */
    public void surfaceChanged() {
        // A claimed touch is released first, so no gesture carries across the layout change.
        if (mLastTouch != null) {
            mLastTouch.releaseTouch(this);
            mLastTouch = null;
        }
        // The container is prepared before the layout is invalidated and resized, and notified
        // after the new dimensions are applied.
        if (mScrollContainer != null) {
            mScrollContainer.prepareSurfaceChanged();
        }
        mLayout.invalidate();
        updateDimensions();
        if (mScrollContainer != null) {
            mScrollContainer.surfaceChanged();
        }
        for (UiComponent uiComponent : mUiComponents) {
            uiComponent.onSurfaceChanged();
        }
    }

    /**
     * Initialises the ScrollUiBase with the grid or banner
     * Layout type and adds it to the scene graph.
     * @param defaultStuff The default stuff.
     * @param layout The current layout.
     * @param animator The current animator.
     * @param showScrollbar Set to true if the scrollbar should be visible.
     */
    public void init(DefaultStuff defaultStuff, Layout layout,
            Animator animator, boolean showScrollbar) {
        mDefaultStuff = defaultStuff;
        mLayout = layout;

        mBoundingNode = new SceneNode("Bounding Node");
        mRoot.addChild(mBoundingNode);

        // A container injected by a subclass before init is kept. Otherwise a default one is
        // created here.
        if (mScrollContainer == null) {
            // Initialize ScrollUi here if not set from subclass.
            mScrollContainer = new ScrollContainerUiBase(mContext);
        }
        mScrollContainer.init(mDefaultStuff);

        // Initialize glow effects used for over scrolling.
        mTopGlow = new Glow(Glow.Placement.TOP, mDefaultStuff, mRoot.findCamera());
        mBottomGlow = new Glow(Glow.Placement.BOTTOM, mDefaultStuff,
                mRoot.findCamera());

        // Initialize scrollbar.
        mScrollbar = new Scrollbar(mDefaultStuff, showScrollbar);

        // With a banner there is no top glow. Overscroll at the top uses a spring animator
        // instead.
        if (mLayout.hasBanner()) {
            mScrollContainer.setTopGlowController(null);
            mScrollContainer.setBottomGlowController(mBottomGlow);
            mScrollContainer.setTopOverscrollAnimator(
                    new OverscrollAnimatorSpring());
        } else {
            mScrollContainer.setTopGlowController(mTopGlow);
            mScrollContainer.setBottomGlowController(mBottomGlow);
            mScrollContainer.setTopOverscrollAnimator(null);
        }
        mRoot.addChild(mTopGlow);
        mRoot.addChild(mBottomGlow);
        mRoot.addChild(mScrollbar);

        mScrollContainer.setScrollbar(mScrollbar);

        mScrollContainer.setLayout(layout);
        mScrollContainer.setAnimator(animator);
        // mAdapter may still be null here. setAdapter passes a later adapter on to the container.
        mScrollContainer.setAdapter(mAdapter);

        // Updating dimensions for touch are here.
        // The only place in the pinchgrid or stage the values should be
        // updated (constant).
        mLayout.invalidate();
        updateDimensions();

        mRoot.addChild(mScrollContainer.getRoot());
        addChild(mScrollContainer);

        mState = STATE_INITIALIZED;
        mScrollContainerIsStarted = false;
        mScrollContainer.setOnItemClickedListener(mClickListener);
        mScrollContainer.setOnFastScrollListener(mFastScrollListener);
        mScrollContainer.onFocusChanged(mIsFocused);

        mFadeToBlackNode = new FadeToBlackNode();
        mFadeToBlackNode.getTransform().translate(0, 0,
                FadeToBlackNode.FADING_PLANE_Z);
        // The fade plane sits just in front of the items, at FADING_PLANE_Z, so it can cover them
        // while the container is recycled.
        getRoot().addChild(mFadeToBlackNode);

        mScrollContainer.setFadeController(mFadeToBlackNode);
    }

    public void updateDimensions() {
        updateDimensions(false);
    }

    /**
     * Updates the dimensions of the grid area.
     * @param force Set true if refresh should occur even if there are no
     * changes in the dimensions.
     */
    public void updateDimensions(boolean force) {
        // Nothing happens until init has supplied the layout and default resources.
        if (mLayout == null || mDefaultStuff == null) {
            return;
        }
        // Example: a GL width of 4 and a GL height of 6 with padding 0.5 give an AABB from (-2,
        // -3.25) to (2, 3.25). The node scale of 1.1 then widens the touch area to about 4.4 by
        // 7.15.
        int viewport = mLayout.getViewport();
        float newWidth = mDefaultStuff.mLayoutSettings.mViewports[viewport].mGLWidth;
        // Make the glow have some extra perspective height
        float newHeight = mDefaultStuff.mLayoutSettings.mViewports[viewport].mGLHeight
                + mDefaultStuff.mLayoutSettings.mGLPadding;

        // Exact float comparison is used, so any change in size, or force, rebuilds the glow,
        // AABB, container and scrollbar dimensions.
        if ((mWidth != newWidth) || (mHeight != newHeight) || force) {
            mWidth = newWidth;
            mHeight = newHeight;
            // Update glow dimensions.
            mTopGlow.setDimensions(newWidth, newHeight);
            mBottomGlow.setDimensions(newWidth, newHeight);
            final float hWidth = 0.5f * mWidth;
            final float hHeight = 0.5f * mHeight;
            // The aabb is used for touch calculation.
            mAabb.set(-hWidth, -hHeight, 0.0f, hWidth, hHeight, 0.0f);

            mBoundingNode.setBoundingVolume(mAabb);
            mBoundingNode.getTransform().setIdentity();
            mBoundingNode.getTransform().translate(0.0f, 0.0f, -Z_OFFSET_AABB);
            mBoundingNode.getTransform().scale(1.1f, 1.1f, 1.0f);
            if (mScrollContainer != null) {
                mScrollContainer.setDimensions(mWidth, mHeight, force);
            }
            mScrollbar.surfaceChanged(viewport);
        }
        // The root position is updated on every call, even when the size is unchanged, because the
        // viewport origin can move on its own.
        float glX = mDefaultStuff.mLayoutSettings.mViewports[viewport].mGLX;
        float glY = mDefaultStuff.mLayoutSettings.mViewports[viewport].mGLY;
        mRoot.getTransform()
                .setIdentity()
                .translate(glX, glY, -Z_OFFSET);
    }

    /**
     * Sets the adapter to be used.
     * @param adapter The adapter to set.
     * @throws IllegalArgumentException if adapter is null.
     */
    public void setAdapter(final Adapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter is null");
        }
        // Before init the first adapter is only stored, since init hands it to the container. A
        // replacement is passed on and resets the UI to INITIALIZED.
        Adapter oldAdapter = mAdapter;
        mAdapter = adapter;
        if (oldAdapter != null) {
            mScrollContainer.setAdapter(mAdapter);
            reInit();
        } else if (mLayout != null) {
            mScrollContainer.setAdapter(mAdapter);
        }
    }

    /**
     * Reattaches whatever a completed pause detached, and clears the started flag so the next
     * start() restarts the scroll node.
     */
    private void reInit() {
        if (mState == STATE_PAUSED) {
            mRoot.addChild(mScrollContainer.getRoot());
            mRoot.addChild(mBoundingNode);
            mRoot.addChild(mScrollbar);
            addChild(mScrollContainer);
        }
        mState = STATE_INITIALIZED;
        mScrollContainerIsStarted = false;
    }

    /**
     * Returns whether the ScrollContainerUiBase is not empty.
     * @return true if the ScrollContainerUiBase has items and can be touched.
     */
    @Override
    public boolean isTouchable() {
        // The grid takes touch only while the container holds at least one item.
        return mScrollContainer.mNrItems > 0;
    }

    @Override
    public void onMultiTouch(UiMultiTouchEvent uiTouchEvent) {
        if (!hasAdapter()) {
            return;
        }
        unsetPressed();
        unsetHighlight();
    }

    @Override
    public void onSingleTapUp(UiTouchEvent touchEvent) {
        if (!hasAdapter()) {
            return;
        }
        mAntiShakeCounter = 0;
        handleTapUp(touchEvent);
        onUp(touchEvent);
    }

    @Override
    public boolean onHoverEnter(UiTouchEvent e) {
        if (!hasAdapter()) {
            return false;
        }
        UiBase uiItem = e.getHitUi();
        if ((uiItem instanceof UiItem) == false) {
            return false;
        }
        UiItem uiBase = (UiItem) uiItem;
        // Dividers consume the hover without notifying the container.
        if (uiBase.getType() == ItemTypes.DIVIDER) {
            return true;
        }
        int index = uiBase.getIndex();
        mScrollContainer.onHoverEnter(index);
        return true;
    }

    @Override
    public void onHoverMove(UiTouchEvent uiTouchEvent) {
        // Do nothing.
    }

    @Override
    public void onHoverExit(UiTouchEvent uiTouchEvent) {
        // Do nothing.
    }

    private void handleTapUp(UiTouchEvent touchEvent) {
        if (!hasAdapter()) {
            return;
        }
        if (mActiveMovementWasStopped) {
            // Ignore because the touch only stopped the scrolling.
            return;
        }
        UiBase uiItem = touchEvent.getHitUi();
        if ((uiItem instanceof UiItem) == false) {
            return;
        }
        UiItem uiBase = (UiItem) uiItem;
        // Dividers are never selected or clicked.
        if (uiBase.getType() == ItemTypes.DIVIDER) {
            return;
        }
        int index = uiBase.getIndex();
        if (index != -1) {
            switch (mSelectionMode) {
                default:
                    // Do nothing.
                    break;
                case SINGLE:
                case MULTIPLE:
                    mScrollContainer.handleSelected(uiBase);
                    break;
            }
            // Selection is toggled in any state, but the click is reported only while running. The
            // clicked item is set before the listener runs.
            if (mClickListener != null && mState == STATE_RUNNING) {
                mScrollContainer.setClickedItem(uiBase);
                mClickListener.onItemClicked(index);
            }
        }
    }

    @Override
    public void onLongPress(UiTouchEvent touchEvent) {
        if (!hasAdapter()) {
            return;
        }
        UiBase uiItem = touchEvent.getHitUi();
        if ((uiItem instanceof UiItem) == false || mClickListener == null) {
            return;
        }
        UiItem uiBase = (UiItem) uiItem;
        if (uiBase.isLongPressable()) {
            int index = uiBase.getIndex();
            if (index != -1) {
                mClickListener.onItemLongPressed(index);
                // In a selection mode a long press also toggles the item's selection and is
                // reported as a click, after the long-press callback.
                if (SelectionMode.NONE != mSelectionMode) {
                    mScrollContainer.handleSelected(uiBase);
                    mClickListener.onItemClicked(index);
                }
                mIndexLongPressed = index;
                mItemLongPressed = uiBase;
                mItemLongPressed.setIsLongPressed(true);
            }
        }
    }

    @Override
    public void onScroll(UiTouchEvent touchEvent, float distanceX, float distanceY) {
        if (!hasAdapter()) {
            return;
        }
        // The highlight survives the first SCROLL_COUNT_LIMIT scroll events (10) and is cleared
        // from the 11th on. The counter is reset on up, tap, pause and delayed press.
        mAntiShakeCounter++;
        mHandler.removeCallbacksAndMessages(null);
        if (mAntiShakeCounter > SCROLL_COUNT_LIMIT) {
            unsetHighlight();
        }
        UiBase uiItem = touchEvent.getHitUi();
        if (uiItem instanceof UiItem) {
            UiItem uiBase = (UiItem) uiItem;
            if (uiBase.mTouchReceiver != null) {
                uiBase.mTouchReceiver.handleScroll(touchEvent, distanceX, distanceY);
            }
        }
        mScrollContainer.onScroll(touchEvent, distanceX, distanceY);
    }

    @Override
    public void onFling(UiTouchEvent touchEvent, float velocityX, float velocityY) {
        if (!hasAdapter()) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        unsetPressed();
        unsetHighlight();
        mScrollContainer.onFling(touchEvent, velocityX, velocityY);
    }

    @Override
    public boolean onDown(UiTouchEvent touchEvent) {
        if (!hasAdapter()) {
            return false;
        }
        mLastTouch = touchEvent;
        touchEvent.claimTouch(this);
        // The result is kept so that a tap which only stopped a fling or scroll is not treated as
        // a click in handleTapUp.
        mActiveMovementWasStopped = mScrollContainer.cancelActiveMovements();
        UiBase uiItem = touchEvent.getHitUi();
        if (uiItem instanceof UiItem && mClickListener != null) {
            final UiItem uiBase = (UiItem) uiItem;
            final int index = uiBase.getIndex();
            if (index != -1) {
                uiBase.setTouchDownPosition(touchEvent.getEvent().getX(), touchEvent.getEvent().getY());
                // The pressed and highlight state is applied only after DELAY_ON_DOWN (80 ms).
                // onScroll, onFling and onUp remove this runnable, so quick taps and scrolls never
                // show a pressed item.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The item may have been recycled during the delay, which shows as index
                        // -1.
                        if (uiBase.getIndex() == -1) {
                            return;
                        }
                        mAntiShakeCounter = 0;
                        unsetPressed();
                        unsetHighlight();
                        mIndexPressed = index;
                        mItemPressed = uiBase;
                        mItemPressed.setIsPressed(true);
                        if (uiBase.isHighlightable()) {
                            mHandler.removeCallbacksAndMessages(null);
                            mIndexHighlighted = index;
                            mItemHighlighted = uiBase;
                            mItemHighlighted.setIsHighlighted(true);
                        }
                    }
                }, DELAY_ON_DOWN);
            }
        }
        mScrollContainer.onDown(touchEvent);
        return true;
    }

    @Override
    public void onUp(UiTouchEvent uiTouchEvent) {
        if (!hasAdapter()) {
            return;
        }
        UiBase uiItem = uiTouchEvent.getHitUi();
        if (uiItem instanceof UiItem) {
            UiItem uiBase = (UiItem) uiItem;
            if (uiBase.getIndex() != -1) {
                uiBase.setTouchDownPosition(0, 0);
            }
        }
        mAntiShakeCounter = 0;
        mHandler.removeCallbacksAndMessages(null);
        if (mLastTouch != null) {
            mLastTouch.releaseTouch(this);
            mLastTouch = null;
        }
        mActiveMovementWasStopped = false;
        unsetPressed();
        unsetHighlight();

        mScrollContainer.onUp(uiTouchEvent);
    }

    @Override
    public void onDoubleTapEvent(UiTouchEvent uiTouchEvent) {
        if (!hasAdapter()) {
            return;
        }
        // Handle only on action up.
        if (uiTouchEvent.getEvent().getActionMasked() == MotionEvent.ACTION_UP) {
            unsetPressed();
            unsetHighlight();
            mScrollContainer.onUp(uiTouchEvent);
            // For accessibility
            onSingleTapUp(uiTouchEvent);
        }
    }

    /**
     * Sets the current selection mode. The layout is invalidated and the
     * dimensions are updated before the mode is applied.
     * @param mode Current mode.
     */
    public void setSelectionMode(final SelectionMode mode) {
        mLayout.invalidate();
        updateDimensions();
        mSelectionMode = mode;
        mScrollContainer.setSelectionMode(mSelectionMode);
    }

    /**
     * Triggers a refresh of all items selection state.
     * @see ScrollContainerUiBase
     */
    public void refreshSelectionState() {
        mScrollContainer.refreshSelectionState();
    }

    /**
     * Reset items abandoned queue.
     * @see ScrollContainerUiBase
     */
    public void resumeItems() {
        mScrollContainer.refreshActiveItems();
    }

    /**
     * Trigger release of all items to be pooled and reused.
     * @see ScrollContainerUiBase
     */
    public void releaseItemsToPool() {
        mScrollContainer.releaseItemsToPool();
    }

    /**
     * Called to start the transition out animation. Last item in the container
     * will do callback for change from running state to paused state.
     * @param callback The callback for change of state.
     * @param reason The reason for starting the animation, i.e. currently
     * pinch, toolbar or onstop animation.
     */
    public void pause(ScrollUiBaseListener callback, int reason) {
        mAntiShakeCounter = 0;
        // Pending press runnables are cleared before setUpStateCallback posts its own runnable.
        // Clearing afterwards would drop the frame-dirty request.
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_PAUSING;
        mScrollUiBaseListener = callback;
        mLastAnimationReason = reason;
        // For reason 15 the paused state is entered at once, without waiting for the container's
        // out animation. Other reasons wait the number of milliseconds the container returns.
        if (reason == Animator.ANIMATION_REASON_STATE_CHANGE) {
            triggerStateChange();
        } else {
            // Set the new state when the grid items have finished animating
            // out or immediately if zero value is given.
            setUpStateCallback(mScrollContainer.pause(reason));
        }
        mTopGlow.reset();
        mBottomGlow.reset();
    }

    /**
     * Callback function called from the activity for handling destruction
     * of this object.
     */
    public void destroy() {
        if (mScrollContainer != null) {
            mScrollContainer.destroy();
        }
    }

    /**
     * Called to when the grid shall render immediately and start the transition
     * in animation. Last item in the container will do callback for change from
     * paused state to running state. Also updates the scene graph tree if
     * required.
     * @param resumeInfo The new resume info that indicates how the animation
     * shall occur to fill the screen.
     */
    public void resume(ScrollResumeInfo resumeInfo) {
        if (resumeInfo.isResumeToBanner()) {
            mScrollContainer.setClickedItem(0);
        } else {
            int selectedIndex = resumeInfo.getSelectedIndex();
            mScrollContainer.setClickedItem(selectedIndex);
        }
        if (mIsDirty) {
            mIsDirty = false;
            reInitUiComponents();
        }
        // These are the nodes and child that triggerStateChange removed on pause. They are
        // attached again only if the pause actually completed.
        if (mState == STATE_PAUSED) {
            mRoot.addChild(mScrollContainer.getRoot());
            mRoot.addChild(mBoundingNode);
            mRoot.addChild(mScrollbar);
            addChild(mScrollContainer);
        }

        mLastAnimationReason = resumeInfo.getAnimationReason();
        mScrollUiBaseListener = resumeInfo.getListener();

        TextureRef texture = resumeInfo.getTextureRef();
        if (texture != null) {
            mScrollContainer.injectTexture(texture, resumeInfo.isResumeToBanner());
        }
        // The reference held in resumeInfo is released whether or not the texture was injected.
        Ref.decRef(texture);

        // Set up starting animation(s) and new state in ScrollRender if
        // required. No callback required for change in state.
        int offset = mScrollContainer.resume(mLastAnimationReason);
        // If the container was never started and no animation offset is returned, the UI stays
        // INITIALIZED until start() is called. Otherwise it becomes RUNNING, and the next frame
        // reports onUiBaseResumed.
        if (!mScrollContainerIsStarted && offset == 0) {
            mState = STATE_INITIALIZED;
        } else {
            if (mState != STATE_RUNNING) {
                mState = STATE_RUNNING;
                // Set the new state immediately.
                setUpStateCallback(0);
            }
        }
        // resumeInfo is closed only after its listener, reason and texture have been read.
        resumeInfo.close();
    }

    /**
     * Trigger a change of cache limit and quality of cached items.
     * @param level The cache limit level.
     * @param nbrItems The number of items that shall be cached.
     * @see ScrollContainerUiBase
     */
    public void resetCacheLimitAndQuality(int level, int nbrItems) {
        mScrollContainer.resetCacheLimitAndQuality(level, nbrItems);
    }

    private void unsetPressed() {
        // State is cleared only when both index and item are set. Long-press state is cleared
        // together with pressed state.
        if (mIndexPressed != -1 && mItemPressed != null) {
            mItemPressed.setIsPressed(false);
            mIndexPressed = -1;
            mItemPressed = null;
        }
        if (mIndexLongPressed != -1 && mItemLongPressed != null) {
            mItemLongPressed.setIsLongPressed(false);
            mIndexLongPressed = -1;
            mItemLongPressed = null;
        }
    }

    private void unsetHighlight() {
        if (mIndexHighlighted != -1 && mItemHighlighted != null) {
            mItemHighlighted.setIsHighlighted(false);
            mIndexHighlighted = -1;
            mItemHighlighted = null;
        }
    }

    /**
     * Sets the click listener.
     * @param listener The listener to be used for click events.
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        mClickListener = listener;
        if (mScrollContainer != null) {
            mScrollContainer.setOnItemClickedListener(mClickListener);
        }
    }

    /**
     * Sets the fast scroll listener.
     * @param listener The listener to use for item scrolling.
     */
    public void setOnFastScrollListener(ScrollContainerUiBase.OnFastScrollListener listener) {
        mFastScrollListener = listener;
        if (mScrollContainer != null) {
            mScrollContainer.setOnFastScrollListener(mFastScrollListener);
        }
    }

    /**
     * Moving from PAUSING to PAUSED detaches the container, bounding node and scrollbar from the
     * scene graph and from input. Any other state only reports a resume. In both cases the
     * listener is dropped, so it is notified once per pause or resume.
     */
    private void triggerStateChange() {
        if (mState == STATE_PAUSING) {
            if (mScrollUiBaseListener != null) {
                mScrollUiBaseListener.onUiBasePaused(this);
            }
            // When in paused state the Ui component shall be hidden from view.
            mState = STATE_PAUSED;
            mScrollContainer.clearCache();
            mRoot.removeChild(mScrollContainer.getRoot());
            mRoot.removeChild(mBoundingNode);
            mRoot.removeChild(mScrollbar);
            removeChild(mScrollContainer);
        } else {
            if (mScrollUiBaseListener != null) {
                mScrollUiBaseListener.onUiBaseResumed(this);
            }
        }
        mScrollUiBaseListener = null;
        mNextStateTransistionTime = Long.MAX_VALUE;
    }

    /**
     * The posted runnable only marks the frame dirty. The state change itself happens in
     * ScrollUiBaseSceneNode.updateScene, once uptime reaches mNextStateTransistionTime. A delay of
     * 0 therefore takes effect on the next rendered frame, not right away.
     */
    private void setUpStateCallback(int delay) {
        // Sets up handler that sets state when delay has reached its end.
        mNextStateTransistionTime = SystemClock.uptimeMillis() + delay;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is only to force a parent senic view update
                mDefaultStuff.mScenicEngine.setFrameDirty();
            }
        }, delay);
    }

    private class ScrollUiBaseSceneNode extends SceneNode {
        public ScrollUiBaseSceneNode(String name) {
            super(name);
        }

        @Override
        public void updateScene(long frameTimeNanos, float dt) {
            // While paused the container, scrollbar and glows are not updated. The state handler
            // is still told that the UI is showing on every frame once it is prepared.
            if (mState != STATE_PAUSED) {
                mScrollContainer.mRoot.updateScene(frameTimeNanos, dt);
                mScrollbar.updateScene(frameTimeNanos, dt);
                mTopGlow.updateScene(frameTimeNanos, dt);
                mBottomGlow.updateScene(frameTimeNanos, dt);
                // This fires at most once per scheduled transition, because triggerStateChange
                // sets the time back to Long.MAX_VALUE. While paused it is not checked at all.
                if (SystemClock.uptimeMillis() >= mNextStateTransistionTime) {
                    triggerStateChange();
                }
            }
            if (mUiStateHandler != null && mUiStateHandler.isPrepared()) {
                mUiStateHandler.setShowing(true);
            }
        }
    }

    private final ScrollUiBaseSceneNode mRoot = new ScrollUiBaseSceneNode("ScrollUiBase Root");
    private ScrollUiBaseListener mScrollUiBaseListener;
    private int mLastAnimationReason = -1;
    private long mNextStateTransistionTime = Long.MAX_VALUE;
    private boolean mActiveMovementWasStopped;
    private final AABB mAabb = new AABB();
    private int mAntiShakeCounter;
    /**
     * Posted runnables run on the main thread. Every removeCallbacksAndMessages(null) call drops
     * both press runnables and state-change wakeups.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private UiTouchEvent mLastTouch;

    /**
     * To avoid flashing white Ui while scrollContainer is recycled but contents
     * is brought in, a black color is faded in on top of Ui.
     */
    private final class FadeToBlackNode extends SceneNode
            implements PinchGridUiBase.FadeToBlackController {

        /**
         * Depth offset that puts the fade plane just in front of the grid items.
         */
        public static final float FADING_PLANE_Z = 0.002f;
        private static final float THRESHOLD = 0.1f;
        private static final float SIZE = 100.0f;

        private final GeometryNode mBlackNode;
        private final CustomUniform mUValue;

        public FadeToBlackNode() {
            super("FadeToBlack");
            mBlackNode = new GeometryNode(mDefaultStuff.mQuadMesh,
                    mDefaultStuff.getMaterialResources().getOnepixelWhiteMaterial());
            // The quad is scaled by SIZE so it covers the whole viewport.
            mBlackNode.getTransform().scale(SIZE, SIZE, 1);
            mUValue = mBlackNode.getCustomUniform(DefaultStuff.u_Value_id);
            setVisible(false);
            addChild(mBlackNode);
        }

        @Override
        public void hide() {
            setVisible(false);
        }

        @Override
        public void setAlphaLevel(float alpha) {
            // The white material is tinted to black with the given alpha through u_Value.
            mUValue.setVector4(0, 0, 0, alpha);
            // Below THRESHOLD (0.1) the node is hidden, so a nearly clear fade is not drawn.
            if (alpha < THRESHOLD) {
                setVisible(false);
            } else {
                setVisible(true);
            }
        }
    }

    /**
     * Starts updating and adding items to the Ui scene graph.
     */
    public void start() {
        start(0, mLastAnimationReason, false);
    }

    /**
     * Call this when the data adapter has got its content.
     * @param firstItemIndex Index of the first item/view to be displayed.
     * @param launchAnimationReason Indicate the animation to use to fill the view.
     * @param refresh True if this start call sets up new content.
     */
    public void start(int firstItemIndex, int launchAnimationReason, boolean refresh) {
        if (!mScrollContainerIsStarted) {
            // The first start always begins the scroll node at 0. A refresh only sets the first
            // item index afterwards.
            mScrollContainer.startScrollNode(0);
            if (refresh) {
                mScrollContainer.setFirstItemIndex(firstItemIndex);
            }
            mState = STATE_RUNNING;
            mScrollContainer.resume(launchAnimationReason);
            setUpStateCallback(0);
            mScrollContainerIsStarted = true;
        } else if (refresh) {
            Layout layout = mScrollContainer.getLayout();
            int idx = firstItemIndex;
            // List layouts align the index to the start of its row. For example, with 3 columns
            // index 7 becomes 7 - 7 % 3 = 6.
            if (mScrollContainer.getLayout() instanceof ListLayout) {
                idx -= firstItemIndex % ((ListLayout)layout).getNbrOfColumns();
            }
            int size = mAdapter.getSize();
            mScrollContainer.reInitScrollNode(size);
            mScrollContainer.startScrollNode(idx);
        } else {
            // A start without refresh on a running container only grows the item count, for
            // example as more adapter content arrives.
            mScrollContainer.growNbrOfItems();
        }
    }

    /**
     * Indicates that the data has been changed and that user interface components
     * must be updated.
     */
    public void handleContentChange() {
        // Outside the running and pausing states the change is deferred through mIsDirty and
        // applied on the next resume.
        if ((mState == STATE_RUNNING) || (mState == STATE_PAUSING)) {
            reInitUiComponents();
        } else {
            mIsDirty = true;
        }
    }

    private void reInitUiComponents() {
        // When the adapter is empty, existing components such as a message dialog stay in place.
        if (!mAdapter.isEmpty()) {
            removeAllUiComponents();
        }
        mFadeToBlackNode.hide();
        // The fade is hidden before the scroll node is rebuilt for the new size.
        mScrollContainer.reInitAndStartScrollNode(mAdapter.getSize());
    }

    /**
     * Used to show a message in the middle (both ui and ux) and remove the current list
     * of items. This message does not take part in the normal handling of a list, so it
     * is safe to remove.
     * @param message The message to be shown.
     */
    public void showMessage(String message) {
        removeAllUiComponents();
        addUiComponent(new UiDialog(mDefaultStuff, getLayout().getViewport(), message));
    }

    /**
     * Adds a ui component.
     * @param uiComponent The item to be added.
     */
    public void addUiComponent(UiComponent uiComponent) {
        mUiComponents.add(uiComponent);
        mRoot.addChild(uiComponent.getRoot());
        addChild((UiBase) uiComponent);
    }

    /**
     * Removes all ui components from scene graph.
     */
    public void removeAllUiComponents() {
        for (UiComponent uiComponent : mUiComponents) {
            mRoot.removeChild(uiComponent.getRoot());
            removeChild((UiBase) uiComponent);
            uiComponent.destroy();
        }
        mUiComponents.clear();
    }

    /**
     * Returns the current clicked &amp; selected item's texture. <p/>
     * The clicked &amp; selected item, is the receiver for the scroll animations.
     * @return clicked or currently selected item's texture
     * @see TextureRef
     */
    public TextureRef getClickedItemTexture() {
        return mScrollContainer.getClickedItemTexture();
    }

    /**
     * Needed when inner classes wish to use the defaultStuff.
     * @return the defaultStuff object
     */
    public DefaultStuff getDefaultResources() {
        return mDefaultStuff;
    }

    /**
     * Is this scroll ui in running/resumed state?
     * @return true if running/resumed, else false.
     */
    public boolean isRunning() {
        return mState == STATE_RUNNING;
    }

    /**
     * Called when focus is cancelled for this Ui. Releases any pressed
     * item or such by calling onUp method by using last touch event since
     * the release may be used to start a playback.
     */
    public void onFocusCancelled() {
        // onUp releases the claimed touch and clears mLastTouch, so a second call does nothing.
        if (mLastTouch != null) {
          onUp(mLastTouch);
        }
    }

    /**
     * Informs the container and the ui components about the new focus state.
     * @param isFocused Whether the app has gained focus.
     */
    public void onFocusChanged(boolean isFocused) {
        mIsFocused = isFocused;
        // The container and components are updated only after init has created the container. The
        // flag is still stored and applied in init.
        if (mScrollContainer != null) {
            mScrollContainer.onFocusChanged(isFocused);
            for (UiComponent uiComponent : mUiComponents) {
                uiComponent.onFocusChanged(isFocused);
            }
        }
    }

    /**
     * Will be called when user has gained or lost accessibility focus.
     * @param focus True if this view has gained accessibility focus, false if
     * it has lost accessibility focus.
     */
    public void onAccessibilityFocusChanged(boolean focus) {
        if (mScrollContainer != null) {
            mScrollContainer.onAccessibilityFocusChanged(focus);
        }
    }

    /**
     * Called when the input device has been removed. Clears the focus of the
     * container.
     */
    public void onInputDeviceRemoved() {
        if (mScrollContainer != null) {
            mScrollContainer.onFocusChanged(false);
        }
    }

    /**
     * Called when key down is detected. Passed to the items container and,
     * if not handled there, to the ui components.
     * @param keyCode
     * @param event
     * @return true if key down handled else false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = mScrollContainer.onKeyDown(keyCode, event);
        if (res == false) {
            // When the container does not handle the key, every component receives it. The
            // returned result is that of the last component in the list.
            for (UiComponent uiComponent : mUiComponents) {
                res = uiComponent.onKeyDown(keyCode, event);
            }
        }
        return res;
    }

    private boolean hasAdapter() {
        // A closed adapter counts as no adapter, so every touch handler ignores input until a
        // usable adapter is set.
        return mAdapter != null && !mAdapter.isClosed();
    }
}
