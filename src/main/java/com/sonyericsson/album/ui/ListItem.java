package com.sonyericsson.album.ui;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.AnimationPath;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.component.scroll.layout.Property;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.physics.Spring;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * UiItem that displays a stack of preview images from an album.
 */
public class ListItem extends UiItem {

    private static final int RESET_FLAGS = 21;
    /** Number of levels that the images are spread in a stack.*/
    private int mMaxNbrOfVisibleImages;
    /**
     * Always equals mImages.size(); updateVisibleDisplayItems adds and removes in pairs.
     */
    private int mNbrOfVisibleImages;
    /** Width of this UiItem in GL units. */
    private float mWidth;
    /** Height of this UiItem in GL units. */
    private float mHeight;
    /** List of albumItems holding preview items. May not be filled. */
    private List<AlbumItem> mAlbumPreviewItems;
    /**
     * True if the user is performing a scrolling gesture. Spreading of the images can only be initiated when the
     * scroll gesture has been performed on top of an image.
     */
    private boolean mIsScrolling;
    private List<SpreadOutAnimationPath> mGridItemSpreadAnimationPaths;
    private String mMediaName;
    private int mMediaItemCount;
    /** Number of preview images available for this ListItem. */
    private int mNbrOfAvailableItems;
    private final ItemPools mItemPools;
    private static final float LIST_ITEM_IMAGE_Z_MULTIPLIER = 0.02f;
    private static final float LIST_ITEM_IMAGE_ALPHA_CONTROL = 1.5f;
    /**
     * Index 0 is the top of the stack at z 0; higher indexes lie further back.
     */
    private List<GridItem> mImages = new ArrayList<GridItem>();
    private TextItem mGroupInfo;
    private DefaultStuff mDefaultStuff;
    private UiItemRequester mUiItemRequester;
    private Random mRandom;
    private AABB mAabb;
    private SceneNode mBoundingListNode;

    /**
     * Creates a new empty ListItem.
     *
     * @param itemPools
     *            Cache of reserved UiItems.
     * @param defaultStuff
     *            instance of default stuff
     */
    public ListItem(final ItemPools itemPools, final DefaultStuff defaultStuff) {
        super("ListItem", true);
        mItemPools = itemPools;
        mDefaultStuff = defaultStuff;
        mItemType = 4;
        // Touch events on this item and on its images are handled here.
        mTouchReceiver = this;
        mRandom = new Random();
        mAabb = new AABB();
        mBoundingListNode = new SceneNode("Bounding List Node");
        mBoundingListNode.setBoundingVolume(mAabb);
        mRoot.addChild(mBoundingListNode);
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    }

    /**
     * Sets UiProvider to provide UiItems.
     *
     * @param uiItemRequester
     *            to be used to request resources for images.
     */
    public void setUiItemRequester(final UiItemRequester uiItemRequester) {
        mUiItemRequester = uiItemRequester;
    }

    /**
     * Gets an image that this ListItem holds.
     *
     *@param imageNumber
     *            0 for first image.
     * @return GridItem at requested stack depth.
     */
    public UiItem getImageItem(final int imageNumber) {
        // imageNumber must be below getNbrOfVisibleImages().
        return mImages.get(imageNumber);
    }

    /**
     * Gets a TextItem with information about this list.
     *
     *@return TextItem with information about number of items in list. Null if no information exists.
     */
    public TextItem getGroupInfoItem() {
        return mGroupInfo;
    }

    @Override
    public void invalidate() {
        int nbrOfVisibleImages = mImages.size();
        for (int i = 0; i < nbrOfVisibleImages; i++) {
            mImages.get(i).invalidate();
        }

        if (mGroupInfo != null) {
            mGroupInfo.invalidate();
        }

        super.invalidate();
    }

    /**
     * Goes through images a updates the ones that has no content yet.
     *
     * @param albumItems
     *            list of item to be used as reference to find out what the used default image
     *            looks like.
     */
    public void displayDefaultImages(final List<AlbumItem> albumItems) {
        for (int i = 0; i < mNbrOfVisibleImages; i++) {
            GridItem gridItem = mImages.get(i);
            // The list needs at least mNbrOfVisibleImages entries; null entries fall back to
            // UNKNOWN.
            AlbumItem albumItem = albumItems.get(i);
            if (gridItem.getCurrentQuality() < 1) {
                gridItem.setupItem(albumItem != null ? albumItem.getMediaType() : MediaType.UNKNOWN, 0);
            }
        }
        if (mGroupInfo != null) {
            if (mGroupInfo.getCurrentQuality() < 1) {
                mGroupInfo.setupItem(MediaType.IMAGE, 0);
            }
        }
    }

    /**
     * Sets the number of images in the group.
     *
     * @param nbrOfAvailbleImages
     *            Number of images represented by a stack.
     */
    public void setNbrOfAvailableImages(final int nbrOfAvailbleImages) {
        if (mNbrOfAvailableItems != nbrOfAvailbleImages) {
            mNbrOfAvailableItems = nbrOfAvailbleImages;
            updateVisibleDisplayItems();
        }
    }

    /**
     * Sets the maximum number of visible images on the viewport.
     *
     * @param maxNbrOfImages
     *            Number of images represented by a stack.
     */
    private void setMaxNbrOfVisibleImages(final int maxNbrOfImages) {
        if (mMaxNbrOfVisibleImages != maxNbrOfImages) {
            // Shrinking only removes images, so content is requested only for the new empty ones
            // added on an increase.
            boolean onIncrease = mMaxNbrOfVisibleImages < maxNbrOfImages;

            mMaxNbrOfVisibleImages = maxNbrOfImages;
            updateVisibleDisplayItems();

            if (onIncrease) {
                updateItemContent();
            }
        }
    }

    /**
     * Method to be called when the number of availableImages or maxImages has been updated.
     * Updates number and requests of display items.
     */
    private void updateVisibleDisplayItems() {
        // Shown images are capped by both counts, e.g. 7 available and a max of 4 gives 4 images.
        int nbrOfImages = Math.min(mNbrOfAvailableItems, mMaxNbrOfVisibleImages);
        if (mNbrOfVisibleImages != nbrOfImages) {
            // Remove the textview.
            if (mGroupInfo != null) {
                removeChild(mGroupInfo);
                mAnimationNode.removeChild(mGroupInfo.getRoot());
            }
            // Images are dropped from the deepest end of the stack and go back to pool 1, with
            // touch routing cleared first.
            while (mNbrOfVisibleImages > nbrOfImages) {
                mNbrOfVisibleImages--;
                // Release unused items.
                GridItem gridItem = mImages.get(mNbrOfVisibleImages);
                mImages.remove(mNbrOfVisibleImages);
                removeChild(gridItem);
                mAnimationNode.removeChild(gridItem.getRoot());
                gridItem.setTouchReceiver(null);
                gridItem.release();
                mItemPools.releaseItem(1, gridItem);
            }
            while (mNbrOfVisibleImages < nbrOfImages) {
                // Reclaim new items.
                int mIndex = getIndex();
                GridItem gridItem = (GridItem) mItemPools.getItem(1);
                mImages.add(gridItem);
                addChild(gridItem);
                gridItem.setTouchReceiver(this);
                mAnimationNode.addChild(gridItem.getRoot());
                // Quality -1 marks the item as empty, so displayDefaultImages and
                // updateItemContent (quality < 1) will fill it.
                gridItem.setCurrentQuality(-1);
                gridItem.setIndex(mIndex);
                gridItem.setIsHighlightable(false);
                mNbrOfVisibleImages++;
            }

            // Reclaim new text view.
            if (mNbrOfVisibleImages > 0) {

                if (mGroupInfo == null) {
                    mGroupInfo = (TextItem) mItemPools.getItem(3);
                }
                // Reset to -1 so updateGroupInfoContent(false) requests the text again.
                mGroupInfo.setCurrentQuality(-1);
                addChild(mGroupInfo);
                mAnimationNode.addChild(mGroupInfo.getRoot());
            } else if (mGroupInfo != null) {
                mGroupInfo.release();
                mItemPools.releaseItem(3, mGroupInfo);
                mGroupInfo = null;
            }
        }
    }

    /**
     * (re)requests images of the imagestack.
     * On startup, default images are set and resources requests.
     */
    private void updateItemContent() {
        if (mAlbumPreviewItems != null) {
            // preparations.
            displayDefaultImages(mAlbumPreviewItems);
            if (mUiItemRequester != null) {
                for (int i = 0; i < mNbrOfVisibleImages; i++) {
                    GridItem gridItem = mImages.get(i);
                    if (gridItem.getCurrentQuality() < 1) {
                        // request next resource.
                        gridItem.setRequestedQuality(i ==  0 ? 3 : 1);
                        gridItem.increaseContentDataVersion();

                        AlbumItem albumItem = mAlbumPreviewItems.get(i);
                        if (albumItem != null) {
                            mUiItemRequester.requestImage(albumItem.getFileUri(), albumItem.getMimeType(),
                                    albumItem.getIdentity(), albumItem.getMediaType(), albumItem.isDrm(),
                                    gridItem, false, albumItem.getRotation());
                        } else {
                            // A null preview entry still gets a placeholder; the last argument is
                            // true only for the top image.
                            mUiItemRequester.prepareImageItem(gridItem, MediaType.UNKNOWN, false, i == 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the additional info for this grid item.
     *
     * @param ignoreFlagRequest force request of new info even if the info already has content.
     */
    private void updateGroupInfoContent(final boolean ignoreFlagRequest) {
        if (mUiItemRequester != null
                && mGroupInfo != null
                && (ignoreFlagRequest || mGroupInfo.getCurrentQuality() < 1)) {

            mGroupInfo.setCurrentQuality(-1);
            mGroupInfo.setRequestedQuality(mRequestedQuality);
            mGroupInfo.increaseContentDataVersion();

            mUiItemRequester.requestGroupInfo(mMediaName, mMediaItemCount, mGroupInfo);
        }
    }

    public int getNbrOfVisibleImages() {
        return  mNbrOfVisibleImages;
    }

    @Override
    public void updateDimension(final float[] target, final int layoutLevel) {
        mLayoutLevel = layoutLevel;

        // target holds x, y, width, height and z at indexes 0 to 4.
        mRootTransform.setIdentity().translate(target[0], target[1], target[4]);
        // Exact float compare: bounds, image count, layout and text are redone only when the size
        // really changes.
        if (mWidth != target[2] || mHeight != target[3]) {
            mWidth = target[2];
            mHeight = target[3];

            float halfWidth = mWidth * 0.5f;
            float halfHeight = mHeight * 0.5f;
            // Box centred on the origin and flat in z, e.g. width 2, height 1 gives (-1, -0.5, 0)
            // to (1, 0.5, 0).
            mAabb.set(-halfWidth, -halfHeight, 0.0f, halfWidth, halfHeight, 0.0f);
            mBoundingListNode.setBoundingVolume(mAabb);

            setMaxNbrOfVisibleImages(mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages);
            layoutChildren();
            updateGroupInfoContent(true);
        }
    }

    private void layoutChildren() {
        float[] transform = Property.getDefault();
        // mMediaName must be set before layout, since its hash seeds the generator.
        mRandom.setSeed(mMediaName.hashCode());

        for (int i = 0; i < mNbrOfVisibleImages; i++) {
            UiItem item = mImages.get(i);
            setChildLayout(i, transform);
            ((GridItem) item).updateDimension(transform[0], transform[1], transform[4], transform[2],
                                        transform[3], transform[5]);
            // Alpha falls off with depth and is cubed. With a max of 4 this is 6: image 0 gets 1,
            // image 1 about 0.58, image 3 gets 0.125. The 1.5 factor keeps the deepest image above
            // zero.
            float maxAllowedImages = mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages * LIST_ITEM_IMAGE_ALPHA_CONTROL;

            float childAlpha = (maxAllowedImages - i) / maxAllowedImages;
            item.setTransparent(childAlpha * childAlpha * childAlpha);
        }

        if (mGroupInfo != null) {
            // Index equals the max image count, so setChildLayout uses the label branch once the
            // max comes from layout settings.
            setChildLayout(mMaxNbrOfVisibleImages, transform);
            mGroupInfo.updateDimension(transform, 1);
        }
    }

    @Override
    public void setTransparent(final float transparent) {
        int nbrOfImages = mImages.size();
        for (int i = 0; i < nbrOfImages; i++) {
            float maxAllowedImages = mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages * LIST_ITEM_IMAGE_ALPHA_CONTROL;

            float childAlpha = (maxAllowedImages - i) / maxAllowedImages;
            // The item transparency is applied before cubing, so 0.5 on the top image gives 0.125.
            // The text item below gets the plain value.
            float alpha = childAlpha * transparent;
            mImages.get(i).setTransparent(alpha * alpha * alpha);
        }

        if (mGroupInfo != null) {
            mGroupInfo.setTransparent(transparent);
        }
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }

    @Override
    public int getCurrentQuality() {
        int qualitySum = 10;
        int nbrOfChildren = getChildren().size();

        // An item without children reports the highest quality.
        if (nbrOfChildren == 0) {
            return 10;
        }

        for (int i = 0; i < nbrOfChildren; i++) {
            UiItem child = (UiItem) getChild(i);
            int quality = child.getCurrentQuality();
            if (quality <= 0) {
                return quality;
            }
        }
        return qualitySum;
    }

    @Override
    public void reset() {
        super.reset();
        // A count of 0 returns all images and the text item to their pools.
        setNbrOfAvailableImages(0);
        mAlbumPreviewItems = null;
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public void setIndex(final int index) {

        // Images and the text item all carry this item's index.
        int nbrOfChildren = getChildren().size();
        for (int i = 0; i < nbrOfChildren; i++) {
            ((UiItem) getChild(i)).setIndex(index);
        }
        super.setIndex(index);
    }

    @Override
    protected void focusedChanged() {
        // Focus goes to the images only, not the text item.
        boolean isFocused = isFocused();
        int nbrOfImages = mImages.size();
        for (int i = 0; i < nbrOfImages; i++) {
            GridItem gridItem = mImages.get(i);
            gridItem.setIsFocused(isFocused);
        }
    }

    @Override
    public boolean isScreenSizeDependent() {
        return false;
    }

    @Override
    public float getAspectRatio() {
        return 1.0f;
    }

    @Override
    public void setupItem(final MediaType mediaType, final int qualityOfImage) {
        // The child items are set up individually.
    }
    @Override
    protected void pressedChanged() {
        // Any press change ends scroll tracking; a new scroll must hit an image again before
        // spreading.
        mIsScrolling = false;
        updateItemSpreadEffect(0, 0, true, false);
    }

    @Override
    protected void longPressedChanged() {
        updateItemSpreadEffect(0, 0, false, true);
    }

    /**
     * Call for giving this object the information it needs for displaying information about the list.
     * @param mediaName of this group.
     * @param nbrOfItems in this group.
     * @param items albumItems for this group.
     */
    public void setMediaInfo(final String mediaName, final int nbrOfItems,
            final List<AlbumItem> items) {
        mMediaName = mediaName;
        mMediaItemCount = nbrOfItems;
        mAlbumPreviewItems = items;
        if (mAlbumPreviewItems != null) {
            setNbrOfAvailableImages(mAlbumPreviewItems.size());
        } else {
            setNbrOfAvailableImages(0);
        }
        layoutChildren();
        updateItemContent();
        updateGroupInfoContent(false);
    }

    /**
     * Sets the position, size, Z and ratio values of the child at specified index, based on the child index.
     *
     * If the child is not an image (child index is higher or equal to the maximum image count)
     * the values will be set to the label layout values.
     *
     * If the child index is less than 0 the method will have no effect.
     *
     * @param index of the child to set layout on.
     * @param dest array to receive the layout values of the specified child.
     */
    public void setChildLayout(final int index, final float[] dest) {
        // A negative index leaves dest untouched.
        if (index >= 0) {
            LayoutSettings settings = mDefaultStuff.mLayoutSettings;
            LayoutSettings.ViewportValues values = settings.mViewports[1];

            float offset = 0;
            if (index != 0) {
                // e.g. delta 0.1 and index 2 shift x by 0.2; z becomes -0.04, behind the top
                // image.
                offset = values.mListItemImageDelta * index;
            }
            if (index < settings.mListItemMaxNbrOfImages) {
                dest[0] = values.mGLListItemImageOffsetX + offset;
                dest[1] = values.mGLListItemImageOffsetY;
                dest[2] = values.mGLListItemImageWidth;
                dest[3] = values.mGLListItemImageHeight;
                dest[4] = -(float) index * LIST_ITEM_IMAGE_Z_MULTIPLIER;
                dest[5] = 0.0f;
            } else {
                dest[0] = values.mGLListItemLabelOffsetX;
                dest[1] = values.mGLListItemLabelOffsetY;
                dest[4] = 0.0f;
                dest[2] = values.mGLListItemLabelWidth;
                dest[3] = values.mGLListItemLabelHeight;
                dest[5] = 0.0f;
            }
        }
    }

    @Override
    public void updateController(final long pTime, final float inFrameDuration) {
        super.updateController(pTime, inFrameDuration);

        // Images are animated only while this item has a valid index.
        if (getIndex() >= 0) {
            int nbrOfImages = mImages.size();
            for (int i = 0; i < nbrOfImages; i++) {
                UiItem uiItem = mImages.get(i);
                if (uiItem != null) {
                    uiItem.updateController(pTime, inFrameDuration);
                }
            }
        }
    }

    /**
     * Called when the user is scrolling.
     *
     * @param event
     *            The SCROLL touch event
     * @param accumulatedDxForGesture
     *            the X scroll distance in pixels
     * @param accumulatedDyForGesture
     *            the Y scroll distance in pixels
     */
    @Override
    public void handleScroll(final UiTouchEvent event, final float accumulatedDxForGesture,
            final float accumulatedDyForGesture) {

        // Spreading starts only if the scroll ray hits an image; once set it stays until the next
        // press change.
        if (!mIsScrolling) {
            ArrayList<UiBase> uiHits =
                getHelper().getHit().findUiHits(event.getHitRay());

            int loopSize = uiHits.size();
            for (int i = 0; i < loopSize; ++i) {
                if (uiHits.get(i) instanceof GridItem) {
                    mIsScrolling = true;
                    break;
                }
            }
        }

        if (mIsScrolling) {
            updateItemSpreadEffect(accumulatedDxForGesture, accumulatedDyForGesture, false, false);
        }
    }

    private void updateItemSpreadEffect(final float accumulatedDxForGesture, final float accumulatedDyForGesture,
            boolean pressedChanged, boolean longPressedChanged) {
        SpreadOutAnimationPath spreadPath;
        int i;
        int nbrOfGridItems;
        if (mGridItemSpreadAnimationPaths == null) {
            mGridItemSpreadAnimationPaths = new ArrayList<SpreadOutAnimationPath>();
        }
        nbrOfGridItems = mImages.size();
        // Spreading needs at least two images.
        if (nbrOfGridItems > 1) {
            boolean isPressed = getFlag(64);
            for (i = 0; i < nbrOfGridItems; ++i) {
                // Paths are kept per stack position and reused; the list grows but never shrinks.
                if (i < mGridItemSpreadAnimationPaths.size()) {
                    spreadPath = mGridItemSpreadAnimationPaths.get(i);
                } else {
                    spreadPath = new SpreadOutAnimationPath();
                    mGridItemSpreadAnimationPaths.add(spreadPath);
                }
                // Only idle paths are set up and attached again; running ones keep their spring
                // state.
                if (!spreadPath.isActive()) {
                    GridItem gridItem = mImages.get(i);
                    if (gridItem != null) {
                        spreadPath.setup(gridItem, i, nbrOfGridItems);
                        gridItem.addAnimationPath(spreadPath);
                        spreadPath.startAnimation();
                    }
                }

                // A press change only forwards the new state; otherwise scroll moves the spring
                // only while pressed.
                if (pressedChanged) {
                    spreadPath.setPressed(isPressed);
                } else if (isPressed) {
                    spreadPath.addScroll(accumulatedDxForGesture);
                }
            }
        }
    }

    // Animation paths added to grid items at the start of scrolling over a list item
    // so that when the scroll is interrupted, e.g. user releases scrolling finger,
    // the grid items go back to the normal layout.
    private class SpreadOutAnimationPath extends AnimationPath {
        private static final float SPRING_K = 100f;
        private static final float SPRING_FRICTION = 16f;
        private static final float SCROLL_FACTOR = 0.98f;
        private Spring mSpring = new Spring(SPRING_K, SPRING_FRICTION);
        private boolean mIsActive;
        private GridItem mGridItem;
        private float mTargetX;
        private float mTargetY;
        private float mTargetZ;
        private float mInitialAlpha;
        private boolean mIsPressed;
        private float mScrollToSpringRatio;

        public SpreadOutAnimationPath() {
            // Looping keeps update running until stopAnimation is called explicitly; the spring,
            // not the duration, decides the end.
            super("SpreadOutAnimationPath", 1000f);
            setLoop(true);
        }

        public void setup(final GridItem gridItem, final int gridItemIndex, final int nbrOfItems) {
            mGridItem = gridItem;
            LayoutSettings.ViewportValues values = mDefaultStuff.mLayoutSettings.mViewports[1];
            // Moves the image from its stacked spot to an evenly spaced slot across the item
            // width, measured from the item centre. With width 4, offsetX 0.5, delta 0.1 and 4
            // images, image 0 gets 1.0 (stacked 0.5, so it ends at 1.5) and image 3 gets -2.3
            // (stacked 0.8, ends at -1.5).
            mTargetX = -values.mGLListItemImageOffsetX
                    - 0.5f * values.mGLListItemWidth
                    - values.mListItemImageDelta * gridItemIndex
                    + values.mGLListItemWidth / nbrOfItems * (nbrOfItems - gridItemIndex - 0.5f);
            mTargetY = 0;
            // Stacked depth is -i * 0.02, so at full spread (|t| = 1) every image ends at z 0.04,
            // in front of the stack.
            mTargetZ = 0.04f + gridItemIndex * LIST_ITEM_IMAGE_Z_MULTIPLIER;
            mInitialAlpha = gridItem.getTransparent();
            // Converts scroll pixels to a fraction of the list width, so scrolling one list width
            // moves the spring tip by about 1.
            mScrollToSpringRatio =
                mDefaultStuff.mLayoutSettings.mPxToGLRatio / mDefaultStuff.mLayoutSettings.mViewports[1].mGLListItemWidth;
            mIsActive = true;
        }

        public void reset() {
            mIsActive = false;
            // Restores the alpha captured in setup.
            mGridItem.setTransparent(mInitialAlpha);
            mSpring.setAttachmentPoint(0);
            mSpring.setStretch(0);
            mIsPressed = false;
            mGridItem = null;
        }

        public boolean isActive() {
            return mIsActive;
        }

        public void addScroll(final float scrollDistance) {
            float adjustedDistance = scrollDistance * SCROLL_FACTOR;
            float springMotion = mScrollToSpringRatio * adjustedDistance;
            // e.g. ratio 0.005 and 100 px move the attachment point 0.49 below the current tip.
            float newSpringTip =  mSpring.getSpringTip() - springMotion;
            mSpring.setAttachmentPoint(newSpringTip);
            mSpring.setStretch(0);
        }

        public void setPressed(final boolean isPressed) {
            mIsPressed = isPressed;
            if (!isPressed) {
                // On release the spring is pulled back to 0, the stacked layout.
                mSpring.setAttachmentPoint(0);
            }
        }

        @Override
        protected void update(final SceneNode node, final float absoluteTime, final float tpf) {
            mSpring.step(tpf);
            float t = mSpring.getSpringTip();
            float tAbs = Math.abs(t);
            pathTransform.setIdentity();
            // The spring tip t scales the spread: 0 is stacked, 1 is fully spread; depth uses |t|
            // so it only ever comes forward.
            pathTransform.translate(mTargetX * t, mTargetY * t, mTargetZ * tAbs);
            // Blends toward opaque as the spread grows, e.g. initial alpha 0.2 at t 0.5 gives 0.6.
            mGridItem.setTransparent(tAbs + (1f - tAbs) * mInitialAlpha);

            // The path ends only after release and once the spring has come to rest.
            if (!mIsPressed && !mSpring.isActive()) {
                stopAnimation();
            }
        }

        @Override
        public void updatePath(final float position) {
            // do nothing
        }

        @Override
        public void stopAnimation() {
            super.stopAnimation();
            // Uses mGridItem, so this must run before reset() clears it.
            mGridItem.removeAnimationPath(this);
        }

        @Override
        public void removed() {
            super.removed();
            reset();
        }
    }
}
