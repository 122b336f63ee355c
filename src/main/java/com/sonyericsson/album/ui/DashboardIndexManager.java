package com.sonyericsson.album.ui;

import android.animation.TimeInterpolator;
import android.os.AsyncTask;
import android.view.animation.OvershootInterpolator;

import com.sonyericsson.album.adapter.DashboardAdapter;
import com.sonyericsson.album.scenic.component.scroll.layout.Property;
import com.sonyericsson.album.ui.layout.DashboardLayout;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.sonyericsson.scenic.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p/> This class handles the maintenance of the index position of
 * Dashboard items, i.e. items in a Grid class.
 * The indexes are held separately during a rearrangement.
 *
 * Item created: use populate to insert index. Note that the index is not
 * necessarily the actual position in the layout, it is rather the item number of the item.
 * Item moved from last pos: remove item from current pos and add it to the last position
 * Item moved from pos x to pos y: move item on pos x to pos y and move all items between pos x and pos y by -1/+1
 * depending on direction of move.
 *
 */
public class DashboardIndexManager {

    /**
     * Duration of each reflow animation in Item.moveAnimate. Once it has passed, the item snaps to
     * its destination, e.g. 150 ms elapsed gives progress 0.5.
     */
    private static final long MOVE_ANIMATION_TIME = 300;

    /** Time (in ms) for the animation time for small modifications of alignment, etc */
    public static final long GUARDED_ANIMATION_TIME = 400;

    /**
     * List order is the current grid order, so a list index is a layout slot. Each Item's mItemNr
     * is the item number it was populated with, which stays fixed while the item moves between
     * slots.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private DashboardLayout mLayout;
    private boolean mIsActive = false;
    private int mCurrentValidMovingPos;
    private int mFingerAtPos;
    private Item mMovingItem;
    private Camera mCamera;
    private UiTouchEvent mLastTouch;
    private Ray mRay;
    private UiHelper mExtraHelper;

    /**
     * Reused probe for contains/indexOf. Item.equals compares only the outer instance and mItemNr,
     * so setting mItemNr is enough to look an item up without allocating.
     */
    private Item mTmpSearchItem = new Item(0);
    /**
     * Shared buffer returned by getTopTarget and getBottomTarget; each call overwrites what the
     * previous one returned.
     */
    private float[] mGLTmpTarget = Property.getDefault();

    /**
     * Contructor for DashboardIndexManager
     *
     * @param layout The DashboardLayout to manage indexes for
     */
    public DashboardIndexManager(final DashboardLayout layout) {
        mLayout = layout;
        mRay = new Ray();
        mIsActive = false;
    }

    /**
     * Populates the indexManager with items.
     * This is the only way to add items to the indexManager.
     *
     * WARN: Don't use populate with random index sequence.
     *
     * example:
     * item 0: populate(0)
     * item 1: populate(1)
     * item 2: populate(2)
     *
     * @param itemNr index of item to add
     */
    public void populate(final int itemNr) {
        mTmpSearchItem.mItemNr = itemNr;

        // Padding items are created with mItemNr 0, so they compare equal to item 0. Numbers must
        // therefore be populated in ascending order starting at 0, or a later populate(0) is
        // skipped as already present.
        if (!mItems.contains(mTmpSearchItem)) {
            int lastItemListIndex = mItems.size() - 1;
            if (itemNr > lastItemListIndex) {
                // Example: empty list (last index -1) and populate(2) give diff 3, so three items
                // are added and slot 2 is then filled.
                int diff = itemNr - lastItemListIndex;
                for (int i = 0; i < diff; i++) {
                    mItems.add(new Item());
                }
            }
            Item item = mItems.get(itemNr);
            item.mItemNr = itemNr;
            mLayout.calcDefaultTargetProperties(itemNr, item.getCurrentTargetProperties());
            // Current target was just set to the slot, so the distance is 0 and nothing animates;
            // this only records mDestinationPos.
            item.setDestinationPos(itemNr, false);

        }
    }

    /**
     * Start a rearrangement
     *
     * @param itemNr index of item that is clicked and is starting the rearrangement
     * @param camera the camera for hit testing
     * @param extraHelper UiHelper to get the hits
     */
    public void start(final int itemNr, final Camera camera, final UiHelper extraHelper) {
        mIsActive = true;
        mExtraHelper = extraHelper;
        mCamera = camera;
        // itemNr must already be populated; otherwise getItem returns null and setSelected fails.
        mMovingItem = getItem(itemNr);
        // This is a list position (slot), not an item number.
        mCurrentValidMovingPos = getItemIndexPos(itemNr);
        mMovingItem.setSelected(true);
    }

    /**
     * Moves the item in the moving finger
     *
     * @param te the touch event
     * @param dx delta x move
     * @param dy delta y move
     */
    public void followFinger(final UiTouchEvent te, final float dx, final float dy) {
        // Only stored here; hit testing against this touch happens in process().
        mLastTouch = te;
        if (mMovingItem != null) {
            mMovingItem.followFinger(dx, dy);
        }
    }

    /**
     * Updates position of moving item, i.e. rearrange
     */
    public void process() {
        boolean hit = false;
        // mCamera and mExtraHelper are set only by start(), so nothing is hit-tested before a drag
        // has begun.
        if (mCamera != null && mLastTouch != null) {
            mCamera.calculateHitRayScreen(mLastTouch.getScreenX(), mLastTouch.getScreenY(), mRay);
            ArrayList<UiBase> hits = mExtraHelper.getHit().findUiHits(mRay);

            int size = hits.size();
            for (int i = 0; i < size; i++) {
                DashboardUiItem dashboardUiItem;
                UiBase hitItem = hits.get(i);
                if (hitItem instanceof DashboardUiItem) {
                    dashboardUiItem = (DashboardUiItem)hitItem;
                } else {
                    continue;
                }
                Item item = getItem(dashboardUiItem.getIndex());
                // An item that is still sliding is ignored, so a neighbour passing under the
                // finger mid-reflow does not trigger another swap.
                if (!item.isSelected() && !item.isMoveAnimating()) {
                    // Skip the selected item and items that are still moving
                    hit = true;
                    mFingerAtPos = getItemIndexPos(item.getItemNr());
                    break;
                }
            }
        }
        if (hit) {
            rearrange();
        } else {
            // If nothing was hit, dragging past the last item still moves the dragged item to the
            // end.
            if (isMoveToLastPositionNeeded()) {
                mFingerAtPos = mItems.size() - 1;
                rearrange();
            }
        }

    }

    private boolean isMoveToLastPositionNeeded() {
        boolean move = false;
        if (mMovingItem != null && mItems.indexOf(mMovingItem) != mItems.size() - 1) {
            float[] moveTarget = mMovingItem.getCurrentTargetProperties();
            float[] lastDstTarget = mItems.get(mItems.size() - 1).getDestinationTargetProperties();

            // Index 0 is x and 1 is y. The moving item's live position is compared with the last
            // item's destination, so a still-animating last item does not skew the test.
            if (moveTarget[1] < lastDstTarget[1] && moveTarget[0] > lastDstTarget[0]) {
                // Below and to the right of the last item => Move to last position
                move = true;
            }
        }
        return move;
    }

    /**
     * Perform a rearrangement of the Dashboard items
     *
     * This function simulates the wanted rearrange and lets all items re-flow to their new locations
     */
    private void rearrange() {
        if (isMoveNeeded()) {
            // Remove then insert shifts every item in between by one slot. Example: [A B C D]
            // moving slot 0 to 2 gives [B C D], then [B C A D].
            Item movingItem = mItems.remove(mCurrentValidMovingPos);
            mItems.add(mFingerAtPos, movingItem);
            mCurrentValidMovingPos = mFingerAtPos;
            // Every item except the selected one gets its new slot; the selected one keeps
            // following the finger.
            updateDestinationPositions();
        }
    }

    /**
     * Finish the rearrangement - items will reflow to their final locations
     */
    public void finish() {
        mIsActive = false;
        mLastTouch = null;
        if (mMovingItem != null) {
            mMovingItem.setSelected(false);
            // Animate items to new position //
            mMovingItem.setDestinationPos(mCurrentValidMovingPos, true);
            mMovingItem = null;
        }

        // Persists the new order only when finish() ends a drag; clear() drops it.
        updateDashboardOrder();
    }

    /**
     * Fast update of current and destination properties when surface has changed size
     */
    public void updateLayoutOnSurfaceChange() {
        for (int index = 0; index < mItems.size(); index++) {
            Item item = mItems.get(index);
            item.setSelected(false);
            // Current and destination are both snapped to the slot, so no animation runs after a
            // resize.
            mLayout.calcDefaultTargetProperties(index, item.getCurrentTargetProperties());
            mLayout.calcDefaultTargetProperties(index, item.getDestinationTargetProperties());
        }
    }

    /**
     * Verify if a rearrangement is possible or needed at current "finger" (pos at index) position
     *
     * @return true of a rearrangement is needed
     */
    private boolean isMoveNeeded() {
        // Requires a slot inside the list and at least two items. The same slot as
        // mCurrentValidMovingPos is allowed and leaves the list unchanged.
        return mFingerAtPos <= mItems.size() -1 && mItems.size() >= 2;
    }

    /**
     * Get updated targetProperties for item at given index
     * Note that this function updates current target of Item
     * DO NOT add properties to return value!
     *
     * @param itemNr index of item
     * @return float array with updated target properties
     */
    public float[] getUpdatedTargetProperties(final int itemNr) {
        Item item = getItem(itemNr);
        // Advances the time-based animation, so calling this more than once per frame does not
        // speed it up. The returned array is the live current target.
        item.update();
        return item.getCurrentTargetProperties();
    }

    /**
     * Convenience method to get a valid index within the valid item indexes range.
     * If a rearrangement is in progress, the "virtual" position of the index will be returned.
     *
     * @param itemNr valid/indexed item number
     * @return current position of item in grid
     */
    private int getItemIndexPos(final int itemNr) {
        mTmpSearchItem.mItemNr = itemNr;
        int index = mItems.indexOf(mTmpSearchItem);
        return index;
    }

    /**
     * Convenience method to get Item by top node/real number/index
     *
     * @param itemNr Item index number
     * @return the Item
     */
    private Item getItem(final int itemNr) {
        Item item = null;
        int index = getItemIndexPos(itemNr);
        if (index != -1) {
            item = mItems.get(index);
        }
        return item;
    }

    /**
     * Check if itemNr is selected/focused
     *
     * @param itemNr the index to check
     * @return true if item is selected
     */
    public boolean isItemFocused(final int itemNr) {
        // itemNr must be populated, or getItem returns null.
        return getItem(itemNr).isSelected();
    }

    /**
     * Update all destination positions for the Dashboard items, excluding the selected moving item
     */
    private void updateDestinationPositions() {
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            // Skip the moved item
            if (!item.isSelected()) {
                mItems.get(i).setDestinationPos(i, false);
            }
        }
    }

    /**
     * Check if in rearranging state
     *
     * @return true if rearranging is in progress
     */
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mItems.size(); i++) {

            s.append(mItems.get(i).getItemNr());
            // Breaks the line after the last column of each row.
            if ((i % mLayout.getNrOfColumns()) == (mLayout.getNrOfColumns() - 1)) {
                s.append('\n');
            } else {
                s.append(' ');
            }
        }
        s.append('\n');
        return s.toString();
    }

    /**
     * Aborts any drag without animating or saving the order.
     */
    public void clear() {
        if (mIsActive) {
            mIsActive = false;
            mLastTouch = null;
            if (mMovingItem != null) {
                mMovingItem.setSelected(false);
                mMovingItem = null;
            }
        }
        mItems.clear();
    }

    private void updateDashboardOrder() {
        int size = mItems.size();
        final List<Integer> order = new ArrayList<Integer>();
        boolean updateNeeded = false;
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            int itemNr = item.getItemNr();
            order.add(itemNr);
            // Example: list [1 0 2] gives order [1, 0, 2], and because slot 0 holds item 1 an
            // update is needed.
            if (itemNr != i) {
                updateNeeded = true;
            }
        }
        if (updateNeeded) {
            // The adapter is updated on a background thread with a freshly built list that later
            // changes to mItems do not touch.
            new AsyncTask<List<Integer>, Void, Void>() {
                @Override
                protected Void doInBackground(final List<Integer>... params) {
                    DashboardAdapter adapter = (DashboardAdapter)mLayout.getAdapter();
                    adapter.updateOrder(params[0]);
                    return null;
                }
            }.execute(order);
        }
    }

    /**
     * Get first element properties, based on top most-left dashboard item
     * @return first element pos and size
     */
    public float[] getTopTarget() {
        // Always slot 0, even with no items.
        mLayout.calcDefaultTargetProperties(0, mGLTmpTarget);
        return mGLTmpTarget;
    }

    /**
     * Get last element properties, based on the last dashboard item
     * @return last element pos and size
     */
    public float[] getBottomTarget() {
        if (mItems.size() > 0) {
            mLayout.calcDefaultTargetProperties(mItems.size() - 1, mGLTmpTarget);
        } else {
            // An empty list falls back to slot 0 so the caller still gets valid bounds.
            mLayout.calcDefaultTargetProperties(0, mGLTmpTarget);
        }
        return mGLTmpTarget;
    }

    /**
     * Internal class for Item in Dashboard
     */
    private class Item {
        /** offset used to make sure longpressed(ed) item is above others in scene */
        private static final float LIFTUP_ITEM_ABOVE_OTHERS = 0.005f;
        /**
         * Tension for the OvershootInterpolator: items slide past their slot and settle back.
         */
        private static final float MOVE_OVERSHOOT_TENSION = 2.0f;

        private boolean mIsSelected = false;
        private float[] mGLCurrTarget = Property.getDefault();
        private float[] mGLDestTarget = Property.getDefault();
        /**
         * -1 is never a slot, so the first setDestinationPos always computes a path.
         */
        private int mDestinationPos = -1;

        private Vector3 mMoveDirection = new Vector3();
        private Vector3 mSizeDifference = new Vector3();
        private float mDistance;
        private Vector3 mTmpMoveDirection = new Vector3();
        TimeInterpolator mMovePolator =
            new OvershootInterpolator(MOVE_OVERSHOOT_TENSION);
        /**
         * The interpolation is applied as per-frame deltas; their sum equals the final
         * interpolated value, so the total move is exactly mDistance.
         */
        private float mPrevMoveValue;

        private long mMoveStartTime;
        private int mItemNr;
        private boolean mIsMoveAnimating = false;

        /**
         * Constructor for item including itemNr. ItemNr is required if not set with populate() before hashCode/equals
         *
         * @param itemNr item index number
         */
        public Item(final int itemNr) {
            mItemNr = itemNr;
        }

        public Item() {

        }

        /**
         * Get index number of this item
         *
         * @return the index number of this item
         */
        public int getItemNr() {
            return mItemNr;
        }

        /**
         * Set selected state of item
         *
         * @param selected true if item is selected
         */
        public void setSelected(final boolean selected) {
            mIsSelected = selected;
            if (mIsSelected) {
                // Lift up the item a bit!
                mGLCurrTarget[4] += LIFTUP_ITEM_ABOVE_OTHERS;
            }
        }

        /**
         * Check if item is selected
         *
         * @return true if item is selected
         */
        public boolean isSelected() {
            return mIsSelected;
        }

        /**
         * CHeck if item is animating during move
         *
         * @return true if item is animating
         */
        public boolean isMoveAnimating() {
            return mIsMoveAnimating;
        }

        /**
         * Get property array for item
         *
         * @return current property arrary
         */
        public float[] getCurrentTargetProperties() {
            return mGLCurrTarget;
        }

        /**
         * Get destination property array for item
         *
         * @return destination property array for item
         */
        public float[] getDestinationTargetProperties() {
            return mGLDestTarget;
        }

        /**
         * Set destination positon for item
         *
         * @param destinationPos new destination position
         * @param forceAnimation explicitly force movement
         */
        public void setDestinationPos(final int destinationPos, final boolean forceAnimation) {
           // Same slot does nothing unless forced, so repeated reflows do not restart running
           // animations.
           if (mDestinationPos != destinationPos || forceAnimation) {
               mDestinationPos = destinationPos;
               mLayout.calcDefaultTargetProperties(mDestinationPos, mGLDestTarget);
               mMoveDirection.x = mGLDestTarget[0] - mGLCurrTarget[0];
               mMoveDirection.y = mGLDestTarget[1] - mGLCurrTarget[1];
               mMoveDirection.z = mGLDestTarget[4] - mGLCurrTarget[4];
               mSizeDifference.x = mGLDestTarget[2] - mGLCurrTarget[2];
               mSizeDifference.y = mGLDestTarget[3] - mGLCurrTarget[3];
               // Length is taken before normalize(); moveAnimate multiplies the unit direction
               // back by it.
               mDistance = mMoveDirection.length();
               mMoveDirection.normalize();
               // At 0.001 or less no new animation is started, and the size difference is then not
               // applied either.
               if (mDistance > 0.001f) {
                   mIsMoveAnimating = true;
                   mPrevMoveValue = 0.0f;
                   mMoveStartTime = System.currentTimeMillis();
               }
           }
        }

        /**
         * Update animation
         */
        public void update() {
            if (mIsMoveAnimating) {
                moveAnimate();
            }
        }

        private void moveAnimate() {
            if (mIsMoveAnimating) {
                mTmpMoveDirection.set(mMoveDirection);
                long currTime = System.currentTimeMillis();
                long elapsedTime = currTime - mMoveStartTime;
                float progress = elapsedTime / (float) MOVE_ANIMATION_TIME;

                // On completion every property is copied from the destination, including ones not
                // animated here, which removes rounding drift.
                if (progress > 1) {
                    mIsMoveAnimating = false;
                    for (int i = 0; i < mGLDestTarget.length; i++) {
                        mGLCurrTarget[i] = mGLDestTarget[i];
                    }
                } else {
                    float interpolatedValue = mMovePolator.getInterpolation(progress);
                    // Negative while the overshoot swings back.
                    float deltaValue = interpolatedValue - mPrevMoveValue;
                    mPrevMoveValue = interpolatedValue;
                    // Example: mDistance 2 and interpolation going from 0.4 to 0.7 moves 0.6 along
                    // the unit direction this frame.
                    mTmpMoveDirection.mul(mDistance * deltaValue);
                    mGLCurrTarget[0] += mTmpMoveDirection.x;
                    mGLCurrTarget[1] += mTmpMoveDirection.y;
                    mGLCurrTarget[4] += mTmpMoveDirection.z;
                    mGLCurrTarget[2] += mSizeDifference.x * deltaValue;
                    mGLCurrTarget[3] += mSizeDifference.y * deltaValue;
                }
            }
        }

        /**
         * Update current properties for this item to follow finger
         *
         * @param dx delta x
         * @param dy delta y
         */
        public void followFinger(final float dx, final float dy) {
            // Only x and y change, so the lift-up z is kept while dragging.
            mGLCurrTarget[0] -= dx;
            mGLCurrTarget[1] += dy;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Must agree with equals: only the outer instance and mItemNr count, which is what
            // lets mTmpSearchItem find an item.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + mItemNr;
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Item other = (Item)obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (mItemNr != other.mItemNr) {
                return false;
            }
            return true;
        }

        private DashboardIndexManager getOuterType() {
            return DashboardIndexManager.this;
        }

    }
}
