/*
 * Renders one row of a scrolling list. The row has an optional preview image child (GridItem) and
 * an optional text child (TextItem), both borrowed from shared ItemPools. setupAsFolder,
 * setupAsItem and updateDimension record the row's state, then run the same sequence:
 * updateChildItems fetches or returns children to match that state, layoutChildItems sizes them to
 * the row, and the invalidate helpers ask the UiItemRequester for image and group text. A change
 * of preview mode in a setup call resets the whole row first. Selection attaches a background node
 * and refits the preview's overlay mesh. Focus, transparency and index changes are forwarded to
 * the children.
 */
package com.sonyericsson.album.ui;

import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.list.ListItemTypes;
import com.sonyericsson.album.scenic.component.scroll.AspectRatioChangedListener;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.layout.Property;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecyclableLoadListener;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.album.ui.animation.ripple.ListItemRippleAnimation;
import com.sonyericsson.album.ui.animation.spring.ListSpringAnimation;
import com.sonyericsson.album.ui.geometry.mesh.OverlayMesh;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectContainer;
import com.sonyericsson.album.ui.shadereffect.gradient.GradientEffect;
import com.sonyericsson.album.ui.shadereffect.parallax.ParallaxEffect;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths.StorageType;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * List thumbnail type.
 */
public class ListUiItem extends UiItem implements NonRecyclableLoadListener, AspectRatioChangedListener {

    /**
     * Depth offset applied to the image quad.
     */
    private static final float LIST_ITEM_IMAGE_Z_OFFSET = -0.00001f;

    private static final int FLAG_IS_BACKGROUND_ENABLE = 1 << 10;

    /**
     * Handed to the base class through getResetFlags.
     */
    private static final int RESET_FLAGS = 1045;

    /**
     * Pool that supplies the TEXT and IMAGE children in updateChildItems; children leaving the row
     * are released and returned to it there.
     */
    private final ItemPools mItemPools;

    /**
     * Box centred on the row origin and flat in z, resized in updateDimension to the row's width
     * and height.
     */
    private final AABB mAabb;

    /**
     * Child node whose only role in this class is to carry mAabb as its bounding volume.
     */
    private final SceneNode mBoundingListNode;

    /**
     * Preview image child, present only when shouldItemHavePreviewImage held at the last
     * updateChildItems call.
     */
    private GridItem mPreviewItem;

    /**
     * Viewport index from the last updateDimension, passed on to both children in
     * layoutChildItems.
     */
    private int mViewPortIndex;

    private String mTitle;

    private String mSubTitle;

    /**
     * A setup call that picks a different mode resets the whole row before applying new values;
     * NONE holds only until the first setup call.
     */
    private PreviewTypes mPreviewType = PreviewTypes.NONE;

    /**
     * Source entry for a LARGE preview; when its list type is ITEM it is cast to AlbumItem to get
     * the image URL, identity and mime type.
     */
    private ListItem mAlbumPreviewItem;

    /**
     * Text child, present only while mTitle is non-empty.
     */
    private TextItem mTextViewItem;

    /**
     * Null after reset, which blocks every image and text request until a setup call supplies a
     * requester again.
     */
    private UiItemRequester mUiItemRequester;

    /**
     * Preview Uri. It decides, with mAlbumPreviewItem and mFolderIconRes, whether a preview child
     * exists, and it is passed with the group-info request.
     */
    private Uri mUri;

    /**
     * Last size from updateDimension, used only to detect a size change that forces the text to
     * redraw; zeroed on reset, so the first non-zero layout after a reset counts as a change.
     */
    private float mTargetWidth;

    private float mTargetHeight;

    /**
     * Sent with the group-info request; a change in a folder setup forces the text to redraw.
     */
    private int mRecipientsCount;

    /**
     * Set only for NORMAL folders without a Uri; a non-zero value also makes a preview child
     * present.
     */
    private int mFolderIconRes;

    /**
     * Storage indicator drawable mapped from the storage type in the folder setup; 0 means no
     * indicator.
     */
    private int mStorageIconRes;

    private StorageType mStorageType;

    /**
     * Scratch layout array shared by both children; layoutChildItems rewrites indices 0 to 5
     * before each child's updateDimension.
     */
    private final float[] mTmpProperties = Property.getDefault();

    /**
     * Row position from the layout (x, y, z), applied by updateRootTransform.
     */
    private final Vector3 mPos = new Vector3();
    /**
     * Parallax and gradient effects on the list-item shader, shared by the preview child and the
     * highlight ripple animation.
     */
    private final ShaderEffectContainer mEffectContainer;

    /**
     * The background item.
     */
    private final BackgroundItem mBackgroundItem;

    /**
     * Create a new list item.
     * @param stuffs {@link ItemPools}
     * @param defaultStuff {@link DefaultStuff}
     */
    public ListUiItem(final ItemPools stuffs, final DefaultStuff defaultStuff) {
        super("ListItem", true, defaultStuff);
        mItemPools = stuffs;
        mItemType = ItemTypes.LIST;
        // The row receives its own touches; updateChildItems also points the preview child's
        // touches here.
        mTouchReceiver = this;

        mAabb = new AABB();
        mBoundingListNode = new SceneNode("Bounding List Node");
        mBoundingListNode.setBoundingVolume(mAabb);

        addChildNode(mBoundingListNode);

        // Empty strings rather than null, so no text child exists until a title is set.
        mTitle = "";
        mSubTitle = "";

        mEffectContainer = new ShaderEffectContainer(
                mDefaultStuff.getShaderResources().get(ShaderResources.ShaderId.LIST_ITEM));
        mEffectContainer.add(new ParallaxEffect());
        // The gradient takes its direction flag from the layout's right-to-left setting.
        mEffectContainer.add(new GradientEffect(mDefaultStuff.mLayoutSettings.mIsRtlAlphabet));
        // Its node is attached to the scene only while the row is selected, see onSelectedChanged.
        mBackgroundItem = new BackgroundItem(defaultStuff);
    }

    @Override
    public void invalidate() {
        // Children are invalidated before the row itself so all cached content is dropped
        // together.
        if (mPreviewItem != null) {
            mPreviewItem.invalidate();
        }
        if (mTextViewItem != null) {
            mTextViewItem.invalidate();
        }
        super.invalidate();
    }

    @Override
    public TextureRef getSharedTexture() {
        // The row exposes its preview's texture; null when there is no preview child.
        return mPreviewItem != null ? mPreviewItem.getSharedTexture() : null;
    }

    @Override
    public void updateDimension(final float[] properties, final int layoutLevel,
            final int viewPortIndex) {
        mLayoutLevel = layoutLevel;
        mViewPortIndex = viewPortIndex;
        // Indices: 0 = x, 1 = y, 2 = width, 3 = height, 4 = z.
        mPos.set(properties[0], properties[1],
                properties[4]);
        // Must follow the mPos update, because the root transform is rebuilt from mPos plus
        // overscroll.
        updateRootTransform();
        final float halfWidth = getWidth() * 0.5f;
        final float halfHeight = getHeight() * 0.5f;
        // For a 400 by 100 row the box spans x from -200 to 200 and y from -50 to 50, with z 0.
        mAabb.set(-halfWidth, -halfHeight, 0.0f, halfWidth, halfHeight, 0.0f);
        mBoundingListNode.setBoundingVolume(mAabb);
        // Children are added or released before layout, so layoutChildItems and the content
        // requests act on the current set.
        updateChildItems();
        layoutChildItems();
        invalidatePreviewItemContent();
        boolean forceRedraw = false;
        // Only a change of width or height forces a text redraw; a change of position alone does
        // not.
        if ((properties[2] != mTargetWidth
                || properties[3] != mTargetHeight)) {
            mTargetWidth = properties[2];
            mTargetHeight = properties[3];
            forceRedraw = true;
        }
        invalidateTextViewItemContent(forceRedraw);
        updateBgTransform();
    }

    @Override
    public float getWidth() {
        // The drawn size always comes from layout settings; properties[2] and [3] are used only to
        // detect a size change.
        return mDefaultStuff.mLayoutSettings.mListViewItemWidth;
    }

    @Override
    public float getHeight() {
        return mDefaultStuff.mLayoutSettings.mListViewItemHeight;
    }

    @Override
    public float getAspectRatio() {
        return 1f;
    }

    @Override
    public int getCurrentQuality() {
        // Reports -2 while either child holds a non-zero quality below its requested one,
        // otherwise the device's target quality.
        if (isQualityNeeded(mPreviewItem)
                || isQualityNeeded(mTextViewItem)) {
            return -2;
        }
        return getTargetQuality();
    }

    @Override
    public void reset() {
        // After clearing, title is empty and no preview source remains, so updateChildItems
        // releases both children back to their pools.
        super.reset();
        mTitle = "";
        mSubTitle = "";
        mAlbumPreviewItem = null;
        mUiItemRequester = null;
        mPreviewType = PreviewTypes.NONE;
        mUri = null;
        mFolderIconRes = 0;
        mTargetWidth = 0;
        mTargetHeight = 0;
        mRecipientsCount = 0;
        mStorageIconRes = 0;
        mStorageType = StorageType.UNKNOWN;
        mBackgroundItem.reset(isSelected());
        updateChildItems();
    }

    @Override
    public void release() {
        // Releasing a row is the same as resetting it; both children go back to the pools.
        reset();
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    }

    @Override
    public void setIndex(final int index) {
        // Every child is cast to UiItem, so only UiItem children may be added to this row.
        for (int i = 0, size = getChildren().size(); i < size; i++) {
            ((UiItem)getChild(i)).setIndex(index);
        }
        super.setIndex(index);
    }

    @Override
    protected void focusedChanged() {
        // Focus is mirrored to whichever children exist; there are no focus animations.
        final boolean focused = isFocused();
        if (mTextViewItem != null) {
            mTextViewItem.setIsFocused(focused);
        }
        if (mPreviewItem != null) {
            mPreviewItem.setIsFocused(focused);
        }
    }

    @Override
    protected List<ItemInteractionAnimation> createFocusedAnimations() {
        return null;
    }

    @Override
    public void setTransparent(final float transparency) {
        // Transparency applies to the row and to both children alike.
        super.setTransparent(transparency);
        if (mPreviewItem != null) {
            mPreviewItem.setTransparent(transparency);
        }
        if (mTextViewItem != null) {
            mTextViewItem.setTransparent(transparency);
        }
    }

    @Override
    public void onScreenPositionChange(final float screenPos) {
        // Only the preview child is told the new screen position; the text child is not.
        super.onScreenPositionChange(screenPos);
        if (mPreviewItem != null) {
            mPreviewItem.onScreenPositionChange(screenPos);
        }
    }

    @Override
    public boolean isScreenSizeDependent() {
        return false;
    }

    @Override
    public void onAspectRatioChanged(final UiItem child) {
        // When the preview's aspect ratio changes, its screen position is recomputed from the
        // container's current position for this index, then the overlay mesh is refitted.
        if (mScrollContainer != null) {
            onScreenPositionChange(mScrollContainer.getItemScreenPosition(getIndex()));
        }
        updatePreviewItemOverlayMeshDimensions();
    }

    /**
     * Gets the {@link GridItem} used for the preview image.
     * @return the item.
     */
    public GridItem getPreviewItem() {
        return mPreviewItem;
    }

    /**
     * Sets up this item to be displayed as a folder with a preview icon.
     * @param index the index.
     * @param title the title.
     * @param subTitle the sub title.
     * @param item the {@link ListItem} that should be used for the preview image.
     * @param uiItemRequester the {@link UiItemRequester} to use when loading data.
     * @param uri the {@link Uri} of the preview.
     */
    public void setupAsFolder(final int index, final String title, final String subTitle,
            final ListItem item, final UiItemRequester uiItemRequester, final Uri uri) {
        // Uri.EMPTY is rejected just like null.
        if (uri == null || Uri.EMPTY.equals(uri)) {
            throw new IllegalArgumentException("Uri was null or empty!");
        }
        // With no preview item this mode matches the delegate's NORMAL choice, so the delegate
        // skips reset and the Uri stored next survives.
        if (item == null) {
            mPreviewType = PreviewTypes.NORMAL;
        }
        mUri = uri;
        // This overload always uses zero recipients and UNKNOWN storage.
        setupAsFolder(index, title, subTitle, 0, item, StorageType.UNKNOWN, uiItemRequester);
    }

    /**
     * Sets up this item to be displayed as a folder without a preview icon.
     * @param index the index.
     * @param title the title.
     * @param uiItemRequester the {@link UiItemRequester} to use when loading data.
     */
    public void setupAsFolder(final int index, final String title,
            final UiItemRequester uiItemRequester) {
        // No preview item means NORMAL mode; with no stored Uri the row then shows the generic
        // folder icon.
        setupAsFolder(index, title, null, 0, null, StorageType.UNKNOWN, uiItemRequester);
    }

    /**
     * Sets up this item to be displayed as a folder.
     * @param index the index.
     * @param title the title.
     * @param subTitle the sub title.
     * @param recipientsCount the number of recipients.
     * @param previewItem the {@link ListItem} that should be used for the preview image.
     * @param storageType the storage icon type to be used
     * @param uiItemRequester the {@link UiItemRequester} to use when loading data.
     */
    public void setupAsFolder(final int index, final String title, final String subTitle,
            final int recipientsCount, final ListItem previewItem, final StorageType storageType,
            final UiItemRequester uiItemRequester) {
        final PreviewTypes previewType;
        if (previewItem != null) {
            previewType = PreviewTypes.LARGE;
        } else {
            previewType = PreviewTypes.NORMAL;
        }

        // Changing mode, e.g. NORMAL to LARGE, resets title, Uri, icons and children, so
        // everything below starts from defaults.
        if (mPreviewType != previewType) {
            reset();
            mPreviewType = previewType;
        }

        mUiItemRequester = uiItemRequester;
        switch (mPreviewType) {
            case NONE:
                break;
            case LARGE:
                mAlbumPreviewItem = previewItem;
                break;
            case NORMAL:
                mAlbumPreviewItem = null;
                // The folder icon appears only when no Uri is set; with a Uri the preview comes
                // from that Uri.
                mFolderIconRes = mUri == null ? R.drawable.list_folder : 0;
                break;
        }
        setIndex(index);

        boolean forceRedraw = false;
        // TextUtils.equals treats two nulls as equal, so repeating a setup with identical values
        // does not force a redraw.
        if (!TextUtils.equals(mTitle, title) || !TextUtils.equals(mSubTitle, subTitle)
                || mRecipientsCount != recipientsCount || mStorageType != storageType) {
            mTitle = title;
            mSubTitle = subTitle;
            mRecipientsCount = recipientsCount;
            mStorageType = storageType;
            // Only INTERNAL and EXTERNAL_CARD get an indicator; every other storage type clears it
            // to 0.
            switch (storageType) {
                case INTERNAL:
                    mStorageIconRes = R.drawable.list_indicator_internal;
                    break;
                case EXTERNAL_CARD:
                    mStorageIconRes = R.drawable.list_indicator_sdcard;
                    break;
                default:
                    mStorageIconRes = 0;
            }
            forceRedraw = true;
        }
        // Same sequence as updateDimension: adjust children, lay them out, then request their
        // content.
        updateChildItems();
        layoutChildItems();
        invalidatePreviewItemContent();
        invalidateTextViewItemContent(forceRedraw);
    }

    /**
     * Sets up this item to be displayed as an item (non-folder).
     * @param index the index.
     * @param title the title.
     * @param subTitle the sub title.
     * @param previewItem the {@link ListItem} that should be used for the preview image.
     * @param uiItemRequester the {@link UiItemRequester} to use when loading data.
     * @param uri the {@link Uri} of the preview.
     */
    public void setupAsItem(final int index, final String title, final String subTitle,
            final ListItem previewItem, final UiItemRequester uiItemRequester, final Uri uri) {
        final PreviewTypes previewType;
        // A null Uri selects LARGE and uses previewItem; a non-null Uri selects NORMAL and the
        // preview item is dropped.
        if (uri == null) {
            previewType = PreviewTypes.LARGE;
        } else {
            previewType = PreviewTypes.NORMAL;
        }

        if (mPreviewType != previewType) {
            reset();
            mPreviewType = previewType;
        }

        mUiItemRequester = uiItemRequester;
        switch (mPreviewType) {
            case NONE:
                break;
            case LARGE:
                mAlbumPreviewItem = previewItem;
                break;
            case NORMAL:
                mAlbumPreviewItem = null;
                // mUri is stored only in NORMAL mode; in LARGE mode it keeps whatever value it
                // already had, which is null after a mode-change reset.
                mUri = uri;
                break;
        }
        setIndex(index);

        boolean forceRedraw = false;
        // Items have no recipients or storage indicator, so only title and subtitle decide whether
        // the text redraws.
        if (!TextUtils.equals(mTitle, title) || !TextUtils.equals(mSubTitle, subTitle)) {
            mTitle = title;
            mSubTitle = subTitle;
            forceRedraw = true;
        }
        updateChildItems();
        layoutChildItems();
        invalidatePreviewItemContent();
        invalidateTextViewItemContent(forceRedraw);
    }

    @Override
    public void onLoadDone(final PooledTextureData loadedData) {
    }

    @Override
    public void abortAnimations() {
        super.abortAnimations();
        // Clears selection and focus after the base animations stop.
        setIsSelected(false);
        setIsFocused(false);
    }

    @Override
    public void onOverscroll(final float progress) {
        super.onOverscroll(progress);
        // Overscroll is applied inside updateRootTransform, so the transform is rebuilt from the
        // position plus the new overscroll.
        updateRootTransform();
    }

    @Override
    protected void onSelectedChanged() {
        super.onSelectedChanged();
        final boolean selected = isSelected();
        // Background colour and the preview's selected flag follow the selection, then the overlay
        // mesh is refitted to the row.
        mBackgroundItem.updateBackgroundColor(selected);
        if (mPreviewItem != null) {
            mPreviewItem.setFlag(8, selected);
            mPreviewItem.onSelectedChanged();
            updatePreviewItemOverlayMeshDimensions();
        }
        // Attaching the background node only while selected keeps unselected rows free of it.
        if (isSelected()) {
            addChildNode(mBackgroundItem.getBackgroundNode());
        } else {
            removeChildNode(mBackgroundItem.getBackgroundNode());
        }
    }

    @Override
    protected List<ItemInteractionAnimation> createSelectedAnimations() {
        final List<ItemInteractionAnimation> animations = new ArrayList<ItemInteractionAnimation>();
        // Selection animates the row with a spring.
        animations.add(new ListSpringAnimation(this));
        return animations;
    }

    @Override
    protected List<ItemInteractionAnimation> createHighlightAnimations() {
        final List<ItemInteractionAnimation> animations = new ArrayList<ItemInteractionAnimation>();
        // Highlight plays a ripple that works through the shared shader effects.
        animations.add(new ListItemRippleAnimation(this, mDefaultStuff, mEffectContainer));
        return animations;
    }

    private void updateChildItems() {
        final boolean previewItemShouldBePresent = shouldItemHavePreviewImage();
        final boolean textViewItemShouldBePresent = shouldItemHaveText();

        final boolean textViewItemIsPresent = mTextViewItem != null;
        final boolean previewItemIsPresent = mPreviewItem != null;

        // Each child is added both as a child item and as a scene node, and is removed from both
        // before going back to its pool.
        if (textViewItemShouldBePresent && !textViewItemIsPresent) {
            mTextViewItem = (TextItem)mItemPools.getItem(ItemTypes.TEXT);
            // The text child starts at quality -2 and requests the device target quality.
            mTextViewItem.setupItem(-2);
            mTextViewItem.setRequestedQuality(getTargetQuality());
            addChild(mTextViewItem);
            addChildNode(mTextViewItem.getRoot());
        } else if (textViewItemIsPresent && !textViewItemShouldBePresent) {
            mTextViewItem.release();
            removeChild(mTextViewItem);
            removeChildNode(mTextViewItem.getRoot());
            mItemPools.releaseItem(ItemTypes.TEXT, mTextViewItem);
            mTextViewItem = null;
        }

        if (previewItemShouldBePresent && !previewItemIsPresent) {
            // A new preview child takes the row's index, shared effects, aspect-ratio callbacks
            // and touch routing, and has its own background and highlight disabled.
            mPreviewItem = (GridItem)mItemPools.getItem(ItemTypes.IMAGE);
            mPreviewItem.setIndex(getIndex());
            mPreviewItem.setEffectContainer(mEffectContainer);
            mPreviewItem.setAspectRatioChangedListener(this);
            mPreviewItem.setIsBackgroundEnabled(false);
            addChild(mPreviewItem);
            mPreviewItem.setTouchReceiver(this);
            addChildNode(mPreviewItem.getRoot());
            mPreviewItem.setCurrentQuality(-2);
            mPreviewItem.setIsHighlightable(false);
            // Only an ITEM list entry yields an image preview with its cache mime type; anything
            // else, including a folder entry, shows a solid colour.
            if (mAlbumPreviewItem != null && mAlbumPreviewItem.getListType()
                    == ListItemTypes.ITEM) {
                mPreviewItem.setupItem(MediaType.IMAGE, -2);
                final AlbumItem albumItem = (AlbumItem)mAlbumPreviewItem;
                mPreviewItem.setMimeType(albumItem.getCacheMimeType());
            } else {
                // No album view preview.
                mPreviewItem.displaySolidColor();
            }
        } else if (previewItemIsPresent && !previewItemShouldBePresent) {
            // Touch routing is cleared before release, so the pooled item no longer forwards
            // touches to this row.
            mPreviewItem.setTouchReceiver(null);
            mPreviewItem.release();
            removeChild(mPreviewItem);
            removeChildNode(mPreviewItem.getRoot());
            mItemPools.releaseItem(ItemTypes.IMAGE, mPreviewItem);
            mPreviewItem = null;
        }
    }

    private int getTargetQuality() {
        // Tablets request quality 5 and other devices 10.
        return mDefaultStuff.mLayoutSettings.mIsTablet ? 5 : 10;
    }

    private boolean shouldItemHavePreviewImage() {
        // A preview child exists when there is a source entry, a Uri, or a folder icon.
        if (mAlbumPreviewItem != null) {
            return true;
        }
        return (mUri != null || mFolderIconRes != 0);
    }

    private boolean shouldItemHaveText() {
        return !TextUtils.isEmpty(mTitle);
    }

    private void invalidatePreviewItemContent() {
        // Requests run only with a requester and a preview whose quality is below 1, e.g. -2 right
        // after it was fetched from the pool.
        if (mUiItemRequester != null
                && mPreviewItem != null && mPreviewItem.getCurrentQuality() < 1) {
            // Request image if item has been released or a higher quality is needed.
            mPreviewItem.setRequestedQuality(getTargetQuality());
            // Bumping the content version marks the preview's earlier content as out of date.
            mPreviewItem.increaseContentDataVersion();
            if (mAlbumPreviewItem != null && mAlbumPreviewItem.getListType()
                    == ListItemTypes.ITEM) {
                final AlbumItem albumItem = (AlbumItem)mAlbumPreviewItem;
                final boolean isHighlightMovie = albumItem
                        .getSomcMediaType() == SomcMediaType.HIGHLIGHT_MOVIE;
                mPreviewItem.setFileType(0);
                // The high-resolution URI is used with its own identity when non-empty; otherwise
                // the file URI is used with the regular identity.
                String url = albumItem.getHighResUri();
                long id;
                if (!TextUtils.isEmpty(url)) {
                    id = albumItem.getHighResIdentity();
                } else {
                    url = albumItem.getFileUri();
                    id = albumItem.getIdentity();
                }
                mUiItemRequester.requestImage(url, albumItem.getCacheMimeType(), id,
                        MediaType.IMAGE, albumItem.isDrm(), mPreviewItem, false,
                        albumItem.getRotation(), true, isHighlightMovie);
            } else {
                // Without an ITEM entry no image is requested; the preview is set up with an
                // unknown media type instead.
                mPreviewItem.setupItem(MediaType.UNKNOWN, 0);
            }
        }
    }

    private void invalidateTextViewItemContent(final boolean forceRedraw) {
        if (mUiItemRequester != null) {
            if (mTextViewItem != null) {
                if (forceRedraw) {
                    // A forced redraw invalidates the text first, which can lower its current
                    // quality so that the request below is sent.
                    mTextViewItem.invalidate();
                }
                // A text request is sent only for a positive row width and a current quality below
                // the requested one.
                if (getWidth() > 0
                        && mTextViewItem.getCurrentQuality() < mTextViewItem.getRequestedQuality()) {
                    mUiItemRequester.requestGroupInfo(mTextViewItem, mTitle, mSubTitle,
                            mRecipientsCount, mFolderIconRes, mUri, mStorageIconRes);
                }
            }
        }
    }

    private void layoutChildItems() {
        // Both children fill the whole row at the row origin.
        mTmpProperties[0] = 0f;
        mTmpProperties[1] = 0f;
        mTmpProperties[2] =
                mDefaultStuff.mLayoutSettings.mListViewItemWidth;
        mTmpProperties[3] =
                mDefaultStuff.mLayoutSettings.mListViewItemHeight;
        mTmpProperties[5] = 0.0f;
        if (mPreviewItem != null) {
            // The tiny negative z puts the image just behind the text, which sits at z 0.
            mTmpProperties[4] = LIST_ITEM_IMAGE_Z_OFFSET;
            mPreviewItem.updateDimension(mTmpProperties, 1, mViewPortIndex);
        }
        if (mTextViewItem != null) {
            mTmpProperties[4] = 0.0f;
            mTextViewItem.updateDimension(mTmpProperties, 1, mViewPortIndex);
        }
    }

    private void updateRootTransform() {
        // Order matters: reset to identity, translate to the row position, then add overscroll on
        // top.
        mRootTransform.setIdentity();
        mRootTransform.translate(mPos);
        applyOverscroll();
    }

    private void updateBgTransform() {
        // The background node is scaled to the row's size, flat in z.
        mBackgroundItem.getBackgroundNodeTransform().setIdentity();
        mBackgroundItem.getBackgroundNodeTransform().scale(getWidth(), getHeight(), 1f);

    }

    private static boolean isQualityNeeded(final UiItem uiItem) {
        if (uiItem == null) {
            return false;
        }
        final int currentQuality = uiItem.getCurrentQuality();
        // E.g. current 3 with requested 10 is needed; 0, or 10 with requested 10, is not; -2 with
        // requested 10 also counts as needed.
        if (currentQuality == 0
                || currentQuality >= uiItem.getRequestedQuality()) {
            return false;
        }
        return true;
    }

    private void updatePreviewItemOverlayMeshDimensions() {
        if (mPreviewItem != null) {
            // A 400 by 100 row gives a width-to-height ratio of 4, and its height is also given as
            // a fraction of the GL surface height.
            OverlayMesh.updateMeshSelectForList(getWidth() / getHeight(),
                    getHeight() / mDefaultStuff.mLayoutSettings.mGLSurfaceHeight,
                    mDefaultStuff.mLayoutSettings.mFullscreenPlayIconCoverage,
                    mPreviewItem.getOverlayNodeMeshSelect());
        }
    }

    /**
     * NORMAL previews come from a Uri or folder icon, LARGE previews from a list entry.
     */
    private enum PreviewTypes {
        NONE, NORMAL, LARGE
    }

}
