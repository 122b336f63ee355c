/*
 * Renders one row of an album list as a scene-graph item: a stack of pooled GridItem previews that
 * are offset, pushed back in depth and faded, plus an optional pooled TextItem for the title,
 * subtitle and folder icon. Callers configure it through setupAsFolder or setupAsItem. Each of
 * these picks a list item type, matches the child count to the data, lays the children out, and
 * asks the UiItemRequester for images and group info. updateDimension repeats the child and label
 * work whenever the size changes. While the item is pressed, dragging across the previews drives
 * one spring path per preview, which fans the stack out across the item width and pulls it back on
 * release.
 */
package com.sonyericsson.album.ui;

import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.list.ListItemType;
import com.sonyericsson.album.scenic.component.scroll.AnimationPath;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.component.scroll.layout.Property;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.physics.Spring;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * UI list item to show a AlbumItem. It contains a set of GridItems used to
 * display the bitmap content of the item and a TextItem to show text for the
 * item.
 */
public class UiListItem extends UiItem {

    /**
     * Moves one preview along a spring-driven offset. The spring tip scales a fixed target
     * translation: a tip of 0 leaves the preview at its laid-out place, and a tip of 1 moves it
     * fully to its spread slot.
     */
    private class SpreadOutAnimationPath extends AnimationPath {

        private static final float SPRING_K = 100f;
        private static final float SPRING_FRICTION = 16f;
        private static final float SCROLL_FACTOR = 1.f;

        private float mTargetX;
        private float mTargetY;
        private float mTargetZ;

        /**
         * Converts a pixel drag into spring units, so a drag of one item width in pixels shifts
         * the spring by 1.
         */
        private float mScrollToSpringRatio;

        private Spring mSpring;
        private GridItem mGridItem;

        /**
         * The preview's alpha when setup ran. Fading interpolates from this value, and reset
         * restores it.
         */
        private float mInitialAlpha;
        private boolean mIsActive;
        private boolean mIsPressed;

        public SpreadOutAnimationPath() {
            // The path loops, so it ends only when update calls stopAnimation.
            super("SpreadOutAnimationPath", 1000);
            mSpring = new Spring(SPRING_K, SPRING_FRICTION);
            setLoop(true);
        }

        /**
         * Must run before the path is started, because update and stopAnimation use mGridItem and
         * the targets set here.
         */
        public void setup(GridItem gridItem, int itemIndex, int itemCount) {
            mGridItem = gridItem;

            LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
            LayoutSettings.ViewportValues vpValues = layoutSettings.mViewports[1];

            // Cancels the preview's offset and its per-index shift, moves to the left edge, then
            // adds the centre of slot (count - index - 0.5) of count equal slots. With 3 previews
            // and width W, index 0 lands at 2.5W/3 from the left edge and index 2 at 0.5W/3, so
            // the first preview goes rightmost.
            mTargetX = -vpValues.mGLListItemImageOffsetX - vpValues.mGLListItemWidth * 0.5f
                    - itemIndex * vpValues.mListItemImageDelta + vpValues.mGLListItemWidth
                    / itemCount * (itemCount - itemIndex - 0.5f);
            mTargetY = 0;
            // Depth grows with |tip|. Index 2 reaches 0.01 + 2 * 0.005 = 0.02 at a full spread.
            mTargetZ = 0.01f + itemIndex * LIST_ITEM_IMAGE_Z_MULTIPLIER;
            mInitialAlpha = gridItem.getTransparent();
            mScrollToSpringRatio = mDefaultStuff.mLayoutSettings.mPxToGLRatio
                    / mDefaultStuff.mLayoutSettings.mViewports[1].mGLListItemWidth;

            mIsActive = true;
        }

        /**
         * Returns the path to the inactive state, so updateItemSpreadEffect will call setup again
         * before reusing it. It also drops the grid item reference.
         */
        public void reset() {
            mIsActive = false;
            mGridItem.setTransparent(mInitialAlpha);
            mSpring.setAttachmentPoint(0.f);
            mSpring.setStretch(0.f);
            mIsPressed = false;
            mGridItem = null;
        }

        public boolean isActive() {
            return mIsActive;
        }

        public void addScroll(float dx) {
            float scrollFactor = dx * SCROLL_FACTOR;
            float t = mScrollToSpringRatio * scrollFactor;
            // Re-anchors the spring relative to its current tip instead of the old anchor. A
            // positive dx therefore lowers the anchor by ratio * dx from wherever the previews are
            // now.
            float ap = mSpring.getSpringTip() - t;
            mSpring.setAttachmentPoint(ap);
            mSpring.setStretch(0.f);
        }

        public void setPressed(boolean pressed) {
            mIsPressed = pressed;
            if (!pressed) {
                // On release the anchor goes back to 0. A tip of 0 means update applies no offset
                // and restores the initial alpha.
                mSpring.setAttachmentPoint(0.0f);
            }
        }

        @Override
        protected void update(SceneNode node, float absoluteTime, float tpf) {
            mSpring.step(tpf);

            float t = mSpring.getSpringTip();
            float at = Math.abs(t);

            pathTransform.setIdentity();
            // x and y follow the signed tip, so the spread can overshoot the other way. z uses the
            // absolute tip and so moves in one direction only.
            pathTransform.translate(mTargetX * t, mTargetY * t, mTargetZ * at);

            // Blends the initial alpha toward fully opaque as the spread grows. With an initial
            // alpha of 0.3 and a tip of 0.5 this gives 0.5 + 0.5 * 0.3 = 0.65.
            mGridItem.setTransparent(at + (1 - at) * mInitialAlpha);

            // The path keeps running while pressed, even when the spring is at rest, so a later
            // drag can move it again.
            if (!mIsPressed && !mSpring.isActive()) {
                stopAnimation();
            }
        }

        /**
         * Position-based updates are ignored because the spring in update drives this path.
         */
        @Override
        public void updatePath(float position) {
        }

        @Override
        public void stopAnimation() {
            super.stopAnimation();
            // Detaches from the grid item so the path no longer runs on it. The path object stays
            // in mGridItemSpreadAnimationPaths for reuse.
            mGridItem.removeAnimationPath(this);
        }

        @Override
        public void removed() {
            super.removed();
            reset();
        }
    }

    /**
     * The type values below pick the label layout and the child content. NONE marks an item that
     * has not been set up or has been reset.
     */
    public static final int LIST_ITEM_TYPE_NONE = 0;

    public static final int LIST_ITEM_TYPE_FOLDER = 1;

    public static final int LIST_ITEM_TYPE_FOLDER_WITH_PREVIEWS = 2;

    public static final int LIST_ITEM_TYPE_ITEM = 3;

    /**
     * Previews in index order. updateChildItems keeps its size equal to
     * mNbrOfVisiblePreviewImages.
     */
    private List<GridItem> mPreviewItems = new ArrayList<GridItem>();

    /**
     * Exists only while mTitle is non-null, as enforced by updateChildItems. It is taken from and
     * returned to pool key 3.
     */
    private TextItem mAndroidViewItem;

    private Uri mFolderIconUri;

    private int mFolderIconRes;

    private final ItemPools mItemPools;

    private DefaultStuff mDefaultStuff;

    private String mTitle;

    private String mSubTitle;

    private float mWidth;

    private float mHeight;

    private int mNbrOfVisiblePreviewImages;

    /**
     * Changed only through setListItemType or reset, so moving from one set-up type to another
     * always clears the old content first.
     */
    private int mListItemType;

    /**
     * Non-null only for FOLDER_WITH_PREVIEWS. Any other setup either assigns null or follows a
     * type change that ran reset.
     */
    private List<ListItem> mAlbumPreviewItems;

    private AlbumItem mAlbumItem;

    private UiItemRequester mUiItemRequester;

    private static final float LIST_ITEM_IMAGE_Z_MULTIPLIER = 0.005f;

    private static final float LIST_ITEM_IMAGE_ALPHA_CONTROL = 1.5f;

    /**
     * Created on first use and grown to match the largest preview count seen. Entries are reused
     * by preview index.
     */
    private List<SpreadOutAnimationPath> mGridItemSpreadAnimationPaths;

    /**
     * Set on the first scroll that hits a preview and cleared on each press change. Scrolls that
     * start elsewhere therefore do not spread the previews.
     */
    private boolean mIsScrolling;

    private static final int RESET_FLAGS = 21;

    /**
     * Bounding box for the whole row, centred on the item origin with zero depth. It is resized in
     * updateDimension.
     */
    private AABB mAabb;

    private SceneNode mBoundingListNode;

    /**
     * Constructor
     *
     * @param itemPools The item pools to use, this must be set if it should use
     *            the ItemPools.
     */
    public UiListItem(ItemPools itemPools, DefaultStuff defaultStuff) {
        // The item acts as its own touch receiver, and each preview also forwards touches here.
        // The bounding node hangs off mRoot so picking and culling see the row's full size and not
        // only its children.
        super("ListItem", true);
        mItemPools = itemPools;
        mDefaultStuff = defaultStuff;

        mItemType = 4;

        mTouchReceiver = this;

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
     * Only a change between two set-up types triggers reset. The first setup after construction or
     * reset keeps the fields as they are. reset sets the type to NONE, and the new type is
     * assigned after it.
     */
    private void setListItemType(int type) {
        if (mListItemType != type) {
            if (mListItemType != LIST_ITEM_TYPE_NONE) {
                reset();
            }
            mListItemType = type;
        }
    }

    @Override
    public void invalidate() {
        int itemCount = mPreviewItems.size();

        for (int i = 0; i < itemCount; i++) {
            mPreviewItems.get(i).invalidate();
        }

        if (mAndroidViewItem != null) {
            mAndroidViewItem.invalidate();
        }

        super.invalidate();
    }

    /**
     * Gets the item at the specified index.
     *
     * @param index The index.
     * @return The item at the given index.
     */
    public GridItem getPreviewItem(int index) {
        // Returns null for an index past the end. A negative index still reaches List.get, which
        // throws.
        if (mPreviewItems != null && mPreviewItems.size() > index) {
            return mPreviewItems.get(index);
        } else {
            return null;
        }
    }

    /**
     * Gives away the texture of the first preview image (if there are any).
     *
     * @return The first preview image texture or null if there aren't any.
     */
    @Override
    public Texture giveAwayTexture() {
        Texture result;
        if (mPreviewItems != null && mPreviewItems.size() > 0) {
            // Only the first preview's texture is handed over. The other previews keep theirs.
            result = mPreviewItems.get(0).giveAwayTexture();
        } else {
            result = null;
        }
        return result;
    }

    private void updateChildItems() {
        // Target preview count: the data previews capped at the layout maximum, one for an ITEM
        // that has an album item, otherwise 0. For example, 7 previews with a maximum of 4 gives
        // 4.
        int nbrOfItems = 0;

        if (mAlbumPreviewItems != null) {
            nbrOfItems = Math.min(mAlbumPreviewItems.size(),
                    mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages);
        } else if (mListItemType == LIST_ITEM_TYPE_ITEM) {
            if (mAlbumItem != null) {
                nbrOfItems = 1;
            }
        }

        if (mNbrOfVisiblePreviewImages != nbrOfItems) {
            // Takes the label out before adding or removing previews and re-adds it afterwards.
            // This keeps the label after every preview in both the child list and the animation
            // node.
            if (mAndroidViewItem != null) {
                removeChild(mAndroidViewItem);
                mAnimationNode.removeChild(mAndroidViewItem.getRoot());
            }

            // Shrinks from the end, so indices of the remaining previews keep matching their data
            // items. Each removed preview is detached and returned to pool key 1.
            while (mNbrOfVisiblePreviewImages > nbrOfItems) {
                mNbrOfVisiblePreviewImages--;
                GridItem gridItem = mPreviewItems.get(mNbrOfVisiblePreviewImages);
                mPreviewItems.remove(mNbrOfVisiblePreviewImages);
                gridItem.setTouchReceiver(null);
                gridItem.release();
                removeChild(gridItem);
                mAnimationNode.removeChild(gridItem.getRoot());
                mItemPools.releaseItem(1, gridItem);
            }

            while (mNbrOfVisiblePreviewImages < nbrOfItems) {
                GridItem gridItem = (GridItem)mItemPools.getItem(1);
                mPreviewItems.add(gridItem);
                addChild(gridItem);
                gridItem.setTouchReceiver(this);
                mAnimationNode.addChild(gridItem.getRoot());

                // New previews start at quality -1, which is below 1, so updatePreviewItemContent
                // will request content for them.
                gridItem.setCurrentQuality(-1);
                gridItem.setIndex(getIndex());
                gridItem.setIsHighlightable(false);
                ListItem listItem = null;
                if (mAlbumPreviewItems != null) {
                    listItem = mAlbumPreviewItems.get(mNbrOfVisiblePreviewImages);
                } else {
                    listItem = mAlbumItem;
                }

                // Only real items carry a media type. For other list item types the preview is
                // left for updatePreviewItemContent to fill.
                if (listItem != null && listItem.getType() == ListItemType.ITEM) {
                    AlbumItem albumItem = (AlbumItem)listItem;
                    gridItem.setupItem(albumItem.getMediaType(), -1);
                }

                mNbrOfVisiblePreviewImages++;
            }
            if (mAndroidViewItem != null) {
                addChild(mAndroidViewItem);
                mAnimationNode.addChild(mAndroidViewItem.getRoot());
            }

        }

        // Runs even when the preview count is unchanged. Clearing the title releases the label,
        // and setting one acquires a label from the pool.
        if (mTitle == null) {
            if (mAndroidViewItem != null) {
                mAndroidViewItem.release();
                removeChild(mAndroidViewItem);
                mAnimationNode.removeChild(mAndroidViewItem.getRoot());
                mItemPools.releaseItem(3, mAndroidViewItem);
                mAndroidViewItem = null;
            }

        } else {
            if (mAndroidViewItem == null) {
                mAndroidViewItem = (TextItem)mItemPools.getItem(3);
                mAndroidViewItem.setupItem(-1);
                mAndroidViewItem.setRequestedQuality(10);
                addChild(mAndroidViewItem);
                mAnimationNode.addChild(mAndroidViewItem.getRoot());
            }
        }
    }

    /**
     * Does nothing without a requester, for example after reset. Previews whose quality is already
     * 1 or more are skipped, so repeated setups do not request again.
     */
    private void updatePreviewItemContent() {
        if (mUiItemRequester != null) {
            for (int i = 0; i < mNbrOfVisiblePreviewImages; i++) {
                GridItem gridItem = mPreviewItems.get(i);
                if (gridItem.getCurrentQuality() < 1) {
                    // The first preview asks for quality 3 and the rest ask for quality 1.
                    gridItem.setRequestedQuality(i == 0 ? 3 : 1);

                    gridItem.increaseContentDataVersion();

                    ListItem listItem = null;
                    if (mAlbumPreviewItems != null) {
                        listItem = mAlbumPreviewItems.get(i);
                    } else {
                        listItem = mAlbumItem;
                    }

                    if (listItem != null && listItem.getType() == ListItemType.ITEM) {
                        AlbumItem albumItem = (AlbumItem)listItem;
                        mUiItemRequester.requestImage(albumItem.getFileUri(),
                                albumItem.getMimeType(), albumItem.getIdentity(),
                                albumItem.getMediaType(), albumItem.isDrm(), gridItem, false,
                                albumItem.getRotation());
                    } else {
                        // A non-item entry gets an unknown media type and no image request.
                        gridItem.setupItem(MediaType.UNKNOWN, 0);
                    }
                }
            }
        }
    }

    private void updateAndroidViewItemContent(boolean reloadParameters) {
        if (mUiItemRequester != null && mAndroidViewItem != null) {
            if (reloadParameters) {
                mAndroidViewItem.invalidate();
            }

            // Waits until updateDimension has given the item a width, then requests only if the
            // label's quality is still below what it asked for. updateDimension calls this again
            // once a size arrives.
            if (mWidth > 0f
                    && mAndroidViewItem.getCurrentQuality() < mAndroidViewItem
                            .getRequestedQuality()) {
                int resourceId = 0;
                Uri folderUri = null;

                // Only a folder without previews sends an icon, and it falls back to the built-in
                // folder drawable when no resource id is set. All other types pass 0 and a null
                // Uri.
                if (mListItemType == LIST_ITEM_TYPE_FOLDER) {
                    if (mFolderIconRes != 0) {
                        resourceId = mFolderIconRes;
                    } else {
                        resourceId = R.drawable.list_folder;
                    }

                    folderUri = mFolderIconUri;
                }
                mUiItemRequester.requestGroupInfo(mAndroidViewItem,
                        mTitle, mSubTitle, resourceId,
                        folderUri);
            }
        }
    }

    @Override
    public void updateDimension(float[] dim, int layoutLevel) {
        mLayoutLevel = layoutLevel;
        // dim holds x, y, width, height and z at indices 0, 1, 2, 3 and 4. Only the translation
        // applies on every call.
        mRootTransform.setIdentity().translate(dim[0], dim[1], dim[4]);

        // Children are rebuilt and the label is reloaded only when the size actually changes. For
        // a width of 2 and a height of 1, the box spans (-1, -0.5, 0) to (1, 0.5, 0).
        if (mWidth != dim[2] || mHeight != dim[3]) {
            mWidth = dim[2];
            mHeight = dim[3];
            float hw = mWidth * 0.5f;
            float hh = mHeight * 0.5f;
            mAabb.set(-hw, -hh, 0.0f, hw, hh, 0.0f);
            mBoundingListNode.setBoundingVolume(mAabb);

            updateChildItems();
            layoutChildItems();
            updateAndroidViewItemContent(true);
        }
    }

    private void layoutChildItems() {
        // One scratch array is reused for every child. Each layout helper rewrites all six slots
        // before the array is passed on.
        float[] dim = Property.getDefault();

        for (int i = 0; i < mNbrOfVisiblePreviewImages; i++) {
            UiItem item = mPreviewItems.get(i);
            setPreviewItemLayout(i, dim);
            ((GridItem)item).updateDimension(dim[0], dim[1], dim[4], dim[2], dim[3], dim[5]);
            // Alpha falls off cubically by index. If the maximum were 4, lct is 6, so previews 0,
            // 1 and 2 get 1, (5/6)^3 ≈ 0.58 and (4/6)^3 ≈ 0.30.
            float lct = mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages
                    * LIST_ITEM_IMAGE_ALPHA_CONTROL;
            float t = (lct - i) / lct;
            item.setTransparent(t * t * t);
        }

        if (mAndroidViewItem != null) {
            setAndroidViewItemLayout(dim);
            mAndroidViewItem.updateDimension(dim, 1);
        }
    }

    @Override
    public void setTransparent(float transparent) {
        super.setTransparent(transparent);

        int count = mPreviewItems.size();

        for (int i = 0; i < count; i++) {
            float lct = mDefaultStuff.mLayoutSettings.mListItemMaxNbrOfImages
                    * LIST_ITEM_IMAGE_ALPHA_CONTROL;
            // Scales the base before cubing, so the item's alpha affects previews more strongly.
            // At alpha 0.5, preview 0 gets 0.125.
            float t = (lct - i) / lct * transparent;
            mPreviewItems.get(i).setTransparent(t * t * t);
        }

        if (mAndroidViewItem != null) {
            mAndroidViewItem.setTransparent(transparent);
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
        // Returns 10 unless some child has a non-zero quality below its requested quality, in
        // which case it returns -1. Children at quality 0 never pull the result down.
        int requestedQuality = 10;

        int itemCount = mPreviewItems.size();

        for (int i = 0; i < itemCount; i++) {
            GridItem gridItem = mPreviewItems.get(i);
            int currentQuality = gridItem.getCurrentQuality();

            if (currentQuality != 0
                    && currentQuality < gridItem.getRequestedQuality()) {
                requestedQuality = -1;
            }
        }

        if (mAndroidViewItem != null) {
            int currentQuality = mAndroidViewItem.getCurrentQuality();

            if (currentQuality != 0
                    && currentQuality < mAndroidViewItem.getRequestedQuality()) {
                requestedQuality = -1;
            }
        }
        return requestedQuality;
    }

    @Override
    public void reset() {
        super.reset();
        // Content fields must be cleared before updateChildItems, so that it computes 0 previews
        // and no title and returns every child to the pools. The requester and type are cleared
        // afterwards.
        mTitle = null;
        mFolderIconUri = null;
        mFolderIconRes = 0;
        mAlbumPreviewItems = null;
        mAlbumItem = null;
        updateChildItems();
        mUiItemRequester = null;
        mListItemType = LIST_ITEM_TYPE_NONE;
    }

    @Override
    public void release() {
        // Releasing also resets, so a pooled list item never keeps its children.
        reset();
    }

    @Override
    public void setIndex(int index) {
        // Propagates to the label as well as the previews, so every child reports the same list
        // index as this item.
        int count = getChildren().size();
        for (int i = 0; i < count; i++) {
            UiItem item = (UiItem)getChild(i);
            item.setIndex(index);
        }
        super.setIndex(index);
    }

    @Override
    protected void focusedChanged() {
        boolean isFocused = isFocused();
        int itemCount = mPreviewItems.size();

        // Only previews follow focus. The label is not told.
        for (int i = 0; i < itemCount; i++) {
            mPreviewItems.get(i).setIsFocused(isFocused);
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

    /**
     * Sets up the list item to be used as a folder item.
     *
     * @param groupTitle The group title string.
     * @param groupSubTitle The group sub title string.
     * @param folderIconRes The resource id of the folder icon.
     * @param folderIconUri The uri of the folder icon.
     * @param albumPreviewItems The items to show as preview for the folder.
     * @param uiItemRequester The UiItemRequester.
     */
    public void setupAsFolder(String groupTitle, String groupSubTitle, int folderIconRes,
            Uri folderIconUri, List<ListItem> albumPreviewItems,
            UiItemRequester uiItemRequester) {
        // The type is set before the content fields because a type change runs reset, which would
        // wipe them. An empty preview list counts as a plain folder.
        if (albumPreviewItems != null && albumPreviewItems.size() > 0) {
            setListItemType(LIST_ITEM_TYPE_FOLDER_WITH_PREVIEWS);
            mAlbumPreviewItems = albumPreviewItems;
        } else {
            setListItemType(LIST_ITEM_TYPE_FOLDER);
            mAlbumPreviewItems = null;
        }
        boolean reloadParameters = false;

        if (mTitle != groupTitle || mSubTitle != groupSubTitle || mFolderIconRes != folderIconRes
                || mFolderIconUri != folderIconUri) {
            mTitle = groupTitle;
            mSubTitle = groupSubTitle;
            mFolderIconRes = folderIconRes;
            mFolderIconUri = folderIconUri;
            reloadParameters = true;
        }
        mUiItemRequester = uiItemRequester;
        // Order matters: children must exist before layout sizes them, and content is requested
        // only for the children now present.
        updateChildItems();
        layoutChildItems();
        updatePreviewItemContent();
        updateAndroidViewItemContent(reloadParameters);
    }

    /**
     * Sets up the list item to be used as an item in the list.
     *
     * @param groupTitle The group title string.
     * @param groupSubTitle The group sub title string.
     * @param item The item.
     * @param uiItemRequester The UiItemRequester.
     */
    public void setupAsItem(String groupTitle, String groupSubTitle, AlbumItem item,
            UiItemRequester uiItemRequester) {
        // Any earlier folder previews are cleared by the reset a type change triggers, so
        // updateChildItems takes the single-item branch.
        setListItemType(LIST_ITEM_TYPE_ITEM);
        boolean reloadParameters = false;

        if (mTitle != groupTitle || mSubTitle != groupSubTitle) {
            mTitle = groupTitle;
            mSubTitle = groupSubTitle;
            reloadParameters = true;
        }

        mAlbumItem = item;

        mUiItemRequester = uiItemRequester;
        updateChildItems();
        layoutChildItems();
        updatePreviewItemContent();
        updateAndroidViewItemContent(reloadParameters);
    }

    @Override
    protected void pressedChanged() {
        // A new press or release ends any scroll latch and passes the new pressed state to every
        // spread path.
        mIsScrolling = false;
        updateItemSpreadEffect(0f, 0f, true, false);
    }

    @Override
    protected void longPressedChanged() {
        // With a delta of 0, a pressed item re-anchors each spring at its current tip without
        // moving it.
        updateItemSpreadEffect(0f, 0f, false, true);
    }

    /**
     * Updates the layout for a child preview GridItem.
     *
     * @param index The index of the item.
     * @param dim The layout of the item.
     */
    private void setPreviewItemLayout(int index, float[] dim) {
        // Previews step sideways by the image delta and go back by 0.005 per index. Index 2 sits
        // at offsetX + 2 * delta and z = -0.01. The images are square.
        if (index >= 0) {
            LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
            LayoutSettings.ViewportValues viewportValues = layoutSettings.mViewports[4];

            float imagePos = viewportValues.mListItemImageDelta * index;
            dim[0] = viewportValues.mGLListItemImageOffsetX + imagePos;
            dim[1] = viewportValues.mGLListItemImageOffsetY;
            dim[2] = layoutSettings.mGLListItemImageSize;
            dim[3] = layoutSettings.mGLListItemImageSize;
            dim[4] = -index * LIST_ITEM_IMAGE_Z_MULTIPLIER;
            dim[5] = 0;
        }
    }

    private void setAndroidViewItemLayout(float[] dim) {
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        LayoutSettings.ViewportValues viewportValues = layoutSettings.mViewports[4];

        // A folder without previews uses the whole item width for its label. All other types place
        // the label at the label offset and width next to the previews.
        if (mListItemType != LIST_ITEM_TYPE_FOLDER) {
            dim[0] = viewportValues.mGLListItemLabelOffsetX;
            dim[2] = viewportValues.mGLListItemLabelWidth;
        } else {
            dim[0] = 0;
            dim[2] = viewportValues.mGLListItemWidth;
        }
        dim[1] = viewportValues.mGLListItemLabelOffsetY;
        dim[3] = layoutSettings.mGLListItemHeight;
        dim[4] = 0;
        dim[5] = 0;
    }

    @Override
    public void updateController(long absoluteTime, float tpf) {
        super.updateController(absoluteTime, tpf);

        // Children are driven only while this item has a non-negative index. The label is not
        // driven from here.
        if (getIndex() >= 0) {
            // Tell all preview images that we have updated the animation time.
            int itemCount = mPreviewItems.size();
            for (int i = 0; i < itemCount; i++) {
                UiItem uiItem = mPreviewItems.get(i);
                if (uiItem != null) {
                    uiItem.updateController(absoluteTime, tpf);
                }
            }
        }
    }

    @Override
    public void handleScroll(UiTouchEvent te, float dx, float dy) {
        if (!mIsScrolling) {
            // Latches scrolling the first time the hit ray passes through any preview. Later
            // scroll events skip the hit test until the next press change.
            ArrayList<UiBase> pickFound = getHelper().getHit().findUiHits(te.getHitRay());
            int loopSize = pickFound.size();
            for (int i = 0; i < loopSize; i++) {
                if (pickFound.get(i) instanceof GridItem) {
                    mIsScrolling = true;
                    break;
                }
            }
        }
        if (mIsScrolling) {
            updateItemSpreadEffect(dx, dy, false, false);
        }
    }

    /**
     * Updates the spread effect on the items.
     *
     * @param dx The delta movement on the x-axis.
     * @param dy The delta movement on the y-axis.
     * @param pressedChanged pressed state have change.
     * @param longPressedChanged long pressed state have change.
     */
    private void updateItemSpreadEffect(float dx, float dy, boolean pressedChanged,
            boolean longPressedChanged) {
        boolean isPressed;

        if (mGridItemSpreadAnimationPaths == null) {
            mGridItemSpreadAnimationPaths = new ArrayList<SpreadOutAnimationPath>();
        }

        // A single preview has nothing to fan out, so the effect needs at least two.
        int nbrOfGridItems = mPreviewItems.size();
        if (nbrOfGridItems > 1) {
            // Reads the pressed state from flag 64 once, and every path gets the same value.
            isPressed = getFlag(64);
            for (int i = 0; i < nbrOfGridItems; i++) {
                SpreadOutAnimationPath spreadAnimationPath;
                if (i < mGridItemSpreadAnimationPaths.size()) {
                    spreadAnimationPath = mGridItemSpreadAnimationPaths.get(i);
                } else {
                    spreadAnimationPath = new SpreadOutAnimationPath();
                    mGridItemSpreadAnimationPaths.add(spreadAnimationPath);
                }

                // An inactive path is bound to the preview at the same index and started. Active
                // paths keep their original targets even if the preview count has changed since.
                if (!spreadAnimationPath.isActive()) {
                    GridItem gridItem = mPreviewItems.get(i);
                    if (gridItem != null) {
                        spreadAnimationPath.setup(gridItem, i, nbrOfGridItems);
                        gridItem.addAnimationPath(spreadAnimationPath);
                        spreadAnimationPath.startAnimation();
                    }
                }

                if (pressedChanged) {
                    spreadAnimationPath.setPressed(isPressed);
                } else {
                    // Drag deltas move the springs only while pressed. Only dx is used, so
                    // vertical motion has no effect.
                    if (isPressed) {
                        spreadAnimationPath.addScroll(dx);
                    }
                }
            }
        }
    }

    @Override
    public void abortAnimations() {
        // Cascades to every preview and the label so no child animation keeps running after this
        // item stops.
        super.abortAnimations();

        int itemCount = mPreviewItems.size();
        for (int i = 0; i < itemCount; i++) {
            mPreviewItems.get(i).abortAnimations();
        }

        if (mAndroidViewItem != null) {
            mAndroidViewItem.abortAnimations();
        }
    }
}
