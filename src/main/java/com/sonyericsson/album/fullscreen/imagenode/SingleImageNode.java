/*
 * Shows one album item (a still image, an animated image, a sound photo or a video) as a
 * fullscreen scene-graph node. It moves from a placeholder background to a decoded preview
 * texture, and then to a full-resolution tiled image or an animated texture. An integer load state
 * moves forward through advanceLoadState and back only through revertLoadState, and each
 * asynchronous callback checks it to decide whether to use a late result or recycle it. Preview
 * decodes go through the ImageProvider and the IQI texture loader and come back in
 * onReceiveTexture. Tiling and animation results come back through onTilerReceived,
 * onAnimatedRequestCompleted and onFrameLoaded. Sound photos wait for both a tiled node and an
 * animated node and then switch between them during playback, while input and focus events go to a
 * media-type controller chosen by the static factories.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.TextureAnimator;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.ImageQualityManager;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.PreviewJobConfig;
import com.sonyericsson.album.fullscreen.PreviewJobConfigFactory;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.fullscreen.imagenode.controller.BaseMediaTypeController;
import com.sonyericsson.album.fullscreen.imagenode.controller.GifController;
import com.sonyericsson.album.fullscreen.imagenode.controller.ManualBurstController;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.imagenode.controller.PdcController;
import com.sonyericsson.album.fullscreen.imagenode.controller.SelectionController;
import com.sonyericsson.album.fullscreen.imagenode.controller.SoundPhotoController;
import com.sonyericsson.album.fullscreen.imagenode.controller.VideoController;
import com.sonyericsson.album.fullscreen.imagenode.video.ImageNodeDrawableFactory;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.fullscreen.multiimage.TextDrawablePositionSetter;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.fullscreen.presentation.ImageCondition;
import com.sonyericsson.album.fullscreen.presentation.ImageLoadedListener;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene node for a single item, built only through the static factories because they attach the
 * media-type or UI drawable controller after construction; releaseImage ends its use, after which
 * mItem is null and methods that read the item, such as getItemSize or onItemFocused, must not be
 * called.
 */
public class SingleImageNode extends ImageNode
        implements ImageProvider.ImageProviderListener, IQITextureLoader.IQITextureListener,
        TextureAnimator.TextureAnimatorListener, UiDrawable.LoadListener {

    private static final int DELAY_MS = 0;
    /**
     * Largest source width and height in pixels that isAnimationAllowed accepts; an animated file
     * 2049 pixels wide is shown as a still preview instead.
     */
    private static final int MAX_ANIMATED_SOURCE_HEIGHT = 2048;
    private static final int MAX_ANIMATED_SOURCE_WIDTH = 2048;
    /**
     * One-step preview quality for the first preview of an animated item; failAnimation compares
     * mPreviewQuality with sAnimationHighQuality by reference, so only these exact instances are
     * recognised.
     */
    private static final QualitySteps sAnimationFastQuality =
            new QualitySteps.Builder()
                    .addQuality(BitmapQuality.MEDIUM_LOW, false).build();
    /**
     * One-step high quality used for sound photos, for reloads of animated items and as the
     * preview-only fallback when animation fails.
     */
    private static final QualitySteps sAnimationHighQuality =
            new QualitySteps.Builder()
                    .addQuality(BitmapQuality.HIGH, false).build();
    /**
     * Passed as the z argument of the controller's setDimension call in refreshController.
     */
    private static final float MEDIA_TYPE_CONTROLLER_Z_OFFSET = 0.0005f;
    private final DisplayInfo mDisplayInfo;

    /**
     * Which sound-photo node should be visible; while a node is still loading, swapToAnimated and
     * swapToTiled only record the choice here, and setSoundPhotoNodeState applies it once both
     * nodes are ready.
     */
    private enum NodeSelect {
        ANIMATED, TILED
    }

    /**
     * Progress of the sound-photo handshake, ordered so that setSoundPhotoNodeState can reject
     * backward moves by comparing numbers: 0 waits for both nodes, 1 and 2 mean one node is ready,
     * and 3 and 4 mean both are ready with one of them showing.
     */
    private interface SoundPhotoState {
        final static int AWAITING_NODES = 0;
        final static int AWAITING_ANIMATED = 1;
        final static int AWAITING_TILED = 2;
        final static int ANIMATED_NODE_SHOWING = 3;
        final static int TILED_NODE_SHOWING = 4;
    }

    // Sequential state enumerations
    private static final int LOADSTATE_NONE = 0;
    /**
     * The numeric order matters: tests such as mLoadState < LOADSTATE_HAS_PREVIEW or >=
     * LOADSTATE_HAS_COMPLETE treat these values as ranges, so inserting a state changes the
     * meaning of each such test.
     */
    private static final int LOADSTATE_AWAITING_PREVIEW = 1;
    private static final int LOADSTATE_AWAITING_PREVIEW_ONLY = 2;
    private static final int LOADSTATE_WAIT_LOAD_COMPLETE = 3;
    private static final int LOADSTATE_PREVIEW_FAILED = 4;
    /**
     * States from HAS_PREVIEW up to, but not including, RELEASED count as visible content and fire
     * the preview-available condition.
     */
    private static final int LOADSTATE_HAS_PREVIEW = 5;
    private static final int LOADSTATE_HAS_PREVIEW_ONLY = 6;
    private static final int LOADSTATE_AWAITING_COMPLETE = 7;
    private static final int LOADSTATE_COMPLETE_FAILED = 8;
    private static final int LOADSTATE_HAS_COMPLETE = 9;
    private static final int LOADSTATE_COMPLETE_READY = 10;
    /**
     * Entered by local videos instead of the complete-image states; because it is above
     * HAS_COMPLETE, the display-size getters report the complete-image fields in this state.
     */
    private static final int LOADSTATE_LOAD_VIDEO_ON_DEMAND = 11;
    private static final int LOADSTATE_RELEASED = 12;

    /**
     * Position, scale, rotation, alpha and white that updateState applies; setState copies into
     * this instance rather than keeping the caller's object.
     */
    private final ImageState mState = new ImageNode.ImageState();

    /**
     * Bounds the content is fitted into, set at construction and by resizeBounds; every quad size
     * is derived from them.
     */
    private float mMaxWidth;
    private float mMaxHeight;

    private final DefaultStuff mDefaults;
    private AlbumItem mItem;
    private int mIndex;

    /**
     * Quad that shows the preview texture; removePreview detaches it but keeps the reference, so
     * refresh and setAutoUpdateResolutionEnabled can attach it again.
     */
    private GeometryNode mPreview;
    private Material mMaterial;
    private UiDrawable mDrawable;
    private UiDrawable mLoadingDrawable;
    private PreviewJobConfig mPreviewJobConfig;
    private QualitySteps mPreviewQuality;
    private GeometryNode mMissingMediaNode;
    private GeometryNode mLoadingInProgressNode;
    private TextureAnimator mTextureAnimator;

    private final MaterialController mMaterialController;
    private final ResourceLoader mResourceLoader;
    private GeometryNode mBackgroundNode;
    private final ImageProvider mProvider;
    /**
     * Latest preview texture, held through Ref; it is also handed to TiledImage and to the video
     * preview drawable.
     */
    private TextureRef mPreviewTexture;
    private int mPreviewTextureWidth;
    private int mPreviewTextureHeight;
    private Texture mAnimatedImageTexture;

    private TextureLoadListener mTextureLoadListener;
    private final Camera mCamera;
    private final DrmListener mDrmListener;
    /**
     * Ids of preview decodes reported as started and not yet finished, so that cancelJobs can
     * cancel them on release.
     */
    private final List<Long> mDecodeJobs = new ArrayList<Long>();
    private final TileDataPool mTileDataPool;
    private final IQITextureLoader mIQITextureLoader;
    private final boolean mHasIntelligentIQI;
    /**
     * Notified once a preview exists; it is not cleared after firing, so each later
     * advanceLoadState below RELEASED calls onFulfilled on it again.
     */
    private ImageCondition mOnPreviewAvailableCondition;
    /**
     * Whether IQI pre-calculation has run for the current preview job config;
     * createPreviewJobConfig resets it.
     */
    private boolean mPreCalculationsDone;
    private PendingSoundPhotoAnimation mPendingSoundPhotoAnimation;
    private boolean mRunAnimations;
    private AnimatedImage mAnimatedImage;
    private Type mNodeType;
    private final ItemAdapterHolder mItemAdapterHolder;
    private ItemAdapterLoader mItemAdapterLoader;
    private ImageLoadedListener mImageLoadedListener;
    private int mSoundPhotoNodeState = SoundPhotoState.AWAITING_NODES;
    private GeometryNode mAnimatedImageNode;
    private TiledImage mImageTile;
    private NodeSelect mNodeSelect = NodeSelect.TILED;
    /**
     * Sound-photo handshake flags: the first of the tiled and animated paths to reach a stage sets
     * the flag, and the second one advances the load state, so HAS_COMPLETE and COMPLETE_READY are
     * entered only after both have arrived.
     */
    boolean mOtherNodeCreated = false;
    boolean mOtherNodeDone = false;

    /**
     * Receives input, focus and dimension updates; it stays a BaseMediaTypeController until a
     * factory replaces it.
     */
    private MediaTypeController mMediaTypeController;

    /**
     * When true, a finished preview immediately triggers loadCompleteImage, and transform updates
     * also recompute tile resolution.
     */
    private boolean mAutoUpdateResolution;
    /**
     * Decoded image of the last quality step only; its source size decides whether animation is
     * allowed and feeds the display-size getters.
     */
    private DecodedImage mDecodedImagePreview;
    private UiDrawableController mUiDrawableController;
    /**
     * When the text drawable controller finishes loading, it is sized to the current bounds and
     * viewport and given the current scale and position, the same steps resizeBounds applies
     * later.
     */
    private final UiDrawableController.UiDrawableListener mUiDrawableListener =
            new UiDrawableController.UiDrawableListener() {
                @Override
                public void onLoaded(UiDrawableController controller) {
                    controller.resize(mMaxWidth, mMaxHeight,
                            mCamera.getViewPortWidth(), mCamera.getViewPortHeight(), 0, 0);
                    controller.updateDimension(mState.mScale, mState.mPosition);
                }
            };
    private int mLoadState;
    /**
     * mNrPreviews is the number of quality steps requested; each arriving texture increments
     * mNrReceivedTextures, and the preview is complete when the two are equal.
     */
    private int mNrPreviews;
    private int mNrReceivedTextures;
    private boolean mIsMissingMedia;
    private boolean mHasScalableDisplay;
    private float mScaleFactor;
    private int mPxTextMargin;
    /**
     * Full image size in pixels, taken from the tiler or from the animated image.
     */
    private int mCompleteImageMaxWidth;
    private int mCompleteImageMaxHeight;


    /**
     * Builds the background node first, whose quad is sized from the preview dimensions while they
     * are still zero. On scalable displays the text margin is scaled: a 24-pixel margin with
     * factor 1.5 becomes 36, truncated to an int.
     */
    private SingleImageNode(DefaultStuff defaults, ImageProvider provider,
            MaterialController materialController, AlbumItem item, int index,
            float width, float height, Camera camera, DrmListener drmListener,
            ResourceLoader resourceLoader, TileDataPool tileDataPool, IQITextureLoader iqiTextureLoader,
            boolean hasIntelligentIQI, DisplayInfo displayInfo, ItemAdapterHolder itemAdapterHolder) {
        mDefaults = defaults;
        mLoadState = LOADSTATE_NONE;
        mItem = item;
        mIndex = index;
        mMaterialController = materialController;
        mResourceLoader = resourceLoader;
        mProvider = provider;
        mMaxWidth = width;
        mMaxHeight = height;
        mCamera = camera;
        mDrmListener = drmListener;
        mTileDataPool = tileDataPool;
        mDisplayInfo = displayInfo;
        mIQITextureLoader = iqiTextureLoader;
        mHasIntelligentIQI = hasIntelligentIQI;
        mItemAdapterHolder = itemAdapterHolder;

        mBackgroundNode = createGeometry(mMaterialController.createMaterial());
        addChild(mBackgroundNode);

        mHasScalableDisplay = ScalableDisplayUtils.hasScalableDisplay(mDefaults.mAndroidContext);
        mPxTextMargin = (int) mDefaults.mAndroidContext
                .getResources().getDimension(R.dimen.pdc_save_screen_image_title_margin);
        if (mHasScalableDisplay) {
            mScaleFactor =
                    ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mDefaults.mAndroidContext);
            mPxTextMargin *= mScaleFactor;
        }

        // The type is tested in the order video, sound photo, provider-reported animation support,
        // so a sound photo that also supports animation is still SOUNDPHOTO.
        if (mItem.getMediaType() == MediaType.VIDEO) {
            mNodeType = Type.VIDEO;
        } else if (mItem.getSomcMediaType() == SomcMediaType.SOUND_PHOTO) {
            mNodeType = Type.SOUNDPHOTO;
        } else if (supportsAnimation()) {
            mNodeType = Type.GIF;
        } else {
            mNodeType = Type.IMAGE;
        }
        // Placeholder controller; the factories call setUpController or setUpSelectionController
        // to replace it, while createWithUiDrawableController leaves it in place.
        mMediaTypeController = new BaseMediaTypeController();
    }

    private void setUpSelectionController() {
        mMediaTypeController = new SelectionController(mDefaults.mAndroidContext,
                mDefaults.mLayoutSettings, this, mState, mMaterialController,
                mResourceLoader, mCamera, mMaxWidth, mMaxHeight);
    }

    /**
     * Picks the controller for the detected type; images that are neither predictive-capture
     * covers nor burst covers keep the base controller.
     */
    private void setUpController() {
        switch (mNodeType) {
            case VIDEO:
                mMediaTypeController = new VideoController(this,
                        mDefaults.mAndroidContext, mResourceLoader, mMaterialController);
                break;
            case SOUNDPHOTO:
                mMediaTypeController = new SoundPhotoController(this, mDefaults.mAndroidContext,
                        mResourceLoader, mMaterialController);
                break;
            case GIF:
                mMediaTypeController = new GifController(this);
                break;
            case IMAGE:
                if (mItem.getSomcMediaType() == SomcMediaType.PREDICTIVE_CAPTURE_COVER) {
                    mMediaTypeController = new PdcController(mDefaults, this, mState,
                            mMaterialController, mResourceLoader, mMaxWidth, mMaxHeight);
                } else if (mItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                    mMediaTypeController = new ManualBurstController(this,
                            mDefaults.mAndroidContext, mResourceLoader, mMaterialController);
                }

                // Each image gets an item adapter loader from the factory, which may return null;
                // loading starts only when the holder has no adapter yet for this file URI, so
                // nodes showing the same file share one adapter.
                mItemAdapterLoader = new ItemAdapterLoaderFactory(mDefaults.mAndroidContext, mItem,
                        mItemAdapterHolder).createLoader();
                if (mItemAdapterLoader != null && mItemAdapterHolder.getItemAdapter(mItem.getFileUri()) == null) {
                    loadItemAdapter();
                }
                break;
        }
    }

    @Override
    public boolean hasVisibleContent() {
        // Either has preview or complete image
        return mPreviewTexture != null || (mLoadState >= LOADSTATE_HAS_PREVIEW && mLoadState < LOADSTATE_RELEASED);
    }

    /**
     * Returns the current preview after Ref.incRef, so the caller holds its own reference
     * alongside the one this node drops with Ref.decRef in releaseImage; the result is null before
     * any preview.
     */
    @Override
    public TextureRef getSharedPreview() {
        TextureRef result = mPreviewTexture;
        Ref.incRef(result);
        return result;
    }

    /**
     * A non-null condition is stored only while no preview exists, and a replaced one is told it
     * will not be handled; once a preview exists, a new condition is ignored without any callback.
     * Passing null clears the stored condition and does not notify it.
     */
    @Override
    public void setPreviewAvailableCondition(ImageCondition condition) {
        if (condition != null) {
            if (mLoadState < LOADSTATE_HAS_PREVIEW) {
                if (mOnPreviewAvailableCondition != null) {
                    // Tell the replaced condition it will not be handled
                    mOnPreviewAvailableCondition.onNotHandled();
                }
                mOnPreviewAvailableCondition = condition;
            }
        } else {
            mOnPreviewAvailableCondition = null;
        }
    }

    @Override
    public void setListener(TextureLoadListener listener) {
        mTextureLoadListener = listener;
    }

    /**
     * An equal state is accepted, so repeated advances do no harm; a backward move throws and must
     * go through revertLoadState.
     */
    private void advanceLoadState(int newState) {
        if (newState < mLoadState) {
            throw new IllegalStateException("Can't switch to a previous state.");
        }

        mLoadState = newState;

        if (mLoadState >= LOADSTATE_HAS_PREVIEW && mLoadState < LOADSTATE_RELEASED && mOnPreviewAvailableCondition != null) {
            // A preview has been added. Inform potential listeners that preview is now available.
            mOnPreviewAvailableCondition.onFulfilled();
        }
    }

    /**
     * Reverting to NONE also resets the received-texture count, recycles the decoded preview and
     * drops the job config, so the next preview request builds a fresh config; a revert to any
     * other state keeps all of these.
     */
    private void revertLoadState(int newState) {
        if(newState > mLoadState) {
            throw new IllegalStateException("Can't switch to next state when reverting.");
        }
        if(newState == LOADSTATE_NONE) {
            mNrReceivedTextures = 0;
            if (mDecodedImagePreview != null){
                mDecodedImagePreview.recycle();
            }
            mDecodedImagePreview = null;
            mPreviewJobConfig = null;
        }
        mLoadState = newState;
    }

    /**
     * Quads are built with a fixed size, so each existing mesh is rebuilt for the new bounds; the
     * tile is resized first because calcWidth and calcHeight read the tile's size once it exists.
     */
    @Override
    public void resizeBounds(float width, float height) {
        setBounds(width, height);

        if (mImageTile != null) {
            mImageTile.resize(width, height);
        }

        if (mBackgroundNode != null) {
            Quad mesh = new Quad(calcWidth(), calcHeight());
            mBackgroundNode.setMesh(mesh);
        }

        if (mPreview != null) {
            Quad mesh = new Quad(calcWidth(), calcHeight());
            mPreview.setMesh(mesh);
            refreshController();
        }
        if (mAnimatedImageNode != null) {
            Quad mesh = new Quad(calcWidth(), calcHeight());
            mAnimatedImageNode.setMesh(mesh);
        }
        if (mDrawable != null) {
            mDrawable.resize(0, 0, 0, calcWidth(), calcHeight(), mMaxWidth, mMaxHeight);
        }
        if (mUiDrawableController != null) {
            mUiDrawableController.resize(mMaxWidth, mMaxHeight,
                    mCamera.getViewPortWidth(), mCamera.getViewPortHeight(), 0, 0);
            mUiDrawableController.updateDimension(mState.mScale, mState.mPosition);
        }
        // The missing-media quad is fitted to its own texture's aspect ratio, not to the preview
        // size.
        if (mMissingMediaNode != null) {
            final Texture texture = mMissingMediaNode.getMaterial().getTexture(0);
            mMissingMediaNode.setMesh(createMissingMediaMesh(texture));
            refreshController();
        }
    }

    /**
     * Called by the IQI loader once per quality step. Each texture replaces the preview on screen,
     * but only the decoded image of the last step is kept and earlier ones are recycled. With two
     * steps, the first texture is shown and its image recycled; the second is kept and moves the
     * state to HAS_PREVIEW, or to HAS_PREVIEW_ONLY after loadPreviewOnly.
     */
    @Override
    public void onReceiveTexture(DecodedImage image, TextureRef textureRef) {
        if (mLoadState < LOADSTATE_COMPLETE_READY) {

            setPreview(textureRef);
            StartupLog.onItemLoaded(this);

            mIsMissingMedia = false;
            if (mMissingMediaNode != null) {
                removeChild(mMissingMediaNode);
            }
            if (mLoadingInProgressNode != null) {
                removeChild(mLoadingInProgressNode);
            }

            // Listeners receive the count before it is incremented, so the first texture is
            // reported as 0.
            if (mTextureLoadListener != null) {
                mTextureLoadListener.onTextureReceived(mNrReceivedTextures);
            }
            if (mImageLoadedListener != null) {
                mImageLoadedListener.onImageLoaded(mIndex);
            }
            mNrReceivedTextures++;
            if (mNrReceivedTextures == mNrPreviews) {
                if (mDecodedImagePreview != null) {
                    throw new RuntimeException("PreviewImage is already set");
                }
                mDecodedImagePreview = image;
                // A preview-only request never moves on to the complete image by itself.
                if (mLoadState == LOADSTATE_AWAITING_PREVIEW_ONLY) {
                    advanceLoadState(LOADSTATE_HAS_PREVIEW_ONLY);
                } else {
                    advanceLoadState(LOADSTATE_HAS_PREVIEW);
                    if (mAutoUpdateResolution) {
                        loadCompleteImage();
                    }
                }
            } else {
                image.recycle();
            }
        } else {
            // Once the complete image is ready, late preview textures are discarded.
            image.recycle();
        }
    }

    @Override
    public void setState(ImageState state) {
        mState.set(state);
        updateState();
    }

    /**
     * Alpha and white go to every material before visibility is decided from alpha, then the
     * transform, and finally the controller dimensions.
     */
    @Override
    public void updateState() {
        updateAlphaAndWhite();
        updateVisibility();
        updateTransform();
        refreshController();
    }

    /**
     * Same as updateState but leaves visibility alone, for callers that manage it themselves.
     */
    @Override
    public void updateStateWithoutVisibility() {
        updateAlphaAndWhite();
        updateTransform();
        refreshController();
    }

    @Override
    public ImageState getState() {
        return mState;
    }

    /**
     * Applies translation, then a uniform scale in x and y with z kept at 1, then rotation. Tile
     * resolution is recomputed only when auto-update is on and the scale differs from 1 by more
     * than 1e-8; at unit scale, or with auto-update off, only tile visibility is refreshed.
     */
    private void updateTransform() {
        Transform transform = getTransform();
        transform.setIdentity();
        transform.translate(mState.mPosition);
        transform.scale(mState.mScale, mState.mScale, 1f);
        transform.rotate(mState.mRotation.mAngle, mState.mRotation.mAxis.x,
                mState.mRotation.mAxis.y, mState.mRotation.mAxis.z);
        if (mImageTile != null && mCamera != null && mAutoUpdateResolution && Math.abs(mState.mScale - 1.0f) > 1.0E-8f) {
            mImageTile.updateResolutionAndVisibility(mCamera, mState.mScale);
        } else if (mImageTile != null) {
            mImageTile.updateVisibility(mCamera);
        }
        if (mUiDrawableController != null) {
            mUiDrawableController.updateDimension(mState.mScale, mState.mPosition);
        }
    }

    /**
     * Full-source pixel width. States HAS_COMPLETE to LOAD_VIDEO_ON_DEMAND return the
     * complete-image width. States HAS_PREVIEW to COMPLETE_FAILED return the preview's source
     * width, except COMPLETE_FAILED, which returns the decoded preview width. Any other state
     * returns 0.
     */
    @Override
    public int getMaxDisplayWidthPixels() {
        if (mLoadState < LOADSTATE_RELEASED) {
            if (mLoadState >= LOADSTATE_HAS_COMPLETE) {
                return mCompleteImageMaxWidth;
            } else if (mLoadState >= LOADSTATE_HAS_PREVIEW) {
                return mLoadState != LOADSTATE_COMPLETE_FAILED
                        ? mDecodedImagePreview.getSourceWidth()
                        :  mDecodedImagePreview.getWidth();
            }
        }
        return 0;
    }

    /**
     * Height counterpart of getMaxDisplayWidthPixels, using the same state ranges.
     */
    @Override
    public int getMaxDisplayHeightPixels() {
        if (mLoadState < LOADSTATE_RELEASED) {
            if (mLoadState >= LOADSTATE_HAS_COMPLETE) {
                return mCompleteImageMaxHeight;
            } else if (mLoadState >= LOADSTATE_HAS_PREVIEW) {
                return mLoadState != LOADSTATE_COMPLETE_FAILED
                        ? mDecodedImagePreview.getSourceHeight()
                        : mDecodedImagePreview.getHeight();
            }
        }
        return 0;
    }
    /**
     * Width at default zoom. With complete data it is the animated width if animation is allowed,
     * otherwise the preview texture width for video and sound photos, otherwise the tile's
     * root-level width. With only a preview it is the decoded preview width. isAnimationAllowed
     * throws when the decoded preview is null.
     */
    @Override
    public int getImageDefaultDisplayWidthPixels() {

        if (mLoadState < LOADSTATE_RELEASED) {
            if (mLoadState >= LOADSTATE_HAS_COMPLETE) {
                return isAnimationAllowed() ? mAnimatedImage.getWidth() : (mNodeType.equals(Type.VIDEO) || mNodeType.equals(Type.SOUNDPHOTO)) ? mPreviewTextureWidth :
                        mImageTile.getRootLevelImageWidth();
            } else if (mLoadState >= LOADSTATE_HAS_PREVIEW) {
                return mDecodedImagePreview.getWidth();
            }
        }
        return 0;
    }

    /**
     * Height counterpart of getImageDefaultDisplayWidthPixels, using the same order of choices.
     */
    @Override
    public int getImageDefaultDisplayHeightPixels() {

        if (mLoadState < LOADSTATE_RELEASED) {
            if (mLoadState >= LOADSTATE_HAS_COMPLETE) {
                return isAnimationAllowed() ? mAnimatedImage.getHeight() : (mNodeType.equals(Type.VIDEO) || mNodeType.equals(Type.SOUNDPHOTO)) ? mPreviewTextureHeight :
                        mImageTile.getRootLevelImageHeight();
            } else if (mLoadState >= LOADSTATE_HAS_PREVIEW) {
                return mDecodedImagePreview.getHeight();
            }
        }
        return 0;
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
     * Moves the item toward its full-resolution form, and does nothing once AWAITING_COMPLETE or
     * any later state is reached, so a COMPLETE_FAILED item is not retried here.
     */
    private void loadCompleteImage() {
        if (mLoadState < LOADSTATE_AWAITING_COMPLETE) {
            // Without a preview, one is requested and WAIT_LOAD_COMPLETE is marked unless the
            // preview already failed; onReceiveTexture then resumes here when auto-update is on.
            // Moving from AWAITING_PREVIEW_ONLY to WAIT_LOAD_COMPLETE also turns a preview-only
            // request into a full one.
            if (mLoadState < LOADSTATE_HAS_PREVIEW) {
                if (mLoadState < LOADSTATE_AWAITING_PREVIEW) {
                    loadPreview();
                }
                if (mLoadState < LOADSTATE_PREVIEW_FAILED) {
                    advanceLoadState(LOADSTATE_WAIT_LOAD_COMPLETE);
                }
            } else if (isImage()) {

                // Missing display rights are reported to the DRM listener, but loading still
                // continues.
                if (mItem.isDrm() && !DrmManager.hasDisplayRights(mItem.getFileUri())) {
                    onDrmNoDisplayRights(mItem);
                }
                if (supportsAnimation()) {
                    // Sound photos load both the animated and the tiled image even when
                    // isAnimationAllowed is false; other animated items that are too large go
                    // through failAnimation instead.
                    boolean awaitCompleteAndTiled = mItem.getSomcMediaType() == SomcMediaType.SOUND_PHOTO;
                    if (isAnimationAllowed() || awaitCompleteAndTiled) {
                        advanceLoadState(LOADSTATE_AWAITING_COMPLETE);
                        if (awaitCompleteAndTiled) {
                            mAnimatedImage = mProvider.loadAnimated(mItem, this, mDecodedImagePreview);
                            mProvider.loadTilable(mItem, this);
                        } else {
                            mAnimatedImage = mProvider.loadAnimated(mItem, this, mDecodedImagePreview);
                        }

                    } else {
                        failAnimation();
                    }
                } else {
                    advanceLoadState(LOADSTATE_AWAITING_COMPLETE);
                    mProvider.loadTilable(mItem, this);
                }
            } else if (mNodeType.equals(Type.VIDEO) && mItem.isLocal()) {
                if (shouldShowPreview(mItem) && mDisplayInfo.getSecondaryDisplay() == null) {
                    advanceLoadState(LOADSTATE_LOAD_VIDEO_ON_DEMAND);
                    updateAnimations(FlowControl.Direction.FORWARD, true);
                }
            }
        }
    }

    private void onDrmNoDisplayRights(AlbumItem item) {
        if (mDrmListener != null) {
            mDrmListener.onNoRights(mItem.getIdentityAsString());
        }
    }

    /**
     * If the preview was not already high quality, the state goes back to NONE and a high-quality
     * preview-only request follows, so the still image becomes the final display. Example: a
     * 4000x3000 GIF fails the 2048 limit after a MEDIUM_LOW preview, is reloaded at HIGH and ends
     * in HAS_PREVIEW_ONLY; a later loadCompleteImage then reaches COMPLETE_FAILED.
     */
    private void failAnimation() {
        if (mPreviewQuality != sAnimationHighQuality) {
            revertLoadState(LOADSTATE_NONE);
            loadPreviewOnly(sAnimationHighQuality);
        } else {
            advanceLoadState(LOADSTATE_COMPLETE_FAILED);
        }
    }

    /**
     * Each loadPreview variant starts a request only from NONE.
     */
    @Override
    public void loadPreview() {
        if (mLoadState < LOADSTATE_AWAITING_PREVIEW) {
            advanceLoadState(LOADSTATE_AWAITING_PREVIEW);
            reloadPreview();
        }
    }

    @Override
    public void loadPreview(QualitySteps qualities) {
        if (mLoadState < LOADSTATE_AWAITING_PREVIEW) {
            advanceLoadState(LOADSTATE_AWAITING_PREVIEW);
            loadQualityPreview(qualities);
        }
    }

    /**
     * Once a request exists, later calls only change the priority of the existing job config.
     */
    @Override
    public void loadPreview(QualitySteps qualities, PreviewJobConfigFactory.Type type, int priority) {
        if (mLoadState < LOADSTATE_AWAITING_PREVIEW) {
            advanceLoadState(LOADSTATE_AWAITING_PREVIEW);
            loadQualityPreview(qualities, type, priority);
        } else {
            mPreviewJobConfig.setPriority(priority);
        }
    }

    @Override
    public void loadPreviewOnly(QualitySteps qualities) {
        if (mLoadState < LOADSTATE_AWAITING_PREVIEW) {
            advanceLoadState(LOADSTATE_AWAITING_PREVIEW_ONLY);
            loadQualityPreview(qualities);
        }
    }

    /**
     * An existing preview quad means a reload, which needs one quality step; a first load uses
     * several steps for local items and the online set for remote ones, with IQI depending on the
     * MIME type. Animated items use the single-step constants: high for sound photos and reloads,
     * fast for a first load.
     */
    private void reloadPreview() {
        if (!supportsAnimation()) {
            boolean useIqi = ImageQualityManager.shouldPreviewWithIQI(mItem.getMimeType());
            // Either reloaded or first preview
            if (mPreview != null) {
                // Reloaded
                loadQualityPreview(ImageQualityManager.getSingleQuality(useIqi));
            } else if (mItem.isLocal()) {
                // First preview and item is local
                loadQualityPreview(ImageQualityManager.getMultiQuality(useIqi));
            } else {
                // First preview and item is
                // located remote or not cached
                loadQualityPreview(ImageQualityManager.getOnlineMultiQuality(useIqi));
            }
        } else {
            if (mNodeType.equals(Type.SOUNDPHOTO)) {
                loadQualityPreview(sAnimationHighQuality);
            } else if (mPreview != null) {
                loadQualityPreview(sAnimationHighQuality);
            } else {
                loadQualityPreview(sAnimationFastQuality);
            }
        }
    }

    /**
     * Always submits a job, reusing any config that already exists.
     */
    private void loadQualityPreview(QualitySteps qualities) {
        createPreviewJobConfig(qualities, PreviewJobConfigFactory.Type.FULLSCREEN);
        mProvider.loadPreview(mPreviewJobConfig);
    }

    /**
     * Submits a job only when no config exists yet; otherwise it only raises or lowers the
     * priority of the pending one.
     */
    private void loadQualityPreview(QualitySteps qualities, PreviewJobConfigFactory.Type type, int priority) {
        if (mPreviewJobConfig != null) {
            mPreviewJobConfig.setPriority(priority);
        } else {
            createPreviewJobConfig(qualities, type);
            mPreviewJobConfig.setPriority(priority);
            mProvider.loadPreview(mPreviewJobConfig);
        }
    }

    /**
     * Updates the expected step count and quality and resets pre-calculation on every call, but
     * builds a config only when none exists; revertLoadState to NONE and releaseImage clear it.
     */
    private void createPreviewJobConfig(QualitySteps qualities, PreviewJobConfigFactory.Type type) {
        mNrPreviews = qualities.size();
        mPreCalculationsDone = false;
        mPreviewQuality = qualities;
        if (mPreviewJobConfig == null) {
            mPreviewJobConfig = PreviewJobConfigFactory.createPreviewJobConfig(mItem, this, qualities,
                    mHasIntelligentIQI, type);
        }
    }

    @Override
    public float getWidth() {
        return calcWidth();
    }

    @Override
    public float getHeight() {
        return calcHeight();
    }

    /**
     * Called when the full-resolution tiler is available; results that arrive after release are
     * ignored.
     */
    @Override
    public void onTilerReceived(ImageProvider.Tiler tiler) {
        if (mLoadState < LOADSTATE_RELEASED) {
            // For sound photos, only the second of the tiler and the animated image to arrive
            // advances to HAS_COMPLETE.
            if (mNodeType == Type.SOUNDPHOTO) {
                if (mOtherNodeCreated) {
                    advanceLoadState(LOADSTATE_HAS_COMPLETE);
                } else {
                    mOtherNodeCreated = true;
                }
            } else {
                advanceLoadState(LOADSTATE_HAS_COMPLETE);
            }

            mCompleteImageMaxWidth = tiler.getImageWidth();
            mCompleteImageMaxHeight = tiler.getImageHeight();

            // IQI is turned off whenever a secondary display is present.
            boolean useIqi = mIQITextureLoader.isIqiEnabled();
            if (mDisplayInfo.hasSecondaryDisplay()){
                useIqi = false;
            }
            int loadingOptions;
            // Loading options are leaner when low-memory tiling applies, and they differ with and
            // without IQI.
            boolean highRes = FullscreenUtil.requiresLowMemoryTiling(mCompleteImageMaxWidth, mCompleteImageMaxHeight);
            // Images that need low-memory tiling get the lean options, and each size class picks
            // its IQI or preview-using variant from useIqi.
            if (highRes) {
                loadingOptions = useIqi ? TiledImage.LOADING_OPTIONS_LOW_MEM
                        : TiledImage.LOADING_OPTIONS_LOW_MEM_USE_PREVIEW;
            } else {
                loadingOptions = useIqi ? TiledImage.LOADING_OPTIONS_BEST_QUALITY
                        : TiledImage.LOADING_OPTIONS_BEST_QUALITY_USE_PREVIEW;
            }

            // The tile receives the current preview texture and the item's rotation along with the
            // chosen loading options.
            mImageTile = new TiledImage(mMaterialController, tiler, mMaxWidth, mMaxHeight,
                    mDisplayInfo, mTileDataPool, mPreviewTexture, mIQITextureLoader, mItem.getRotation(), loadingOptions);

            // For sound photos, the node becomes ready only if the animated side finished first;
            // otherwise the tile is shown in the meantime, provided the tiled node is selected.
            if (mNodeType == Type.SOUNDPHOTO) {
                if (mOtherNodeDone) {
                    advanceLoadState(LOADSTATE_COMPLETE_READY);
                    setSoundPhotoNodeState(mNodeSelect == NodeSelect.TILED ?
                            SoundPhotoState.TILED_NODE_SHOWING : SoundPhotoState.ANIMATED_NODE_SHOWING);
                } else {
                    mOtherNodeDone = true;
                    setSoundPhotoNodeState(SoundPhotoState.AWAITING_ANIMATED);
                }
            } else {
                // Other items show the tile at once and drop the preview quad and any video
                // drawable.
                advanceLoadState(LOADSTATE_COMPLETE_READY);
                addChild(mImageTile);
                removePreview();
                removeDrawable();
            }

            if (mAutoUpdateResolution) {
                mImageTile.updateResolutionAndVisibility(mCamera, mState.mScale);
            }

            // Applies the current alpha, white, visibility and transform to the new tile.
            updateState();
        }
    }

    /**
     * A failed tiler leaves the preview on screen as the final display.
     */
    @Override
    public void onTilerFailed(AlbumItem item) {
        if (mLoadState < LOADSTATE_RELEASED) {
            advanceLoadState(LOADSTATE_COMPLETE_FAILED);
        }
    }

    @Override
    public void onCancelTexture(DecodedImage decodedImage) {
    }

    /**
     * Creates the texture and animator driven from the animated image. Items other than sound
     * photos start or stop it according to mRunAnimations; sound photos only play an animation
     * already requested through startSoundPhotoAnimation.
     */
    @Override
    public void onAnimatedRequestCompleted() {
        if (mLoadState < LOADSTATE_COMPLETE_READY) {
            if (mAnimatedImage != null) {
                mCompleteImageMaxWidth = mAnimatedImage.getWidth();
                mCompleteImageMaxHeight = mAnimatedImage.getHeight();
                mAnimatedImageTexture = new Texture();
                mTextureAnimator = new TextureAnimator(mAnimatedImage, mAnimatedImageTexture, this);
                if (!mNodeType.equals(Type.SOUNDPHOTO)) {
                    updateAnimations(FlowControl.Direction.FORWARD, true);
                } else if (mPendingSoundPhotoAnimation != null) {
                    mPendingSoundPhotoAnimation.play();
                }
                if(mNodeType == Type.SOUNDPHOTO){
                    if (mOtherNodeCreated) {
                        advanceLoadState(LOADSTATE_HAS_COMPLETE);
                    } else {
                        mOtherNodeCreated = true;
                    }
                } else {
                    advanceLoadState(LOADSTATE_HAS_COMPLETE);
                }
            }
        }
    }

    /**
     * Only the first decoded frame counts: it creates the animated node, and that node being
     * non-null stops later frames from repeating the work.
     */
    @Override
    public void onFrameLoaded(int progress) {
        if (mLoadState < LOADSTATE_COMPLETE_READY && mAnimatedImageNode == null) {
            displayAnimated();
            if (mNodeType == Type.SOUNDPHOTO) {
                if (mOtherNodeDone) {
                    advanceLoadState(LOADSTATE_COMPLETE_READY);
                    setSoundPhotoNodeState(mNodeSelect == NodeSelect.ANIMATED ?
                            SoundPhotoState.ANIMATED_NODE_SHOWING : SoundPhotoState.TILED_NODE_SHOWING);
                } else {
                    mOtherNodeDone = true;
                    setSoundPhotoNodeState(SoundPhotoState.AWAITING_TILED);
                }
            } else {
                advanceLoadState(LOADSTATE_COMPLETE_READY);
            }
        }
    }

    @Override
    public void onTextureAbort() {
    }

    /**
     * When sound-photo playback stops, the tiled node is shown again.
     */
    @Override
    public void onAnimationStop() {
        if (mNodeType == Type.SOUNDPHOTO && mLoadState < LOADSTATE_RELEASED)
            swapToTiled();
    }

    @Override
    public void onPreviewDecodingStarted(long jobId) {
        addJob(jobId);
    }

    /**
     * Handles one decoded preview step; after COMPLETE_READY the result is only recycled.
     */
    @Override
    public void onPreviewReceived(DecodedImage result, PhotoParameters parameters,
                                  boolean usedIqi, long jobId) {
        removeJob(jobId);
        if (mLoadState < LOADSTATE_COMPLETE_READY) {
            if (result != null) {
                // A rotation of -1 marks it as unknown, so the decoded source rotation is adopted.
                if (mItem.getRotation() == -1) {
                    mItem.setRotation(result.getSourceRotation());
                }

                // IQI pre-calculation runs at most once per job config and only for ARGB_8888
                // bitmaps; a step with another bitmap config leaves it for the next step.
                if (isImage() && !mPreCalculationsDone) {
                    if (result.getData().getConfig() == Bitmap.Config.ARGB_8888) {
                        mIQITextureLoader.preCalculate(parameters, result.getData(),
                                result.getWidth(), result.getHeight());
                        mPreCalculationsDone = true;
                    }
                }

                // Either loader returns the texture through onReceiveTexture along with the
                // decoded image.
                if (usedIqi) {
                    mIQITextureLoader.load(result, this, 0);
                } else {
                    mIQITextureLoader.loadUsingNoIqi(result, this, 0);
                }
            } else {
                // A null result ends the preview attempt in PREVIEW_FAILED, which
                // loadCompleteImage treats as a reason not to wait any longer.
                advanceLoadState(LOADSTATE_PREVIEW_FAILED);
            }
        } else if (result != null) {
            result.recycle();
        }
    }

    /**
     * Ignored after release; otherwise falls back to a high-quality still through failAnimation.
     */
    @Override
    public void onAnimatedRequestFailed() {
        if (mLoadState < LOADSTATE_RELEASED) {
            failAnimation();
        }
    }

    /**
     * The condition is told of the failure even after release, while the broken-image placeholder
     * is added only while the node is still live and has no preview quad.
     */
    @Override
    public void onPreviewFailed(long jobId) {
        if (mOnPreviewAvailableCondition != null) {
            mOnPreviewAvailableCondition.onPreviewFailed();
        }
        removeJob(jobId);

        if (mLoadState < LOADSTATE_RELEASED) {
            setBrokenImage();
        }
    }

    /**
     * Ignores drawables that are no longer the pending one, such as one replaced by a later
     * loadDrawable call. The loaded drawable replaces the preview quad and any previous drawable,
     * is sized like the preview and blends the same way.
     */
    @Override
    public void onLoaded(UiDrawable drawable) {
        if (mLoadingDrawable == drawable) {
            mLoadingDrawable = null;
            removePreview();
            removeDrawable();
            mDrawable = drawable;
            addChild(mDrawable);
            mDrawable.resize(0, 0, 0, calcWidth(), calcHeight(), mMaxWidth, mMaxHeight);
            FlowControl flowControl = mDrawable.getFlowControl();
            if (flowControl != null) {
                flowControl.start();
            }
            if (shouldShowPreview(mItem)) {
                refreshController();
            }

            RenderState renderState = mDrawable.getRenderState();
            renderState.setBlendEnabled(true);
            renderState.setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            renderState.setDepthTestEnabled(false);
        }
    }

    @Override
    public boolean isZoomEnabled() {
        // Disable zoom for missing media and videos
        return !mIsMissingMedia && mItem.getMediaType() != MediaType.VIDEO;
    }


    /**
     * Enabling requests the complete image before setting the flag; if the preview is still
     * missing, the flag is already true when onReceiveTexture later checks it. Disabling from
     * HAS_COMPLETE or later drops the tile and animation and returns to the preview at
     * HAS_PREVIEW.
     */
    @Override
    public void setAutoUpdateResolutionEnabled(boolean enabled) {
        if (enabled) {
            loadCompleteImage();
            mAutoUpdateResolution = true;
            if (mImageTile != null && mCamera != null) {
                mImageTile.updateResolutionAndVisibility(mCamera, mState.mScale);
            }
        } else {
            if(mLoadState >= LOADSTATE_HAS_COMPLETE) {
                unloadTilingAndAnimation();
                revertLoadState(LOADSTATE_HAS_PREVIEW);
                removePreview();
                if (shouldShowPreview(mItem)) {
                    addChild(mPreview);
                }
            }
            mAutoUpdateResolution = false;
        }
    }

    /**
     * Jobs are cancelled while mItem is still set, because cancelTilerCreation needs it, and the
     * state moves to RELEASED before resources are freed, so late callbacks recycle or ignore
     * their results.
     */
    @Override
    public void releaseImage() {
        if (mPreviewJobConfig != null) {
            mPreviewJobConfig = null;
        }
        cancelJobs();

        if (mItemAdapterLoader != null) {
            mItemAdapterLoader.cancel(true);
        }
        advanceLoadState(LOADSTATE_RELEASED);
        mPreviewTexture = Ref.decRef(mPreviewTexture);

        if (mDecodedImagePreview != null){
            mDecodedImagePreview.recycle();
        }
        removeBackground();
        removePreview();
        mPreview = null;
        removeDrawable();
        mItem = null;
        if (mImageTile != null) {
            removeChild(mImageTile);
            mImageTile.releaseImage();
            mImageTile = null;
        }
        mPendingSoundPhotoAnimation = null;
        if (mTextureAnimator != null) {
            mTextureAnimator.close();
            mTextureAnimator = null;
        }
        mAnimatedImage = null;
        if (mAnimatedImageNode != null) {
            removeChild(mAnimatedImageNode);
            mAnimatedImageNode = null;
            mAnimatedImageTexture = null;
        }

        // The controller is destroyed here, so no input should be forwarded to this node after
        // release.
        mMediaTypeController.destroy();

        if (mMissingMediaNode != null) {
            removeChild(mMissingMediaNode);
            mMissingMediaNode = null;
        }
        if (mLoadingInProgressNode != null) {
            removeChild(mLoadingInProgressNode);
            mLoadingInProgressNode = null;
        }
        if (mUiDrawableController != null) {
            mUiDrawableController.destroy();
        }

        mMaterial = null;
        mDecodedImagePreview = null;
        mIsMissingMedia = false;
        mImageLoadedListener = null;
    }

    @Override
    public void onItemFocusLost() {
        mMediaTypeController.stop();
    }

    /**
     * Each time the item gains focus, remaining DRM display rights are consumed before the
     * controller starts.
     */
    @Override
    public void onItemFocused() {
        final AlbumItem item = mItem;
        if (mItem.isDrm()) {
            onDrmItemFocused(item);
        }
        mMediaTypeController.start();
    }

    private void onDrmItemFocused(AlbumItem item) {
        final String fileUri = item.getFileUri();
        if (DrmManager.hasDisplayRights(fileUri)) {
            DrmManager.consumeDisplayRights(fileUri);
        }
    }

    @Override
    public AlbumItem getItem() {
        return mItem;
    }

    /**
     * Returns 0 until the item adapter for this file has been loaded into the holder.
     */
    @Override
    public int getItemSize() {
        ItemAdapter itemAdapter = mItemAdapterHolder.getItemAdapter(mItem.getFileUri());
        return itemAdapter == null ? 0 : itemAdapter.getSize();
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent dispatchSingleClickEvent(float x, float y, Ray ray) {
        return  createClickEvent(ray, FullscreenClickEventFactory.createItemClickedEvent());

    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent dispatchLongClickEvent(float x, float y, Ray ray) {
        return createClickEvent(ray, FullscreenClickEventFactory.createItemLongClickedEvent());
    }

    /**
     * Returns null unless the controller handles the key.
     */
    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent dispatchEnterKeyEvent() {
        if (mMediaTypeController.dispatchEnterKeyEvent()) {
            return mMediaTypeController.getClickEvent();
        }
        return null;
    }

    /**
     * Direction keys are never consumed by this node, and the same holds for the other three key
     * handlers.
     */
    @Override
    public boolean onKeyDown() {
        return false;
    }

    @Override
    public boolean onKeyUp() {
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        return false;
    }

    @Override
    public void onDown(Ray ray) {
        mMediaTypeController.onDown(ray);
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
    public void onHoverEnter(float xPixels, float yPixels, Ray ray) {
        mMediaTypeController.onHoverEnter(ray);
    }

    @Override
    public void onHoverExit(Ray ray) {
        mMediaTypeController.onHoverExit(ray);
    }

    @Override
    public void setFocused(boolean focused) {
        mMediaTypeController.setFocused(focused);
    }

    @Override
    public void setAccessibilityFocused(boolean focused) {
        mMediaTypeController.setAccessibilityFocused(focused);
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent onKeyEnter() {
        return FullscreenClickEventFactory.createItemClickedEvent();
    }

    /**
     * Restores the preview and reloads the complete image. Example: from COMPLETE_READY the
     * preview is attached again, the state reverts to HAS_PREVIEW, the tile is released and
     * loadCompleteImage starts tiling anew. From COMPLETE_FAILED or HAS_PREVIEW_ONLY it only
     * reverts to HAS_PREVIEW, with no reload.
     */
    @Override
    public void refresh() {
        int loadState = this.mLoadState;
        if (loadState > LOADSTATE_HAS_PREVIEW) {
            removePreview();
            if (shouldShowPreview(mItem)) {
                addChild(mPreview);
            }
            revertLoadState(LOADSTATE_HAS_PREVIEW);
        }
        if (loadState >= LOADSTATE_HAS_COMPLETE) {
            unloadTilingAndAnimation();
            loadCompleteImage();
        }
    }

    /**
     * True for everything except video, including GIFs and sound photos.
     */
    @Override
    public boolean isImage() {
        return !mNodeType.equals(Type.VIDEO);
    }

    /**
     * Sound photos use their own start and stop methods, and HDR items never change the animation
     * flag here.
     */
    @Override
    public void setGifAnimations(boolean runAnimations) {
        if (!mNodeType.equals(Type.SOUNDPHOTO) && !mItem.isHdr()) {
            mRunAnimations = runAnimations;
            updateAnimations(FlowControl.Direction.FORWARD, true);
        }
    }

    /**
     * If the animator is not built yet, the request is stored and replayed by
     * onAnimatedRequestCompleted.
     */
    @Override
    public void startSoundPhotoAnimation(FlowControl.Direction direction, boolean loop) {
        if (mNodeType.equals(Type.SOUNDPHOTO)) {
            mRunAnimations = true;
            if (mTextureAnimator != null) {
                mTextureAnimator.start(direction, loop);
            } else {
                mPendingSoundPhotoAnimation = new PendingSoundPhotoAnimation(direction, loop);
            }
        }
    }

    @Override
    public void stopSoundPhotoAnimation() {
        if (mNodeType.equals(Type.SOUNDPHOTO)) {
            mRunAnimations = false;
            if (mTextureAnimator != null) {
                mTextureAnimator.stop();
            }
        }
    }

    /**
     * Steps the animation to the given fraction and shows the tiled node within 0.01 of either
     * end. Example: 0.005 and 0.995 show the tiled node, and 0.5 shows the animated one.
     */
    @Override
    public void showAnimatedImage(float percent) {
        if (mTextureAnimator != null && mNodeType.equals(Type.SOUNDPHOTO)) {
            mTextureAnimator.step(percent);
            // Show the tiled node at either end of the animation
            if (percent < 0.01f || 1.0f - percent < 0.01f) {
                swapToTiled();
            } else {
                swapToAnimated();
            }
        }
    }

    @Override
    public MediaTypeController getMediaTypeController() {
        return mMediaTypeController;
    }

    @Override
    public Object getItemMetadata() {
        return mMediaTypeController.getMetadata();
    }

    /**
     * If the controller does not handle the click, the generic event is returned; otherwise its
     * own event is used when non-null. Predictive-capture covers return the controller's event
     * only after their item adapter has loaded.
     */
    private FullscreenClickEventFactory.FullScreenClickEvent createClickEvent(Ray ray,
            FullscreenClickEventFactory.FullScreenClickEvent event) {

        if (!mMediaTypeController.dispatchSingleClickEvent(ray)) {
            return event;
        }

        final FullscreenClickEventFactory.FullScreenClickEvent mediatypeClickEvent =
                mMediaTypeController.getClickEvent();
        FullscreenClickEventFactory.FullScreenClickEvent clickEvent =
                mediatypeClickEvent == null ? event : mediatypeClickEvent;

        if (mItem.getSomcMediaType() == SomcMediaType.PREDICTIVE_CAPTURE_COVER) {
            if (mItemAdapterHolder.getItemAdapter(mItem.getFileUri()) != null) {
                return clickEvent;
            } else {
                return event;
            }
        }

        return clickEvent;
    }

    /**
     * Not selected while no item adapter is loaded for this file.
     */
    @Override
    public boolean isSelected() {
        ItemAdapter itemAdapter = mItemAdapterHolder.getItemAdapter(mItem.getFileUri());
        return itemAdapter == null ? false : itemAdapter.isSelected(getIndex());
    }


    @Override
    public void updateFocus() {

    }

    @Override
    public void setImageLoadedListener(ImageLoadedListener imageLoadedListener) {
        mImageLoadedListener = imageLoadedListener;
    }


    /**
     * Resets the sound-photo handshake along with the tile and animator, so a following
     * loadCompleteImage waits for both nodes again and shows the tiled one by default.
     */
    private void unloadTilingAndAnimation() {
        mSoundPhotoNodeState = SoundPhotoState.AWAITING_NODES;
        if (mImageTile != null) {
            removeChild(mImageTile);
            mImageTile.releaseImage();
            mImageTile = null;
        }
        if (mTextureAnimator != null) {
            mTextureAnimator.close();
            mTextureAnimator = null;
        }
        if (mAnimatedImageNode != null) {
            removeChild(mAnimatedImageNode);
            mAnimatedImageNode = null;
            mAnimatedImageTexture = null;
        }
        mOtherNodeDone = false;
        mOtherNodeCreated = false;
        mNodeSelect = NodeSelect.TILED;
    }

    private void addJob(long jobId) {
        mDecodeJobs.add(jobId);
    }

    /**
     * Removes only the first entry with this id, and ids that are not found are ignored.
     */
    private void removeJob(long jobId) {
        for (int i = 0, n = mDecodeJobs.size(); i < n; i++) {
            if (mDecodeJobs.get(i) == jobId) {
                mDecodeJobs.remove(i);
                break;
            }
        }
    }

    /**
     * Cancels tiler creation for the item and every decode still recorded, then empties the list.
     */
    private void cancelJobs() {
        mProvider.cancelTilerCreation(mItem);
        for (int i = 0, n = mDecodeJobs.size(); i < n; i++) {
            long jobId = mDecodeJobs.get(i);
            mProvider.cancelJob(jobId);
        }
        mDecodeJobs.clear();
    }

    private void setBounds(float width, float height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /**
     * Uses the tile's size once a tile exists; before that, the size comes from SizeUtils using
     * the bounds and the preview texture size, both of which are zero before any preview.
     */
    private float calcWidth() {
        if (mImageTile != null) {
            return mImageTile.getWidth();
        }
        return SizeUtils.getAspectWidth(mMaxWidth, mMaxHeight,
                mPreviewTextureWidth, mPreviewTextureHeight);
    }

    private float calcHeight() {
        if (mImageTile != null) {
            return mImageTile.getHeight();
        }
        return SizeUtils.getAspectHeight(mMaxWidth, mMaxHeight,
                mPreviewTextureWidth, mPreviewTextureHeight);
    }

    /**
     * Cancels requests on both the pending and the loaded drawable before detaching them.
     */
    private void removeDrawable() {
        if (mLoadingDrawable != null) {
            mLoadingDrawable.cancelRequests();
            removeChild(mLoadingDrawable);
            mLoadingDrawable = null;
        }
        if (mDrawable != null) {
            mDrawable.cancelRequests();
            removeChild(mDrawable);
            mDrawable = null;
        }
    }

    private void removePreview() {
        if (mPreview != null) {
            removeChild(mPreview);
        }
    }

    private void removeBackground() {
        if (mBackgroundNode != null) {
            removeChild(mBackgroundNode);
            mBackgroundNode = null;
        }
    }

    /**
     * Only one drawable load is pending at a time; the previous request is cancelled, and onLoaded
     * ignores it if it still reports back.
     */
    private void loadDrawable(UiDrawable drawable) {
        if (mLoadingDrawable != null) {
            mLoadingDrawable.cancelRequests();
        }
        mLoadingDrawable = drawable;
        drawable.load(this);
    }

    /**
     * Makes the given texture the preview: it removes the placeholder background, keeps the
     * texture through Ref, builds an external-OES or normal material and a new quad, and replaces
     * any old preview quad and drawable. The quad is attached only if DRM allows display.
     */
    private void setPreview(TextureRef ref) {
        removeBackground();
        mPreviewTexture = Ref.assign(mPreviewTexture, ref);
        Texture texture = ref.get();
        mPreviewTextureWidth = texture.getWidth();
        mPreviewTextureHeight = texture.getHeight();

        // GL_TEXTURE_EXTERNAL_OES
        if (texture.getTarget() == 36197) {
            mMaterial = mMaterialController.createMaterialForExternal(texture);
        } else {
            mMaterial = mMaterialController.createMaterial(texture);
        }

        Matrix4 textureMatrix = new Matrix4();
        // A texture matrix is applied only when the reference provides one.
        if (ref.getTextureMatrix(textureMatrix)) {
            mMaterialController.setTextureMatrix(mMaterial, textureMatrix);
        }

        GeometryNode preview = createGeometry(mMaterial);
        removePreview();
        removeDrawable();
        mPreview = preview;
        mMaterialController.setAlpha(mMaterial, mState.mAlpha);
        mMaterialController.setWhite(mMaterial, mState.mWhite);
        if (shouldShowPreview(mItem)) {
            addChild(mPreview);
            refreshController();
        }
    }

    /**
     * Shows a placeholder only when no preview quad exists, choosing a missing-video,
     * undecodable-raw or missing-image material; it also marks the node as missing media, which
     * disables zoom and lets refreshController size the controller.
     */
    private void setBrokenImage() {
        if (mPreview == null) {
            removeBackground();
            mIsMissingMedia = true;
            if (mMissingMediaNode != null) {
                removeChild(mMissingMediaNode);
            }
            if (mLoadingInProgressNode != null){
                removeChild(mLoadingInProgressNode);
            }
            Material material;
            if (mNodeType.equals(Type.VIDEO)) {
                material = mResourceLoader.createMissingVideoMaterial(mMaterialController);
            } else if (Utils.isUndecodableRawImage(mItem.getMimeType())) {
                material = mResourceLoader.createUndecodableRawImageMaterial(mMaterialController);
            } else {
                material = mResourceLoader.createMissingImageMaterial(mMaterialController);
            }
            refreshController();
            final Texture texture = material.getTexture(0);
            mMissingMediaNode = new GeometryNode(createMissingMediaMesh(texture), material);
            addChild(mMissingMediaNode);
        }
    }

    /**
     * A null texture counts as 1x1, so the placeholder is fitted as a square.
     */
    private Mesh createMissingMediaMesh(Texture texture) {
        int textureWidth = texture != null ? texture.getWidth() : 1;
        int textureHeight = texture != null ? texture.getHeight() : 1;
        float width = SizeUtils.getAspectWidth(mMaxWidth, mMaxHeight, textureWidth, textureHeight);
        float height = SizeUtils.getAspectHeight(mMaxWidth, mMaxHeight, textureWidth, textureHeight);
        return new Quad(width, height, false, false);
    }
    private void setLoadingInProgressImage() {
        if (mPreview == null && mMissingMediaNode == null ) {
            removeBackground();
            if(mLoadingInProgressNode != null) {
                removeChild(mLoadingInProgressNode);
            }
            final Material material = mResourceLoader
                    .createLoadingInProgressMaterial(mMaterialController);
            final Texture texture = material.getTexture(0);
            int textureWidth = texture != null ? texture.getWidth() : 1;
            int textureHeight = texture != null ? texture.getHeight() : 1;
            float width = SizeUtils.getAspectWidth(mMaxWidth, mMaxHeight, textureWidth, textureHeight);
            float height = SizeUtils.getAspectHeight(mMaxWidth, mMaxHeight, textureWidth, textureHeight);
            mLoadingInProgressNode = new GeometryNode(new Quad(width, height, false, false), material);
            addChild(mLoadingInProgressNode);
        }
    }

    /**
     * Applies the current alpha and white to the preview material, the animated material and the
     * tile, whichever exist.
     */
    private void updateAlphaAndWhite() {
        if (mMaterial != null) {
            mMaterialController.setAlpha(mMaterial, mState.mAlpha);
            mMaterialController.setWhite(mMaterial, mState.mWhite);
        }
        if (mAnimatedImageNode != null) {
            mMaterialController.setAlpha(mAnimatedImageNode.getMaterial(), mState.mAlpha);
            mMaterialController.setWhite(mAnimatedImageNode.getMaterial(), mState.mWhite);
        }
        if (mImageTile != null) {
            mImageTile.setAlpha(mState.mAlpha);
            mImageTile.setWhite(mState.mWhite);
        }
    }

    /**
     * Alpha below 0.001 hides the whole node.
     */
    private void updateVisibility() {
        if (mState.mAlpha < 0.001f) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    /**
     * Requires the decoded preview for its source size; an item that supports animation is allowed
     * only within 2048x2048, so 2048x1536 passes and 2049x100 fails.
     */
    private boolean isAnimationAllowed() {
        if (mDecodedImagePreview == null) {
            throw new IllegalStateException("Cannot determine if image can be animated "
                    + "unless source dimensions are known.");
        }
        boolean allowed = supportsAnimation();
        int sourceWidth = mDecodedImagePreview.getSourceWidth();
        int sourceHeight = mDecodedImagePreview.getSourceHeight();
        if (sourceWidth > MAX_ANIMATED_SOURCE_WIDTH || sourceHeight > MAX_ANIMATED_SOURCE_HEIGHT) {
            allowed = false;
        }
        return allowed;
    }

    private boolean supportsAnimation() {
        return mProvider.supportsAnimation(mItem);
    }

    /**
     * For sound photos the node is created but not attached; setSoundPhotoNodeState attaches it
     * when that node is selected.
     */
    private void displayAnimated() {
        mAnimatedImageNode = createGeometry(mMaterialController.createMaterial(mAnimatedImageTexture));
        if (!mNodeType.equals(Type.SOUNDPHOTO)) {
            addChild(mAnimatedImageNode);
            removePreview();
            removeDrawable();
        }
        mMaterialController.setAlpha(mAnimatedImageNode.getMaterial(), mState.mAlpha);
        mMaterialController.setWhite(mAnimatedImageNode.getMaterial(), mState.mWhite);
    }

    /**
     * && binds before ||, so the controller is sized for missing media, or for a preview whose
     * integer texture dimensions are at least 1.
     */
    private void refreshController() {
        if (mIsMissingMedia || mPreview != null
                && mPreviewTextureWidth >= 0.00001f && mPreviewTextureHeight >= 0.00001f) {
            mMediaTypeController.setDimension(mMaxWidth, mMaxHeight, MEDIA_TYPE_CONTROLLER_Z_OFFSET);
        }
    }

    /**
     * The quad is sized from calcWidth and calcHeight at creation time; resizeBounds rebuilds it
     * when the bounds change.
     */
    private GeometryNode createGeometry(Material material) {
        GeometryNode node = new GeometryNode("ImageNode-" + mMaxWidth + "x" + mMaxHeight);
        node.setMesh(new Quad(calcWidth(), calcHeight()));
        node.setMaterial(material);
        node.getRenderState().setBlendEnabled(true);
        node.getRenderState().setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        node.getRenderState().setDepthTestEnabled(false);
        return node;
    }

    /**
     * Starts or stops the animator according to mRunAnimations, and drives the on-demand video
     * drawable the same way.
     */
    private void updateAnimations(FlowControl.Direction direction, boolean loop) {
        if (mTextureAnimator != null) {
            if (mRunAnimations) {
                mTextureAnimator.start(direction, loop);
            } else {
                mTextureAnimator.stop();
            }
        }

        // The video preview drawable is created only in LOAD_VIDEO_ON_DEMAND, with animations
        // running and no drawable loaded or pending.
        if (mLoadState == LOADSTATE_LOAD_VIDEO_ON_DEMAND && mRunAnimations && mDrawable == null && mLoadingDrawable == null) {
            loadDrawable(new ImageNodeDrawableFactory(mDefaults).createVideoPreview(mItem, mPreviewTexture.get()));
        }

        // When animations stop, the video drawable is removed and the preview quad is rebuilt from
        // the stored texture.
        if (!mRunAnimations && (mDrawable != null || mLoadingDrawable != null)) {
            removeDrawable();
            // Restore the static preview
            if (mPreviewTexture != null) {
                setPreview(mPreviewTexture);
            }
        }
    }

    /**
     * Builds the text controller for predictive-capture save screens; the positioner places the
     * text in surface units, taking the navigation bar and layout direction into account.
     */
    private void setUiDrawableController(int controllerType) {
        mUiDrawableController = new UiDrawableControllerFactory().
                createPdcTextDrawableController(mDefaults, mItem, mIndex,
                        controllerType, R.style.Album_TextAppearance_PdcSaveScreen_Title,
                        mPxTextMargin, new TextDrawablePositionSetter() {
                            @Override
                            public void setTextUiDrawablePosition(UiLayerDrawable textDrawable,
                                                                  float surfaceWidthModded,
                                                                  float surfaceHeightModded) {
                                RectF rect = textDrawable.getRect();

                                // Half the surface height less half the text height puts the text
                                // flush with one horizontal edge of the surface.
                                float positionOffsetY = surfaceHeightModded * 0.5f - rect.height() * 0.5f;

                                // Navigation bar width, scaled to the surface
                                float surfaceRatioXPxCalculation =
                                        surfaceWidthModded / mDefaults.mLayoutSettings.mPXSurfaceWidth;
                                float horizontalNavigationBarWidth = BarUtils
                                        .getHorizontalNavigationBarWidth((Activity) mDefaults.mAndroidContext);
                                float navigationBarWidth = horizontalNavigationBarWidth * surfaceRatioXPxCalculation;
                                if (0 < navigationBarWidth && mHasScalableDisplay) {
                                    navigationBarWidth *= mScaleFactor;
                                }

                                // Aligns the text's left edge with the surface's left edge. For
                                // right-to-left text it is mirrored after adding the bar width:
                                // with width 2, text width 0.6 and bar width 0.1, -0.7 becomes
                                // 0.6. In seascape mode it shifts right by the bar width.
                                float positionX = -(surfaceWidthModded * 0.5f) + rect.width() * 0.5f;
                                if (mDefaults.mLayoutSettings.mIsRtlAlphabet) {
                                    positionX = (positionX + navigationBarWidth) * -1;
                                } else if (SeascapeModeUtil
                                        .isInSeascapeMode((Activity) mDefaults.mAndroidContext)) {
                                    positionX += navigationBarWidth;
                                }
                                float positionY = positionOffsetY;

                                textDrawable.getTransform().translate(positionX,
                                        positionY,
                                        5e-05f);
                            }
                        });

        // The controller is set up only if the factory returned one.
        if (mUiDrawableController != null) {
            mUiDrawableController.init(this, mUiDrawableListener);
            mUiDrawableController.load();
        }
    }

    /**
     * Creates an image node with the given texture applied as preview
     */
    static ImageNode fromTextureWithMediaTypeController(DefaultStuff defaults, ImageProvider provider,
                                                        MaterialController materialController, AlbumItem item, int index, TextureRef textureRef,
                                                        float width, float height, Camera camera, DrmListener drmListener,
                                                        ResourceLoader resourceLoader, TileDataPool tileDataPool,
                                                        IQITextureLoader iqiTextureLoader,
                                                        boolean hasIntelligentIQI, DisplayInfo mDisplayInfo,
                                                        ItemAdapterHolder itemAdapterHolder) {
        // Builds a node that starts with an existing texture as its preview, so reloadPreview
        // later asks for only one quality step.
        SingleImageNode imageNode = createWithMediaTypeController(defaults, provider, materialController, item, index, width, height,
                camera, drmListener, resourceLoader, tileDataPool, iqiTextureLoader, hasIntelligentIQI, mDisplayInfo, itemAdapterHolder);
        imageNode.setBounds(width, height);
        imageNode.setPreview(textureRef);
        return imageNode;
    }

    /**
     * Standard factory: detects the type and attaches the matching media-type controller.
     */
    static SingleImageNode createWithMediaTypeController(DefaultStuff defaults, ImageProvider provider,
                                                         MaterialController materialController, AlbumItem item, int index,
                                                         float width, float height, Camera camera, DrmListener drmListener,
                                                         ResourceLoader resourceLoader, TileDataPool tileDataPool,
                                                         IQITextureLoader iqiTextureLoader, boolean hasIntelligentIQI, DisplayInfo displayInfo,
                                                         ItemAdapterHolder itemAdapterHolder) {
        SingleImageNode singleImageNode = new SingleImageNode(defaults,
                provider, materialController, item, index, width, height, camera, drmListener, resourceLoader, tileDataPool, iqiTextureLoader,
                hasIntelligentIQI, displayInfo, itemAdapterHolder);
        singleImageNode.setUpController();
        return singleImageNode;
    }

    /**
     * The media-type controller stays the base placeholder; only the text drawable controller is
     * added.
     */
    static SingleImageNode createWithUiDrawableController(DefaultStuff defaults, ImageProvider provider,
                                                          MaterialController materialController,
                                                          AlbumItem item, int index, int controllerType, float width, float height,
                                                          Camera camera, DrmListener drmListener,
                                                          ResourceLoader resourceLoader, TileDataPool tileDataPool,
                                                          IQITextureLoader iqiTextureLoader, boolean hasIntelligentIQI, DisplayInfo displayInfo,
                                                          ItemAdapterHolder itemAdapterHolder) {
        SingleImageNode singleImageNode = new SingleImageNode(defaults,
                provider, materialController, item, index, width, height, camera, drmListener, resourceLoader, tileDataPool, iqiTextureLoader,
                hasIntelligentIQI, displayInfo, itemAdapterHolder);
        singleImageNode.setUiDrawableController(controllerType);
        return singleImageNode;
    }
    
    /**
     * Selection-mode factory that starts without a preview.
     */
    static SingleImageNode createWithSelectionController(DefaultStuff defaults, ImageProvider provider,
                                                         MaterialController materialController,
                                                         AlbumItem item, int index, float width, float height,
                                                         Camera camera, DrmListener drmListener,
                                                         ResourceLoader resourceLoader, TileDataPool tileDataPool,
                                                         IQITextureLoader iqiTextureLoader, boolean hasIntelligentIQI,
                                                         DisplayInfo displayInfo,
                                                         ItemAdapterHolder itemAdapterHolder,
                                                         ImageLoadedListener imageLoadedListener) {
        SingleImageNode singleImageNode = new SingleImageNode(defaults,
                provider, materialController, item, index, width, height, camera, drmListener, resourceLoader,
                tileDataPool, iqiTextureLoader, hasIntelligentIQI, displayInfo, itemAdapterHolder);
        singleImageNode.setUpSelectionController();
        singleImageNode.setImageLoadedListener(imageLoadedListener);
        return singleImageNode;
    }
    
    /**
     * Selection-mode factory that starts with the given texture as its preview.
     */
    static SingleImageNode createWithSelectionController(DefaultStuff defaults, ImageProvider provider,
                                                         MaterialController materialController,
                                                         AlbumItem item, int index, float width, float height,
                                                         Camera camera,
                                                         DrmListener drmListener,
                                                         ResourceLoader resourceLoader,
                                                         TileDataPool tileDataPool,
                                                         IQITextureLoader iqiTextureLoader,
                                                         boolean hasIntelligentIQI,
                                                         DisplayInfo displayInfo,
                                                         ItemAdapterHolder itemAdapterHolder,
                                                         TextureRef previewTextureRef,
                                                         ImageLoadedListener imageLoadedListener) {
        SingleImageNode singleImageNode = new SingleImageNode(defaults,
                provider, materialController, item, index, width, height, camera, drmListener, resourceLoader, tileDataPool, iqiTextureLoader,
                hasIntelligentIQI, displayInfo, itemAdapterHolder);
        singleImageNode.setUpSelectionController();
        singleImageNode.setPreview(previewTextureRef);
        singleImageNode.setImageLoadedListener(imageLoadedListener);
        return singleImageNode;
    }

    /**
     * Content is shown for non-DRM items, or for DRM items whose file still has display rights.
     */
    private static boolean shouldShowPreview(AlbumItem item) {
        return !item.isDrm() || DrmManager.hasDisplayRights(item.getFileUri());
    }

    /**
     * Applies a sound-photo state change by attaching or detaching nodes. It does nothing if the
     * state is unchanged or the node is released, and it throws on moves back from a showing state
     * to an awaiting one, back to awaiting both nodes, or straight from awaiting both nodes to a
     * showing state.
     */
    private void setSoundPhotoNodeState(int state) {
        if (mSoundPhotoNodeState == state || mLoadState == LOADSTATE_RELEASED) {
            return;
        }
        if (mSoundPhotoNodeState >= SoundPhotoState.ANIMATED_NODE_SHOWING && state < SoundPhotoState.ANIMATED_NODE_SHOWING) {
            throw new IllegalStateException("Once both nodes are loaded, going back to Awaiting states is not allowed.");
        }
        if (mSoundPhotoNodeState > SoundPhotoState.AWAITING_NODES && state == SoundPhotoState.AWAITING_NODES) {
            throw new IllegalStateException("Once one node is loaded, going back to Awaiting both nodes is not allowed.");
        }
        if (mSoundPhotoNodeState == SoundPhotoState.AWAITING_NODES && state > SoundPhotoState.AWAITING_TILED) {
            throw new IllegalStateException("Not allowed to skip both Awaiting states");
        }
        switch (state) {
            // In the one-node-ready states, the ready node is attached only if it is the selected
            // one.
            case SoundPhotoState.AWAITING_ANIMATED:
                if (mNodeSelect == NodeSelect.TILED) {
                    addChild(mImageTile);
                    removePreview();
                    removeDrawable();
                }
                break;
            case SoundPhotoState.AWAITING_TILED:
                if (mNodeSelect == NodeSelect.ANIMATED) {
                    addChild(mAnimatedImageNode);
                    removePreview();
                    removeDrawable();
                }
                break;
            case SoundPhotoState.ANIMATED_NODE_SHOWING:
                addChild(mAnimatedImageNode);
                // The tile is detached only if it could have been attached, that is, when coming
                // from the tiled-showing or the tiled-ready state.
                if (mSoundPhotoNodeState == SoundPhotoState.TILED_NODE_SHOWING || mSoundPhotoNodeState == SoundPhotoState.AWAITING_ANIMATED) {
                    removeChild(mImageTile);
                }
                break;
            case SoundPhotoState.TILED_NODE_SHOWING:
                addChild(mImageTile);
                if (mSoundPhotoNodeState == SoundPhotoState.ANIMATED_NODE_SHOWING || mSoundPhotoNodeState == SoundPhotoState.AWAITING_TILED) {
                    removeChild(mAnimatedImageNode);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown state : " + state);
        }
        mSoundPhotoNodeState = state;
    }

    /**
     * Stores a start request made before the animator existed.
     */
    private class PendingSoundPhotoAnimation {
        private final FlowControl.Direction mDirection;
        private final boolean mIsLoop;

        public PendingSoundPhotoAnimation(FlowControl.Direction direction, boolean isLoop){
            mDirection = direction;
            mIsLoop = isLoop;
        }

        /**
         * By the time play runs, startSoundPhotoAnimation finds the animator, so the request is
         * not stored again before the pending field is cleared.
         */
        public void play(){
            startSoundPhotoAnimation(mDirection, mIsLoop);
            mPendingSoundPhotoAnimation = null;
        }
    }

    private enum Type {
        GIF, IMAGE, SOUNDPHOTO, VIDEO
    }

    /**
     * Before both nodes are ready this only records the selection; afterwards it shows the
     * animated node, and swapToTiled mirrors it.
     */
    private void swapToAnimated() {
        if (mSoundPhotoNodeState <= SoundPhotoState.AWAITING_TILED) {
            mNodeSelect = NodeSelect.ANIMATED;
        } else {
            setSoundPhotoNodeState(SoundPhotoState.ANIMATED_NODE_SHOWING);
        }
    }

    private void swapToTiled() {
        if (mSoundPhotoNodeState <= SoundPhotoState.AWAITING_TILED) {
            mNodeSelect = NodeSelect.TILED;
        } else {
            setSoundPhotoNodeState(SoundPhotoState.TILED_NODE_SHOWING);
        }
    }

    /**
     * Runs the loader created in setUpController, if there is one.
     */
    private void loadItemAdapter() {
        if (mItemAdapterLoader != null) {
            mItemAdapterLoader.execute();
        }
    }
}
