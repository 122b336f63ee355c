package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;
import android.os.Vibrator;

import com.sonyericsson.album.ui.DashboardUiItem;
import com.sonyericsson.album.ui.layout.DashboardLayout;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathListener;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.sonyericsson.scenic.ui.util.UiHelper;

/**
 * A {@link ScrollContainerUiBase} with extra features, invoked when a user does a LongPress. A LongPress starts an
 * editing mode where the dashboard layout follows the finger, autoscrolling works near the screen edges and the
 * device vibrates.
 */
public class DashboardContainerUiBase extends ScrollContainerUiBase implements AnimationPathListener,
        AutoScrollListener {

    private class DashAnimationDriver extends AnimationPathBase {

        long mFinishTime;

        boolean mFinishing = false;

        public DashAnimationDriver(String name, float normalDuration) {
            super(name, normalDuration);
        }

        @Override
        protected void update(SceneNode device, float absoluteTime, float tpf) {
            // While the driver runs, the layout is processed every frame, and invalidating keeps
            // the frames coming.
            mDashboardLayout.process();
            invalidate(INVALIDATE_REASON_DEFAULT, 0);
            // After finish(delay) the layout keeps updating until the wall-clock deadline. A delay
            // of 0 stops on the next frame.
            if (mFinishing && System.currentTimeMillis() >= mFinishTime) {
                stopAnimation();
            }
        }

        @Override
        public void updatePath(SceneNode device, float pathPos) {
        }

        public void finish(long delay) {
            mFinishing = true;
            mFinishTime = System.currentTimeMillis() + delay;
        }

        /**
         * Clears any pending finish, so a new long press during a finishing tail keeps the driver
         * running.
         */
        public void start() {
            mFinishing = false;
            startAnimation();
            addAnimationPath(this);
        }
    }

    private static final String DASH_ANIMATION_NAME = "DashAnimation";

    private static final int LONGPRESS_VIBRATION_LENGTH = 30;

    private static final long ANIMATION_DRIVER_STOP_NOW = 0;

    private UiHelper mExtraHelper;

    /**
     * The ui item that is currently long pressed. If no item is long-pressed this is null.
     */
    private DashboardUiItem mLongPressedDashItem = null;

    private DashboardLayout mDashboardLayout;

    private DashAnimationDriver mDashAnimationDriver;

    private Vibrator mVibrator;

    private AutoScroller mAutoScroller;

    private boolean mIsLongpressed;

    private UiTouchEvent mLongPressTe;

    private float mAutoScrollDx;

    private float mAutoScrollDy;

    /** Position of an item that should be marked once it has been loaded, or -1 if none. */
    private int mPosition = -1;

    /** Constructor for the dashboard container. */
    public DashboardContainerUiBase(Context context, DashboardLayout layout) {
        super(context);
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        mExtraHelper = new UiHelper(this);
        mDashboardLayout = layout;
        mDashAnimationDriver = new DashAnimationDriver(DASH_ANIMATION_NAME, 0f);
        mDashAnimationDriver.setEventListener(this, EVENT_STOPPED);
        mAutoScroller = new AutoScroller(this);
        mIsLongpressed = false;
    }

    /** Method invoked when the container is long pressed. */
    @Override
    public void onLongPress(UiTouchEvent te) {
        UiBase hit = te.getHitUi();
        if (hit instanceof DashboardUiItem) {
            mLongPressedDashItem = (DashboardUiItem)hit;
            mLongPressedDashItem.startLongPressAnimation();
            int index = mLongPressedDashItem.getIndex();

            if (index != -1) {
                mIsLongpressed = true;
                // Edge limits are recomputed from the current action bar and surface heights on
                // each long press.
                mAutoScroller.start(
                        mDefaultStuff.mLayoutSettings.mPxActionBarHeight, mDefaultStuff.mLayoutSettings.mPXSurfaceHeight);
                mDashboardLayout.start(index, mRoot.findCamera(), mExtraHelper);
                mDashAnimationDriver.start();
                mVibrator.vibrate(LONGPRESS_VIBRATION_LENGTH);
            }
        }
    }

    @Override
    public void onScroll(UiTouchEvent te, float dx, float dy) {
        if (mIsLongpressed) {
            mLongPressTe = te;
            // In edit mode the auto scroller sees each motion first. The layout follows the finger
            // directly only outside the edge zones; inside them autoScroll drives it.
            if (!mAutoScroller.newMotion(te.getScreenY(), dx, dy)) {
                mDashboardLayout.followFinger(te, dx * mPixelDensity, dy * mPixelDensity);
            }
        } else {
            super.onScroll(te, dx, dy);
        }
    }

    @Override
    public void autoScroll(float unModifiedDx, float unModifiedDy, float autoScrollDy) {
        // Store away for tryToMoveScrollNode, in
        // case we still tryToMoveScrollNode and so get
        // the actual moved distance back.
        mAutoScrollDx = unModifiedDx;
        mAutoScrollDy = unModifiedDy;
        // mLongPressTe is always set by onScroll before newMotion can start a scroll loop. The
        // autoscroll amount replaces the finger's dy here.
        super.onScroll(mLongPressTe, unModifiedDx, autoScrollDy);
    }

    /** Method that has been changed so it now updates the {@link DashboardLayout} class. */
    @Override
    protected boolean tryToMoveScrollNode(float delta) {
        // Whether the container was moved by the super-call
        boolean moved = super.tryToMoveScrollNode(delta);
        if (mIsLongpressed) {
            // Converted to pixels with mPixelDensity, as in onScroll.
            float dx = mAutoScrollDx * mPixelDensity;
            float dy = mAutoScrollDy * mPixelDensity;
            // Subtracting mActualMoveDistance keeps the dragged item under the finger while the
            // content scrolls.
            if (moved) {
                // The container moved, so compensate
                // for the distance it actually moved.
                mDashboardLayout.followFinger(mLongPressTe, dx, -mActualMoveDistance + dy);
            } else {
                mDashboardLayout.followFinger(mLongPressTe, dx, dy);
            }
        }
        return moved;
    }

    @Override
    public void onFling(UiTouchEvent te, float vx, float vy) {
        // Flings are ignored while editing.
        if (!mIsLongpressed) {
            super.onFling(te, vx, vy);
        }
    }

    @Override
    public void onUp(UiTouchEvent te) {
        super.onUp(te);
        if (mIsLongpressed) {
            // The 400 ms delay lets the layout keep animating after release before the driver
            // stops.
            stopLongPress(400);
        }
    }

    /**
     * Overridden to be able to stop the {@link #mDashboardLayout} and {@link #mDashAnimationDriver}.
     */
    @Override
    protected int pause(int animation) {
        // Pausing always ends edit mode and stops the driver at once.
        stopLongPress(ANIMATION_DRIVER_STOP_NOW);
        return super.pause(animation);
    }

    @Override
    public void surfaceChanged() {
        // A surface change ends edit mode at once, before the base class handles it.
        stopLongPress(ANIMATION_DRIVER_STOP_NOW);
        super.surfaceChanged();
    }

    /** Starts the scroll node and marks a pending item, if any. */
    @Override
    void startScrollNode(int position) {
        super.startScrollNode(position);
        // A mark requested before items were loaded is applied once the scroll node starts, then
        // cleared.
        if (mPosition > -1) {
            markItem(mPosition);
            mPosition = -1;
        }
    }

    /**
     * The layout, driver and auto scroller are finished even when no long press is active.
     */
    private void stopLongPress(long animationDriverDelay) {
        if (mIsLongpressed) {
            mIsLongpressed = false;
            mLongPressedDashItem.stopLongPressAnimation();
            mLongPressedDashItem = null;
        }
        mDashboardLayout.finish();
        mDashAnimationDriver.finish(animationDriverDelay);
        mAutoScroller.stop();
    }

    @Override
    public void onEvent(int event, AnimationPathBase anim) {
        // Any event from the driver removes its path.
        removeAnimationPath(mDashAnimationDriver);
    }

    /**
     * Marks an item on a certain position, if the DashboardItem isn't loaded yet we should wait unitl it is and
     * then mark it.
     * @param position the items position.
     */
    public void markItem(int position) {
        // Every item is cast to DashboardUiItem, so the list must hold only those.
        for (int i = 0; i < mItemList.size(); i++) {
            ((DashboardUiItem)mItemList.get(i)).setIsSelected(false);
        }
        UiItem item = null;
        final int size = mItemList.size();
        for (int i = 0; i < size; i++) {
            if (mItemList.get(i).getIndex() == position) {
                item = mItemList.get(i);
                break;
            }
        }
        // If no loaded item has this index, the position is kept and marked in startScrollNode.
        if (item != null && item instanceof DashboardUiItem) {
            item.setIsSelected(true);
        } else {
            mPosition = position;
        }
    }
}
