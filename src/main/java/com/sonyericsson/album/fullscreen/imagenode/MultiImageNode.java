/*
 * Shows up to four album items as a two-by-two grid inside one fullscreen scene node. Each item
 * gets its own ImageRendererNode with its own camera and viewport. The constructor maps adapter
 * indices to grid cells through MultiImagePositionSetter, builds the renderers, then adds a
 * background quad sized from the first renderer. That quad is dropped once a renderer reports a
 * loaded preview or the image is released. State arrives through setState, is copied into mState
 * and is pushed into this node's transform and into every renderer. Key, hover and click input
 * move focus between renderers by grid cell, and TalkBack speaks each new focus's caption; most
 * single-image loading and animation hooks do nothing here.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.content.res.Resources;
import android.graphics.RectF;
import android.util.SparseArray;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.PreviewJobConfigFactory;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.fullscreen.imagenode.controller.BaseMediaTypeController;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.multiimage.BorderDrawableController;
import com.sonyericsson.album.fullscreen.multiimage.BorderDrawableSetter;
import com.sonyericsson.album.fullscreen.multiimage.ImageFocusGetter;
import com.sonyericsson.album.fullscreen.multiimage.ImagePositionSetter;
import com.sonyericsson.album.fullscreen.multiimage.TextDrawablePositionSetter;
import com.sonyericsson.album.fullscreen.multiimage.ViewPortSetter;
import com.sonyericsson.album.fullscreen.presentation.ImageCondition;
import com.sonyericsson.album.fullscreen.presentation.ImageLoadedListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Ray;

import java.util.ArrayList;
import java.util.List;

/**
 * Node displaying multiple images from a datasource.
 */
public class MultiImageNode extends ImageNode {
    /**
     * Half-size factor shared by every offset in the position enum: caption, border and image
     * offsets are all half of a size difference, e.g. (400 - 100) * 0.5 = 150.
     */
    private static final float MAGNIFICATION_TO_TRANSLATE_TEXT = 0.5f;

    /**
     * Marks both a missing neighbour cell returned by the focus getters and an item index for
     * which no renderer was found. getIndexFromPositionIndex(INVALID_INDEX) matches no renderer
     * and so also yields INVALID_INDEX.
     */
    private static final int INVALID_INDEX = -1;

    private final DefaultStuff mDefaults;

    private final ImageProvider mProvider;

    /**
     * One renderer per grid cell whose item is an AlbumItem, appended in ascending adapter index
     * order. Element 0 supplies the size, preview and display limits this node reports, so those
     * getters need at least one renderer to exist.
     */
    private final List<ImageRendererNode> mImageRendererNodes = new ArrayList<ImageRendererNode>();

    private final ItemAdapter mAdapter;

    /**
     * Owned state: setState copies values into it instead of keeping the caller's object, and
     * getState returns this same instance.
     */
    private final ImageState mState = new ImageState();

    /**
     * Bounds given to renderers built in setUpRenderer and written into the background node's
     * name; resizeBounds replaces them.
     */
    private float mMaxWidth;

    private float mMaxHeight;

    private final MaterialController mMaterialController;

    private final DisplayInfo mDisplayInfo;

    /**
     * Placeholder quad behind the grid; it is set to null once removed, which is why each use
     * checks for null first.
     */
    private GeometryNode mBackgroundNode;

    /**
     * Caption margin in whole pixels, read from resources and scaled on scalable displays before
     * any renderer is built.
     */
    private int mPxTextMargin;

    private final TalkBackHelper mTalkBackHelper;

    private final MediaTypeController mMediaTypeController;

    /**
     * Index of this node as a whole; separate from the item indices each renderer carries.
     */
    private int mIndex;

    /**
     * Fetched once here and rebuilt in place by every updateTransform call.
     */
    private final Transform mTransform;

    /**
     * Class constructor.
     *
     * @param defaults Default stuff
     * @param imageProvider Image provider
     * @param materialController Material controller
     * @param index index
     * @param maxWidth maxWidth
     * @param maxHeight maxHeight
     * @param displayInfo DisplayInfo instance
     * @param adapter ItemAdapter instance
     */
    MultiImageNode(DefaultStuff defaults, ImageProvider imageProvider,
            MaterialController materialController, int index, float maxWidth, float maxHeight,
            DisplayInfo displayInfo, ItemAdapter adapter) {
        mDefaults = defaults;
        mProvider = imageProvider;
        mMaterialController = materialController;
        mIndex = index;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mDisplayInfo = displayInfo;
        mAdapter = adapter;
        mTransform = getTransform();
        Resources resources = mDefaults.mAndroidContext.getResources();
        // The cast truncates to whole pixels, and the scaled value is truncated again: a 16.0
        // dimension scaled by 1.3 gives 20.8, stored as 20.
        mPxTextMargin = (int)resources.getDimension(
                R.dimen.pdc_select_screen_image_caption_margin);
        mTalkBackHelper = new TalkBackHelper(mDefaults.mAndroidContext);
        if (ScalableDisplayUtils.hasScalableDisplay(mDefaults.mAndroidContext)) {
            mPxTextMargin = (int)(mPxTextMargin *
                    ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mDefaults.mAndroidContext));
        }
        // Receives the touch, hover, scroll and focus callbacks forwarded below.
        mMediaTypeController = new BaseMediaTypeController();
        // Renderers must exist before createGeometry runs, because the background quad takes its
        // size from getWidth and getHeight, which read the first renderer.
        setUpRenderer();
        mBackgroundNode = createGeometry(mMaterialController.createMaterial());
        addChild(mBackgroundNode);
    }

    @Override
    public TextureRef getSharedPreview() {
        // Delegates to the first renderer, the one for the lowest adapter index that produced a
        // renderer.
        return mImageRendererNodes.get(0).getSharedPreview();
    }

    @Override
    public void resizeBounds(float maxWidth, float maxHeight) {
        // Bounds are stored and pushed into every renderer first. The background quad is resized
        // afterwards because its size is read back from the first renderer's new width and height.
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            imageRendererNode.setBounds(maxWidth, maxHeight);
        }
        if (mBackgroundNode != null) {
            Quad backgroundQuad = new Quad(getWidth(), getHeight());
            mBackgroundNode.setMesh(backgroundQuad);
        }
    }

    @Override
    public void setState(ImageState state) {
        mState.set(state);
        // Applies visibility and transform straight away from the copied values.
        updateState();
    }

    @Override
    public void updateState() {
        updateVisibility();
        updateTransform();
    }

    @Override
    public void updateStateWithoutVisibility() {
        // Visibility is left as it was, so a node hidden at near-zero alpha stays hidden here even
        // when the new alpha is higher, until updateState runs.
        updateTransform();
    }

    @Override
    public ImageState getState() {
        return mState;
    }

    @Override
    public int getMaxDisplayWidthPixels() {
        return mImageRendererNodes.get(0).getMaxDisplayWidthPixels();
    }

    @Override
    public int getMaxDisplayHeightPixels() {
        return mImageRendererNodes.get(0).getMaxDisplayHeightPixels();
    }

    @Override
    public int getImageDefaultDisplayWidthPixels() {
        return mImageRendererNodes.get(0).getDefaultDisplayWidthPixels();
    }

    @Override
    public int getImageDefaultDisplayHeightPixels() {
        return mImageRendererNodes.get(0).getDefaultDisplayHeightPixels();
    }

    @Override
    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    /**
     * Width and height come from the first renderer, not from the whole grid.
     */
    @Override
    public float getWidth() {
        return mImageRendererNodes.get(0).getWidth();
    }

    @Override
    public float getHeight() {
        return mImageRendererNodes.get(0).getHeight();
    }

    @Override
    public void setListener(TextureLoadListener listener) {

    }

    /**
     * Each preview-loading overload is a no-op on this node; the only preview event it reacts to
     * comes from its renderers through mPreviewLoadListener.
     */
    @Override
    public void loadPreview() {

    }

    @Override
    public void loadPreview(QualitySteps nodeQualitySteps) {

    }

    @Override
    public void loadPreview(QualitySteps nodeQualitySteps, PreviewJobConfigFactory.Type type,
            int type1) {

    }

    @Override
    public void loadPreviewOnly(QualitySteps nodeQualitySteps) {

    }

    @Override
    public void releaseImage() {
        // Each renderer releases its image, then the media controller is destroyed and the
        // background removed. The renderers stay in the list and remain children of this node.
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            imageRendererNode.releaseImage();
        }
        mMediaTypeController.destroy();
        removeBackground();
    }

    @Override
    public void setImageLoadedListener(ImageLoadedListener listener) {

    }

    @Override
    public void setAutoUpdateResolutionEnabled(boolean enabled) {

    }

    @Override
    public void onItemFocusLost() {
        // Focus changes of the whole item stop or start the media controller; renderer focus is
        // not touched.
        mMediaTypeController.stop();
    }

    @Override
    public void onItemFocused() {
        mMediaTypeController.start();
    }

    @Override
    public boolean isImage() {
        return true;
    }

    @Override
    public AlbumItem getItem() {
        // Reports the item at adapter index 0, which is null when that entry is not an AlbumItem.
        return getAlbumItem(0);
    }

    @Override
    public Object getItemMetadata() {
        // Not supported for this use case.
        return null;
    }

    @Override
    public int getItemSize() {
        // Adapter size, which can be larger than the four cells shown.
        return mAdapter.getSize();
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent dispatchSingleClickEvent(float crossX,
            float crossY, Ray ray) {
        // Renderers are hit-tested in list order and the first hit wins; its item index goes into
        // the image-selected event. A miss on every renderer yields a plain item click.
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            if (imageRendererNode.dispatchSingleClickEvent(crossX, crossY, ray)) {
                return FullscreenClickEventFactory
                        .createImageSelectedEvent(imageRendererNode.getIndex());
            }
        }
        return FullscreenClickEventFactory.createItemClickedEvent();
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent dispatchLongClickEvent(float crossX,
            float crossY, Ray ray) {
        // Not supported for this use case.
        return FullscreenClickEventFactory.createItemLongClickedEvent();
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent dispatchEnterKeyEvent() {
        // Enter follows the focus rules of onKeyEnter, not a hit test.
        return onKeyEnter();
    }

    @Override
    public void onDown(Ray touchRay) {
        // Touch down, up and scroll go straight to the media controller without changing renderer
        // focus.
        mMediaTypeController.onDown(touchRay);
    }

    @Override
    public void onUp() {
        mMediaTypeController.onUp();
    }

    @Override
    public void onScrollStarted() {
        mMediaTypeController.onScrollStarted();
    }

    @Override
    public void onHoverEnter(float crossX, float crossY, Ray ray) {
        // Reuses the renderer's click hit test as a hover test. A hovered renderer gains focus,
        // and has its caption spoken, only if it is not already focused; every renderer not under
        // the pointer loses focus.
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            if (imageRendererNode.dispatchSingleClickEvent(crossX, crossY, ray)) {
                if (!imageRendererNode.isFocused()) {
                    setNodeFocused(imageRendererNode);
                }
            } else {
                if (imageRendererNode.isFocused()) {
                    imageRendererNode.setFocused(false);
                }
            }
        }
        // The media controller hears about the hover only after renderer focus is settled.
        mMediaTypeController.onHoverEnter(ray);
    }

    @Override
    public void onHoverExit(Ray ray) {
        mMediaTypeController.onHoverExit(ray);
    }

    @Override
    public void setFocused(boolean focused) {
        // Only clearing is handled: passing true leaves renderer focus unchanged, because focus is
        // given per renderer by keys, hover or setDefaultFocusedIfNeeded.
        if (!focused) {
            for (ImageRendererNode node : mImageRendererNodes) {
                node.setFocused(false);
            }
        }
    }

    @Override
    public void setAccessibilityFocused(boolean focused) {
        // We only care about changes to not focused.
        if (!focused) {
            setFocused(false);
        }
    }

    @Override
    public boolean onKeyLeft() {
        // A first arrow press with nothing focused only places focus on the left-top cell and
        // counts as handled.
        if (setDefaultFocusedIfNeeded()) {
            return true;
        }
        // The focused renderer's neighbour cell is mapped to an item index. With four items
        // LEFT_TOP holds index 3 and RIGHT_TOP index 2, so Right from LEFT_TOP calls moveFocus(2,
        // 3). An INVALID_INDEX neighbour, or a neighbour cell that has no renderer, returns false.
        int size = mImageRendererNodes.size();
        for (ImageRendererNode node : mImageRendererNodes) {
            if (node.isFocused()) {
                int nextIndex = getIndexFromPositionIndex(node.getImageFocusGetter()
                        .getNextFocusLeftPosition());
                if (nextIndex == INVALID_INDEX) {
                    // No image in that direction.
                    return false;
                } else if (size - 1 >= nextIndex) {
                    // The size check above keeps nextIndex usable as a list position for
                    // mImageRendererNodes.get inside moveFocus.
                    return moveFocus(nextIndex, node.getIndex());
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyRight() {
        // Same flow as onKeyLeft, using the right-hand neighbour.
        if (setDefaultFocusedIfNeeded()) {
            return true;
        }
        int size = mImageRendererNodes.size();
        for (ImageRendererNode node : mImageRendererNodes) {
            if (node.isFocused()) {
                int nextIndex = getIndexFromPositionIndex(node.getImageFocusGetter()
                        .getNextFocusRightPosition());
                if (nextIndex == INVALID_INDEX) {
                    // No image in that direction.
                    return false;
                } else if (size - 1 >= nextIndex) {
                    return moveFocus(nextIndex, node.getIndex());
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp() {
        // Same flow as onKeyLeft, using the upper neighbour.
        if (setDefaultFocusedIfNeeded()) {
            return true;
        }
        int size = mImageRendererNodes.size();
        for (ImageRendererNode node : mImageRendererNodes) {
            if (node.isFocused()) {
                int nextIndex = getIndexFromPositionIndex(node.getImageFocusGetter()
                        .getNextFocusUpPosition());
                if (nextIndex == INVALID_INDEX) {
                    // No image in that direction.
                    return false;
                } else if (size - 1 >= nextIndex) {
                    return moveFocus(nextIndex, node.getIndex());
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown() {
        if (setDefaultFocusedIfNeeded()) {
            return true;
        }
        // With two items only the top row is filled (index 0 at RIGHT_TOP, index 1 at LEFT_TOP),
        // so Down from either finds no renderer below and returns false.
        int size = mImageRendererNodes.size();
        for (ImageRendererNode node : mImageRendererNodes) {
            if (node.isFocused()) {
                int nextIndex = getIndexFromPositionIndex(node.getImageFocusGetter()
                        .getNextFocusDownPosition());
                // Special case, down from right top needs to be left bottom when there are only 3
                // images, since right bottom will be empty.
                if (node.getPositionIndex() ==
                        MultiImagePositionSetter.RIGHT_TOP.getPositionIndex() && size == 3) {
                    // With three items the cells are LEFT_BOTTOM = 0, RIGHT_TOP = 1 and LEFT_TOP =
                    // 2, so Down from RIGHT_TOP (index 1) moves focus to index 0.
                    nextIndex = getIndexFromPositionIndex(MultiImagePositionSetter.LEFT_BOTTOM
                            .getPositionIndex());
                }
                if (nextIndex == INVALID_INDEX) {
                    // No image in that direction.
                    return false;
                } else if (size - 1 >= nextIndex) {
                    return moveFocus(nextIndex, node.getIndex());
                }
            }
        }
        return false;
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent onKeyEnter() {
        // Enter selects the focused renderer's item; with no focus it falls back to a whole-item
        // click, matching the miss case of dispatchSingleClickEvent.
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            if (imageRendererNode.isFocused()) {
                return FullscreenClickEventFactory
                        .createImageSelectedEvent(imageRendererNode.getIndex());
            }
        }
        return FullscreenClickEventFactory.createItemClickedEvent();
    }

    @Override
    public void setGifAnimations(boolean shouldAnimate) {

    }

    @Override
    public void showAnimatedImage(float crossHairX) {

    }

    @Override
    public MediaTypeController getMediaTypeController() {
        return mMediaTypeController;
    }

    @Override
    public boolean hasVisibleContent() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean isZoomEnabled() {
        return true;
    }

    @Override
    public void startSoundPhotoAnimation(FlowControl.Direction direction, boolean refresh) {

    }

    @Override
    public void stopSoundPhotoAnimation() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setPreviewAvailableCondition(ImageCondition condition) {

    }

    private void updateTransform() {
        // Each update starts from identity, then translates, scales x and y uniformly with z left
        // at 1, and rotates about the state's axis, so transforms never pile up across calls.
        mTransform.setIdentity();
        mTransform.translate(mState.mPosition);
        mTransform.scale(mState.mScale, mState.mScale, 1);
        mTransform.rotate(mState.mRotation.mAngle,
                mState.mRotation.mAxis.x, mState.mRotation.mAxis.y, mState.mRotation.mAxis.z);
        // The same alpha, white, scale and position also go to every renderer.
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            imageRendererNode.updateAlphaAndWhite(mState.mAlpha, mState.mWhite);
            imageRendererNode.updateTransform(mState.mScale, mState.mPosition);
        }
    }

    private void updateVisibility() {
        // Alpha below 0.001 counts as invisible: 0.0005 hides the node, 0.001 shows it.
        if (mState.mAlpha < 0.001f) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    private void setUpRenderer() {
        MultiImagePositionSetter position;
        // SparseArray.keyAt walks keys in ascending order, so renderers are created from adapter
        // index 0 upward. They are only added as children after all have been created.
        SparseArray<MultiImagePositionSetter> positionOrder = getPositionOrder();
        int positionOrderSize = positionOrder.size();
        for (int i = 0; i < positionOrderSize; i++) {
            int index = positionOrder.keyAt(i);
            position = positionOrder.get(index);
            // total is the number of cells in use, not the adapter size; it feeds the caption text
            // and the text controller.
            createImageRenderer(position, index, positionOrderSize);
        }
        for (RendererNode rendererNode : mImageRendererNodes) {
            addChild(rendererNode);
        }
    }

    private void createImageRenderer(MultiImagePositionSetter position, int index, int total) {
        // Items that are not AlbumItem get no renderer, which leaves their cell empty and makes
        // the list shorter than the position order.
        AlbumItem indexItem = getAlbumItem(index);
        // Each cell gets its own camera; the position enum later sets that camera's surface size
        // and viewport.
        Camera camera = initCamera();
        if (indexItem != null) {
            List<UiDrawableController> uiDrawableControllers = new ArrayList<UiDrawableController>();
            UiDrawableControllerFactory uiDrawableControllerFactory =
                    new UiDrawableControllerFactory();
            UiDrawableController uiDrawableController =
                    uiDrawableControllerFactory.createPdcTextDrawableController(mDefaults,
                            indexItem, index, total,
                            R.style.Album_TextAppearance_ActionLayer_Subtitle, mPxTextMargin,
                            position);
            String caption = uiDrawableControllerFactory
                    .makePdcCaption(mDefaults.mAndroidContext, index, total);
            // The border controller is only added together with a text controller; when the
            // factory returns null the renderer gets an empty controller list.
            if (uiDrawableController != null) {
                uiDrawableControllers.add(uiDrawableController);
                uiDrawableControllers.add(
                        new BorderDrawableController(mDefaults, camera, position));
            }
            // The same enum constant is passed for every setter role the renderer takes, and the
            // node name comes from the cell, e.g. ImageRendererNode_LEFT_TOP.
            ImageRendererNode imageRendererNode = new ImageRendererNode(
                    "ImageRendererNode_" + position.name(),
                    camera, mProvider, indexItem, mDefaults, mMaterialController, mMaxWidth,
                    mMaxHeight, mDisplayInfo, uiDrawableControllers, position, position, position,
                    position.getPositionIndex(), index, caption, mPreviewLoadListener);
            mImageRendererNodes.add(imageRendererNode);
        }
    }

    private SparseArray<MultiImagePositionSetter> getPositionOrder() {
        SparseArray<MultiImagePositionSetter> positions =
                new SparseArray<MultiImagePositionSetter>();
        // The mapping is reversed: adapter index i goes to cell (count - i - 1). With four or more
        // items index 0 sits at RIGHT_BOTTOM and index 3 at LEFT_TOP. With three, index 0 sits at
        // LEFT_BOTTOM and RIGHT_BOTTOM stays empty; with one, index 0 sits at LEFT_TOP. Entries
        // past the fourth never get a cell.
        int positionsSize = MultiImagePositionSetter.values().length;
        int adapterSize = mAdapter.getSize();
        if (adapterSize >= positionsSize) {
            // At least as many images as positions, so every position is used.
            for (int i = 0; i < positionsSize; i++) {
                positions.put(i, MultiImagePositionSetter.
                        getPositionFromIndex(positionsSize - i - 1));
            }
        } else {
            // Fewer images than positions, so only as many positions as images are used.
            for (int i = 0; i < adapterSize; i++) {
                positions.put(i, MultiImagePositionSetter.
                        getPositionFromIndex(adapterSize - i - 1));
            }
        }
        return positions;
    }

    private AlbumItem getAlbumItem(int index) {
        // A null adapter entry also gives null, since instanceof is false for null.
        AlbumItem indexItem = null;
        Object item = mAdapter.getItem(index);
        if (item instanceof AlbumItem) {
            indexItem = (AlbumItem)item;
        }
        return indexItem;
    }

    private Camera initCamera() {
        // Sized to the engine's current surface, with fixed projection and look-at values shared
        // by every cell.
        Camera camera = new Camera(mDefaults.mScenicEngine.getSurfaceWidth(),
                mDefaults.mScenicEngine.getSurfaceHeight(), true);
        camera.setPerspectiveProjection(1.0f, 100.0f, 35.0f);
        camera.setLookAt(0, 0, 2.0f, 0, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        return camera;
    }

    /**
     * Creates a {@link com.sonyericsson.scenic.GeometryNode} and sets the given material.
     *
     * @param material Material
     * @return a GeometryNode
     */
    private GeometryNode createGeometry(Material material) {
        // The name records the bounds at construction time as floats, e.g.
        // MultiImageNode-1080.0x1920.0.
        GeometryNode geometryNode = new GeometryNode("MultiImageNode-" +
                mMaxWidth + "x" + mMaxHeight);
        // Sized from the first renderer, so renderers must already exist when this runs.
        Quad backgroundQuad = new Quad(getWidth(), getHeight());
        geometryNode.setMesh(backgroundQuad);

        geometryNode.setMaterial(material);
        return geometryNode;
    }

    private void removeBackground() {
        // The null check turns repeated calls into no-ops; both releaseImage and the preview
        // listener call this.
        if (mBackgroundNode != null) {
            removeChild(mBackgroundNode);
            mBackgroundNode = null;
        }
    }

    private int getIndexFromPositionIndex(int positionIndex) {
        // Linear search over at most four renderers. The first renderer whose cell matches wins,
        // and a cell with no renderer, including INVALID_INDEX itself, yields INVALID_INDEX.
        int index = INVALID_INDEX;
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            if (imageRendererNode.getPositionIndex() == positionIndex) {
                index = imageRendererNode.getIndex();
                break;
            }
        }
        return index;
    }

    @Override
    public void updateFocus() {
        for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
            if (imageRendererNode.isFocused()) {
                // Re-apply the focus so the focused node refreshes its state.
                imageRendererNode.setFocused(true);
            }
        }
    }

    private boolean moveFocus(int newFocus, int oldFocus) {
        if (newFocus == oldFocus) {
            // We've already moved focus here. Don't do anything.
            return false;
        }
        // The old renderer loses focus before the new one gains it. Both values are item indices
        // used directly as list positions.
        if (oldFocus != INVALID_INDEX) {
            mImageRendererNodes.get(oldFocus).setFocused(false);
        }
        if (newFocus != INVALID_INDEX) {
            setNodeFocused(mImageRendererNodes.get(newFocus));
            // true tells the key handler that focus moved.
            return true;
        }
        return false;
    }

    private void setNodeFocused(ImageRendererNode node) {
        // Every focus gain through this helper also speaks the renderer's caption text through
        // TalkBack.
        node.setFocused(true);
        mTalkBackHelper.speakText(node.getCaptionText());
    }

    private boolean setDefaultFocusedIfNeeded() {
        // Scans for any focused renderer first. Only when none is focused does it focus the
        // renderer in the LEFT_TOP cell and return true. It returns false when focus already
        // exists or when no renderer holds LEFT_TOP.
        boolean hasFocus = false;
        for (ImageRendererNode node : mImageRendererNodes) {
            if (node.isFocused()) {
                hasFocus = true;
                break;
            }
        }
        if (!hasFocus) {
            for (ImageRendererNode imageRendererNode : mImageRendererNodes) {
                if (imageRendererNode.getPositionIndex() ==
                        MultiImagePositionSetter.LEFT_TOP.getPositionIndex()) {
                    setNodeFocused(imageRendererNode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Contains the positions of the images in the grid.
     */
    private enum MultiImagePositionSetter implements ViewPortSetter, TextDrawablePositionSetter,
            ImagePositionSetter, BorderDrawableSetter, ImageFocusGetter {

        /**
         * Std left top position.
         */
        LEFT_TOP(0) {
            // Caption offset for this cell is +x and -y by half the size difference. For width
            // 400, height 300 and a 100 x 40 rect: x = 200 - 50 = 150 and y = -150 + 20 = -130.
            @Override
            public void setTextUiDrawablePosition(UiLayerDrawable textUiDrawable, float width,
                    float height) {
                RectF rect = textUiDrawable.getRect();
                float xPosition = width * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = -(height * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                // Text gets a z offset of 5e-05, slightly more than the border's 4e-05, so the two
                // layers sit at distinct depths.
                textUiDrawable.getTransform().translate(xPosition, yPosition, 5e-05f);
            }

            @Override
            public void setBorderUiDrawable(UiLayerDrawable uiDrawable, float width, float height) {
                // The border uses the same x and y offsets as the caption for this cell, differing
                // only in z.
                RectF rect = uiDrawable.getRect();
                float xPosition = width * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = -(height * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                uiDrawable.getTransform().translate(xPosition, yPosition, 4e-05f);
            }

            @Override
            public void setImagePosition(Transform transform, float maxWidth, float maxHeight,
                    float renderWidth, float renderHeight) {
                // When the rendered image is narrower or shorter than its bounds, it shifts by
                // half the spare room, +x and -y for this cell; maxWidth 500 and renderWidth 300
                // give a shift of 100. An image filling its bounds is not moved.
                if (renderWidth < maxWidth) {
                    transform.translate(
                            (maxWidth - renderWidth) * MAGNIFICATION_TO_TRANSLATE_TEXT, 0,
                            0);
                }

                if (renderHeight < maxHeight) {
                    transform.translate(0,
                            -((maxHeight - renderHeight) *
                            MAGNIFICATION_TO_TRANSLATE_TEXT),
                            0);
                }
            }

            @Override
            public void setViewPort(Camera camera, int maxDisplayWidthPixels,
                    int maxDisplayHeightPixels, AlbumItem item, LayoutSettings layoutSettings,
                    int gapWidth) {
                // Each cell renders to a half-size surface. At 1080 x 1920 with gapWidth 8 this
                // cell's rectangle starts at (0, 968) and is 532 x 952, reaching y 1920. The right
                // column starts at x 548 and the bottom row ends at y 952, leaving 16 pixels
                // between cells.
                int leftWidth = (maxDisplayWidthPixels / 2);
                int topHeight = (maxDisplayHeightPixels / 2) + gapWidth;
                camera.setSurfaceSize(maxDisplayWidthPixels / 2, maxDisplayHeightPixels / 2);
                LayoutSettings.Rectangle screenViewPort =
                        new LayoutSettings.Rectangle(0, topHeight, leftWidth - gapWidth,
                                maxDisplayHeightPixels / 2 - gapWidth);
                // layoutSettings may adjust the rectangle for the item before it becomes the
                // camera viewport, whose origin is its bottom-left corner.
                LayoutSettings.Rectangle viewPort = layoutSettings.getAdjustedMultiImageViewPort(
                        screenViewPort, maxDisplayWidthPixels, maxDisplayHeightPixels, item);
                camera.setViewPort(viewPort.mLeftBottomX, viewPort.mLeftBottomY,
                        viewPort.mPxWidth, viewPort.mPxHeight);
            }

            // Neighbours for this cell: right to RIGHT_TOP, down to LEFT_BOTTOM, none up or left.
            @Override
            public int getNextFocusRightPosition() {
                return RIGHT_TOP.getPositionIndex();
            }

            @Override
            public int getNextFocusUpPosition() {
                return INVALID_INDEX;
            }

            @Override
            public int getNextFocusDownPosition() {
                return LEFT_BOTTOM.getPositionIndex();
            }

            @Override
            public int getNextFocusLeftPosition() {
                return INVALID_INDEX;
            }
        },
        /**
         * Std right top position.
         */
        RIGHT_TOP(1) {
            // Mirrors LEFT_TOP along x: the same example gives x = -150 and y = -130.
            @Override
            public void setTextUiDrawablePosition(UiLayerDrawable textUiDrawable, float width,
                    float height) {
                RectF rect = textUiDrawable.getRect();
                float xPosition = -(width * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = -(height * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                textUiDrawable.getTransform().translate(xPosition, yPosition, 5e-05f);
            }

            @Override
            public void setBorderUiDrawable(UiLayerDrawable uiDrawable, float width, float height) {
                RectF rect = uiDrawable.getRect();
                float xPosition = -(width * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = -(height * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                uiDrawable.getTransform().translate(xPosition, yPosition, 4e-05f);
            }

            // Spare room shifts the image -x and -y for this cell.
            @Override
            public void setImagePosition(Transform transform, float maxWidth, float maxHeight,
                    float renderWidth, float renderHeight) {
                if (renderWidth < maxWidth) {
                    transform.translate(
                            -((maxWidth - renderWidth) * MAGNIFICATION_TO_TRANSLATE_TEXT),
                            0,
                            0);
                }

                if (renderHeight < maxHeight) {
                    transform.translate(0,
                            -((maxHeight - renderHeight) *
                            MAGNIFICATION_TO_TRANSLATE_TEXT),
                            0);
                }
            }

            @Override
            public void setViewPort(Camera camera, int maxDisplayWidthPixels,
                    int maxDisplayHeightPixels, AlbumItem item, LayoutSettings layoutSettings,
                    int gapWidth) {
                // Starts at x = width / 2 + gap, e.g. 548 for a 1080-wide display with gap 8, at
                // the same y 968 and size 532 x 952 as LEFT_TOP.
                int rightWidth = (maxDisplayWidthPixels / 2) + gapWidth;
                int topHeight = (maxDisplayHeightPixels / 2) + gapWidth;
                camera.setSurfaceSize(maxDisplayWidthPixels / 2, maxDisplayHeightPixels / 2);
                LayoutSettings.Rectangle screenViewPort =
                        new LayoutSettings.Rectangle(rightWidth, topHeight,
                                maxDisplayWidthPixels / 2 - gapWidth,
                                maxDisplayHeightPixels / 2 - gapWidth);
                LayoutSettings.Rectangle viewPort = layoutSettings.getAdjustedMultiImageViewPort(
                        screenViewPort, maxDisplayWidthPixels, maxDisplayHeightPixels, item);
                camera.setViewPort(viewPort.mLeftBottomX, viewPort.mLeftBottomY,
                        viewPort.mPxWidth, viewPort.mPxHeight);
            }

            // Neighbours for this cell: left to LEFT_TOP, down to RIGHT_BOTTOM, none up or right.
            @Override
            public int getNextFocusLeftPosition() {
                return LEFT_TOP.getPositionIndex();
            }

            @Override
            public int getNextFocusUpPosition() {
                return INVALID_INDEX;
            }

            @Override
            public int getNextFocusDownPosition() {
                return RIGHT_BOTTOM.getPositionIndex();
            }

            @Override
            public int getNextFocusRightPosition() {
                return INVALID_INDEX;
            }
        },
        /**
         * Std left bottom position.
         */
        LEFT_BOTTOM(2) {
            // Mirrors LEFT_TOP along y: the same example gives x = 150 and y = 130.
            @Override
            public void setTextUiDrawablePosition(UiLayerDrawable textUiDrawable, float width,
                    float height) {
                RectF rect = textUiDrawable.getRect();
                float xPosition = width * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = height * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                textUiDrawable.getTransform().translate(xPosition, yPosition, 5e-05f);
            }

            @Override
            public void setBorderUiDrawable(UiLayerDrawable uiDrawable, float width, float height) {
                RectF rect = uiDrawable.getRect();
                float xPosition = width * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = height * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                uiDrawable.getTransform().translate(xPosition, yPosition, 4e-05f);
            }

            @Override
            public void setImagePosition(Transform transform, float maxWidth, float maxHeight,
                    float renderWidth, float renderHeight) {
                // Spare room shifts the image +x and +y for this cell.
                if (renderWidth < maxWidth) {
                    transform.translate(
                            (maxWidth - renderWidth) * MAGNIFICATION_TO_TRANSLATE_TEXT,
                            0,
                            0);
                }

                if (renderHeight < maxHeight) {
                    transform.translate(0,
                            (maxHeight - renderHeight) * MAGNIFICATION_TO_TRANSLATE_TEXT,
                            0);
                }
            }

            @Override
            public void setViewPort(Camera camera, int maxDisplayWidthPixels,
                    int maxDisplayHeightPixels, AlbumItem item, LayoutSettings layoutSettings,
                    int gapWidth) {
                // Same x and size as LEFT_TOP, but the rectangle starts at y 0.
                int leftWidth = (maxDisplayWidthPixels / 2);
                int bottomHeight = 0;
                camera.setSurfaceSize(maxDisplayWidthPixels / 2, maxDisplayHeightPixels / 2);
                LayoutSettings.Rectangle screenViewPort =
                        new LayoutSettings.Rectangle(0, bottomHeight, leftWidth - gapWidth,
                                maxDisplayHeightPixels / 2 - gapWidth);
                LayoutSettings.Rectangle viewPort = layoutSettings.getAdjustedMultiImageViewPort(
                        screenViewPort, maxDisplayWidthPixels, maxDisplayHeightPixels, item);
                camera.setViewPort(viewPort.mLeftBottomX, viewPort.mLeftBottomY,
                        viewPort.mPxWidth, viewPort.mPxHeight);
            }

            // Neighbours for this cell: up to LEFT_TOP, right to RIGHT_BOTTOM, none down or left.
            @Override
            public int getNextFocusUpPosition() {
                return LEFT_TOP.getPositionIndex();
            }

            @Override
            public int getNextFocusDownPosition() {
                return INVALID_INDEX;
            }

            @Override
            public int getNextFocusLeftPosition() {
                return INVALID_INDEX;
            }

            @Override
            public int getNextFocusRightPosition() {
                return RIGHT_BOTTOM.getPositionIndex();
            }
        },
        /**
         * Std right bottom position.
         */
        RIGHT_BOTTOM(3) {
            // Both offsets flip against LEFT_TOP: the same example gives x = -150 and y = 130.
            @Override
            public void setTextUiDrawablePosition(UiLayerDrawable textUiDrawable, float width,
                    float height) {
                RectF rect = textUiDrawable.getRect();
                float xPosition = -(width * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = height * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                textUiDrawable.getTransform().translate(xPosition, yPosition, 5e-05f);
            }

            @Override
            public void setBorderUiDrawable(UiLayerDrawable uiDrawable, float width, float height) {
                RectF rect = uiDrawable.getRect();
                float xPosition = -(width * MAGNIFICATION_TO_TRANSLATE_TEXT) + rect.width() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                float yPosition = height * MAGNIFICATION_TO_TRANSLATE_TEXT - rect.height() *
                        MAGNIFICATION_TO_TRANSLATE_TEXT;
                uiDrawable.getTransform().translate(xPosition, yPosition, 4e-05f);
            }

            @Override
            public void setImagePosition(Transform transform, float maxWidth, float maxHeight,
                    float renderWidth, float renderHeight) {
                // Spare room shifts the image -x and +y for this cell.
                if (renderWidth < maxWidth) {
                    transform.translate(
                            -((maxWidth - renderWidth) * MAGNIFICATION_TO_TRANSLATE_TEXT),
                            0,
                            0);
                }

                if (renderHeight < maxHeight) {
                    transform.translate(0,
                            (maxHeight - renderHeight) * MAGNIFICATION_TO_TRANSLATE_TEXT,
                            0);
                }
            }

            @Override
            public void setViewPort(Camera camera, int maxDisplayWidthPixels,
                    int maxDisplayHeightPixels, AlbumItem item, LayoutSettings layoutSettings,
                    int gapWidth) {
                // Starts at (width / 2 + gap, 0), e.g. (548, 0) for a 1080-wide display with gap
                // 8.
                int rightWidth = (maxDisplayWidthPixels / 2) + gapWidth;
                int bottomHeight = 0;
                camera.setSurfaceSize(maxDisplayWidthPixels / 2, maxDisplayHeightPixels / 2);
                LayoutSettings.Rectangle screenViewPort =
                        new LayoutSettings.Rectangle(rightWidth, bottomHeight,
                                maxDisplayWidthPixels / 2 - gapWidth,
                                maxDisplayHeightPixels / 2 - gapWidth);
                LayoutSettings.Rectangle viewPort = layoutSettings.getAdjustedMultiImageViewPort(
                        screenViewPort,
                        maxDisplayWidthPixels, maxDisplayHeightPixels, item);
                camera.setViewPort(viewPort.mLeftBottomX, viewPort.mLeftBottomY,
                        viewPort.mPxWidth, viewPort.mPxHeight);
            }

            // Neighbours for this cell: left to LEFT_BOTTOM, up to RIGHT_TOP, none down or right.
            @Override
            public int getNextFocusLeftPosition() {
                return LEFT_BOTTOM.getPositionIndex();
            }

            @Override
            public int getNextFocusUpPosition() {
                return RIGHT_TOP.getPositionIndex();
            }

            @Override
            public int getNextFocusDownPosition() {
                return INVALID_INDEX;
            }

            @Override
            public int getNextFocusRightPosition() {
                return INVALID_INDEX;
            }
        };

        /**
         * Cell number used for focus lookups and as the key for getPositionFromIndex: 0 left-top,
         * 1 right-top, 2 left-bottom, 3 right-bottom.
         */
        private final int mPositionIndex;

        /**
         * Class constructor, set the position index of each element.
         *
         * @param index position index
         */
        MultiImagePositionSetter(int index) {
            mPositionIndex = index;
        }

        /**
         * Linear lookup by cell number; returns null for numbers outside 0 to 3, which
         * getPositionOrder never asks for.
         */
        static MultiImagePositionSetter getPositionFromIndex(int index) {
            for (MultiImagePositionSetter positionSetter : values()) {
                if (positionSetter.getPositionIndex() == index) {
                    return positionSetter;
                }
            }
            return null;
        }

        /**
         * Get the position index.
         *
         * @return the position index int
         */
        int getPositionIndex() {
            return mPositionIndex;
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when setUpRenderer hands it to each renderer. The first preview from any renderer removes
     * the background, and later calls find it already null.
     */
    private ImageRendererNode.PreviewLoadListener mPreviewLoadListener =
        new ImageRendererNode.PreviewLoadListener() {
            @Override
            public void onPreviewLoaded() {
                // The background is only needed until a preview has been loaded.
                removeBackground();
            }
        };
}
