/*
 * Shows one album item as a scene node, first as a preview quad and then as a tiled image. The
 * constructor sets the camera viewport, starts a preview decode and starts loading the UI drawable
 * controllers. Each decoded preview goes to the IQI texture loader, and the texture it returns
 * becomes the preview quad and the hit mesh and triggers a tiler request. When the tiler arrives,
 * a TiledImage replaces the preview as child and as the source of size. Decode tokens are tracked
 * so releaseImage can cancel them, and after release, late texture and tiler callbacks are
 * dropped.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES11Ext;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.decoder.ImageQualityManager;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.fullscreen.multiimage.ImageFocusGetter;
import com.sonyericsson.album.fullscreen.multiimage.ImagePositionSetter;
import com.sonyericsson.album.fullscreen.multiimage.ViewPortSetter;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.Focusable;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper for a TiledImage.
 */
public class ImageRendererNode extends RendererNode implements
        ImageProvider.ImageProviderListener, IQITextureLoader.IQITextureListener, Focusable {

    /**
     * Callback interface of preview loading.
     */
    interface PreviewLoadListener {
        /**
         * Called when preview is loaded.
         */
        void onPreviewLoaded();
    }

    /**
     * Passed with the current scale to TiledImage.updateResolutionAndVisibility each time tile
     * resolution is re-evaluated, both when the tiler arrives and on every updateTransform.
     */
    private static final float RESOLUTION_LEVEL_ADJUSTER_VALUE = 0.5f;
    /**
     * Quad matching the shown image, used only for hit testing; it stays null until the first
     * preview texture is received, so dispatchSingleClickEvent returns false before then.
     */
    private Quad mHitMesh;
    /**
     * Reference-counted preview: set with Ref.assign when a texture arrives, handed to the
     * TiledImage, shared through getSharedPreview and dropped with Ref.decRef in releaseImage.
     */
    private TextureRef mPreviewTexture;
    private int mPreviewTextureWidth;
    private int mPreviewTextureHeight;
    /**
     * Pixel size of the decoded preview, the fallback for the display pixel getters while no tiler
     * size is known.
     */
    private int mDefaultWidthPixel;
    private int mDefaultHeightPixel;
    /**
     * Full image size reported by the tiler; it stays zero until onTilerReceived, and the getters
     * treat zero as not yet known.
     */
    private int mCompleteImageMaxWidth;
    private int mCompleteImageMaxHeight;
    /**
     * Null until the tiler arrives; once set, calcWidth and calcHeight read its size instead of
     * aspect-fitting the preview.
     */
    private TiledImage mImageTile;
    private GeometryNode mPreview;
    private Material mMaterial;
    private float mMaxWidth;
    private float mMaxHeight;
    /**
     * Set at the end of releaseImage so that texture and tiler callbacks arriving later do
     * nothing.
     */
    private boolean mIsReleased;

    private final AlbumItem mItem;
    private final ImageProvider mProvider;
    private final Camera mCamera;
    private final DefaultStuff mDefaults;
    private final MaterialController mMaterialController;
    private final int mIndex;
    private final ViewPortSetter mViewPortSetter;
    private final ImagePositionSetter mImagePositionSetter;
    private final ImageFocusGetter mImageFocusGetter;
    private final int mPositionIndex;
    private final String mCaptionText;
    private final PreviewLoadListener mPreviewLoadListener;
    private final List<UiDrawableController> mUiDrawableControllers;
    /**
     * Tokens of preview decodes that have started but not yet finished or failed; each still
     * listed is cancelled on release.
     */
    private final List<Long> mDecodeJobs = new ArrayList<>();

    /**
     * Last scale and position from updateTransform, reapplied to the controllers each time
     * updateDrawableController runs.
     */
    private float mScale = 1f;
    private Vector3 mPosition = new Vector3(0, 0, 0);
    private int mLineSize;
    private DisplayInfo mDisplayInfo;
    private TileDataPool mTileDataPool;
    private final IQITextureLoader mIQITextureLoader;
    private boolean mIsFocused;

    /**
     * Shared by all controllers: when one finishes loading, only that controller is resized and
     * repositioned, not the whole list.
     */
    private final UiDrawableController.UiDrawableListener mUiDrawableListener =
            new UiDrawableController.UiDrawableListener() {
        @Override
        public void onLoaded(UiDrawableController controller) {
            List<UiDrawableController> controllers = Arrays.asList(controller);
            updateDrawableController(controllers);
        }
    };

    /**
     * Constructs a renderer node.
     *
     * @param uid The identifier of this renderNode.
     * @param camera Camera.
     * @param provider Image provide.
     * @param albumItem Item to be rendered.
     * @param defaults Default stuff.
     * @param materialController Material controller.
     * @param maxWidth Max width.
     * @param maxHeight Max height.
     * @param displayInfo Display information.
     * @param uiDrawableControllers Textboxes.
     * @param viewPortSetter Viewport setter.
     * @param imagePositionSetter Image position setter.
     * @param imageFocusGetter Image focus getter.
     * @param positionIndex Position index.
     * @param index Index.
     * @param captionText Caption text
     * @param previewLoadListener Preview load listener.
     */
    public ImageRendererNode(String uid, Camera camera, ImageProvider provider, AlbumItem albumItem,
            DefaultStuff defaults, MaterialController materialController, float maxWidth,
            float maxHeight, DisplayInfo displayInfo,
            List<UiDrawableController> uiDrawableControllers,
            ViewPortSetter viewPortSetter,
            ImagePositionSetter imagePositionSetter,
            ImageFocusGetter imageFocusGetter,
            int positionIndex, int index,
            String captionText,
            PreviewLoadListener previewLoadListener) {
        super(uid);

        // The node draws through its own renderer bound to the shared camera.
        DefaultRenderer defaultRenderer = new DefaultRenderer();
        setRenderer(defaultRenderer);
        defaultRenderer.setCamera(camera);

        mCamera = camera;
        mProvider = provider;
        mItem = albumItem;
        mDefaults = defaults;
        mMaterialController = materialController;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mDisplayInfo = displayInfo;
        mUiDrawableControllers = uiDrawableControllers;
        mViewPortSetter = viewPortSetter;
        mImagePositionSetter = imagePositionSetter;
        mImageFocusGetter = imageFocusGetter;
        mPositionIndex = positionIndex;
        mIndex = index;
        mCaptionText = captionText;
        mPreviewLoadListener = previewLoadListener;
        final int mirroringLineSizePx;
        // Thickness of the parting line, passed to the viewport setter.
        mirroringLineSizePx = mDefaults.mAndroidContext.getResources()
                .getDimensionPixelSize(R.dimen.pdc_select_screen_parting_line_size);

        mLineSize = mirroringLineSizePx;

        if (ScalableDisplayUtils.hasScalableDisplay(mDefaults.mAndroidContext)) {
            float scale = ScalableDisplayUtils.getPhysicalDisplayScaleFactor(
                    mDefaults.mAndroidContext);
            // Compound assignment truncates to int: a 3 px line with a scale factor of 1.5 gives
            // 4.5 and is stored as 4.
            mLineSize *= scale;
        }
        // The viewport must be set before any geometry is sized, because calcWidthAtNearDepth and
        // the viewport sizes used later read from this camera.
        mViewPortSetter.setViewPort(mCamera,
                mDefaults.mScenicEngine.getSurfaceWidth(),
                mDefaults.mScenicEngine.getSurfaceHeight(),
                mItem,
                mDefaults.mLayoutSettings,
                mLineSize);
        // A tile pool owned by this node, sized from the display info; releaseImage drops the
        // reference once the tiled image is released.
        int maxHeapSize = FullscreenUtil.getTileBitmapPoolSize(mDisplayInfo);
        mTileDataPool = new TileDataPool(maxHeapSize);
        // Starts the load chain: decoding started adds a token, a received preview goes to the IQI
        // loader, and its texture comes back in onReceiveTexture.
        mProvider.loadPreview(mItem, this, ImageQualityManager.getSingleQuality(true), true);

        // The loader is keyed by the item identity cast to int.
        mIQITextureLoader = mDefaults.getIQIManager().createLoaderForImage((int) mItem.getIdentity());

        // init precedes load so each controller has its node and listener before loading can
        // report back.
        for (UiDrawableController uiDrawableController : mUiDrawableControllers) {
            uiDrawableController.init(this, mUiDrawableListener);
            uiDrawableController.load();
        }
    }

    @Override
    public void onAnimatedRequestCompleted() {
    }

    @Override
    public void onAnimatedRequestFailed() {
    }

    @Override
    public void onTilerReceived(ImageProvider.Tiler tiler) {
        if (mIsReleased) {
            // The tiler may arrive after this node has been released; ignore it.
            return;
        }
        // The tiled image is built with the current bounds, the preview texture and the item
        // rotation.
        mImageTile = new TiledImage(mMaterialController, tiler,
                mMaxWidth, mMaxHeight, mDisplayInfo, mTileDataPool,
                mPreviewTexture, mIQITextureLoader, mItem.getRotation(), 7);

        // Position and resolution are set before the preview quad is detached and the tiled image
        // attached, so only one of them is a child at a time.
        updateImageNodePosition(mImageTile);
        mImageTile.updateResolutionAndVisibility(mCamera, mScale, RESOLUTION_LEVEL_ADJUSTER_VALUE);
        removeChild(mPreview);
        // From here on getMaxDisplayWidthPixels and getMaxDisplayHeightPixels report the full
        // image size.
        mCompleteImageMaxWidth = tiler.getImageWidth();
        mCompleteImageMaxHeight = tiler.getImageHeight();
        addChild(mImageTile);
    }

    @Override
    public void onTilerFailed(AlbumItem item) {
    }

    @Override
    public void onPreviewReceived(DecodedImage something, PhotoParameters parameters,
            boolean eof, long jobToken) {
        // The token is removed on both success and failure, so only running decodes remain listed.
        removeJob(jobToken);
        // Pre-calculation runs only for ARGB_8888 bitmaps; other formats go straight to the
        // texture load.
        if (something.getData().getConfig() == Bitmap.Config.ARGB_8888) {
            mIQITextureLoader.preCalculate(parameters, something.getData(), something.getWidth(), something.getHeight());
        }
        mIQITextureLoader.load(something, this);
    }

    @Override
    public void onPreviewFailed(long jobToken) {
        removeJob(jobToken);
    }

    @Override
    public void onPreviewDecodingStarted(long jobToken) {
        addJob(jobToken);
    }

    @Override
    public void onReceiveTexture(DecodedImage something, TextureRef textureRef) {
        if (mIsReleased) {
            // The texture may arrive after this node has been released; ignore it.
            something.recycle();
            return;
        }
        // Listener is told before any sizes are read, so it runs even though geometry is not yet
        // built.
        mPreviewLoadListener.onPreviewLoaded();
        mDefaultWidthPixel = something.getWidth();
        mDefaultHeightPixel = something.getHeight();
        // Only the size of the decoded image is kept; its bitmap is recycled once the texture
        // exists.
        something.recycle();
        // Ref.assign releases any earlier preview reference while taking the new one.
        mPreviewTexture = Ref.assign(mPreviewTexture, textureRef);

        Texture texture = textureRef.get();
        mPreviewTextureWidth = texture.getWidth();
        mPreviewTextureHeight = texture.getHeight();

        // External textures need a material of their own kind; all others use the plain material.
        if (texture.getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            mMaterial = mMaterialController.createMaterialForExternal(texture);
        } else {
            mMaterial = mMaterialController.createMaterial(texture);
        }

        Matrix4 matrix = new Matrix4();
        // A texture matrix is applied only when the reference supplies one.
        if (textureRef.getTextureMatrix(matrix)) {
            mMaterialController.setTextureMatrix(mMaterial, matrix);
        }
        // The preview quad is aspect-fitted now that the preview texture size is known.
        mPreview = createGeometry(mMaterial);
        updateImageNodePosition(mPreview);
        addChild(mPreview);

        // The tiler is requested only after a preview texture exists, so the preview is always
        // shown before tiles.
        mProvider.loadTilable(mItem, this);

        // Built after the preview size is known so its size matches the preview quad.
        mHitMesh = new Quad(calcWidth(), calcHeight());

        // All controllers are resized now that the hit mesh has a size.
        updateDrawableController(mUiDrawableControllers);
    }

    @Override
    public void onTextureAbort() {
    }

    @Override
    public void onCancelTexture(DecodedImage something) {
    }

    /**
     * Called when layout bounds change: viewport, preview quad, tiled image, hit mesh and
     * controllers are each resized to the new bounds.
     */
    void setBounds(float maxWidth, float maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;

        mViewPortSetter.setViewPort(mCamera,
                mDefaults.mScenicEngine.getSurfaceWidth(),
                mDefaults.mScenicEngine.getSurfaceHeight(),
                mItem,
                mDefaults.mLayoutSettings,
                mLineSize);

        if (mPreview != null) {
            // Transforms are reset to identity before repositioning, so the position setter starts
            // from a fresh transform.
            mPreview.getTransform().setIdentity();
            // A new quad replaces the old mesh, since a quad is built at a fixed size.
            Quad meshHolder = new Quad(calcWidth(), calcHeight());
            mPreview.setMesh(meshHolder);
            updateImageNodePosition(mPreview);
        }

        if (mImageTile != null) {
            mImageTile.getTransform().setIdentity();
            // The tiled image resizes itself; calcWidth and calcHeight then read its new size.
            mImageTile.resize(maxWidth, maxHeight);
            updateImageNodePosition(mImageTile);
        }

        if (mHitMesh != null) {
            // The hit mesh is resized in place and its metadata rebuilt so later hit tests use the
            // new size.
            mHitMesh.updateGeometry(calcWidth(), calcHeight());
            mHitMesh.buildMetadata();
        }

        updateDrawableController(mUiDrawableControllers);
    }

    /**
     * Adds a reference before returning, so the caller holds its own reference and must release
     * it.
     */
    TextureRef getSharedPreview() {
        Ref.incRef(mPreviewTexture);
        return mPreviewTexture;
    }

    /**
     * Does nothing until a preview material exists; only the preview material is changed.
     */
    void updateAlphaAndWhite(float opacity, float white) {
        if (mMaterial != null) {
            mMaterialController.setAlpha(mMaterial, opacity);
            mMaterialController.setWhite(mMaterial, white);
        }
    }

    /**
     * Stored values are reused by updateDrawableController when a controller loads or bounds
     * change.
     */
    void updateTransform(float scale, Vector3 position) {
        mScale = scale;
        mPosition = position;
        if (mImageTile != null) {
            mImageTile.updateResolutionAndVisibility(mCamera, scale, RESOLUTION_LEVEL_ADJUSTER_VALUE);
        }
        for (UiDrawableController controller : mUiDrawableControllers) {
            controller.updateDimension(scale, position);
        }
    }

    /**
     * Full tiler width if known, else the preview pixel width, and zero before any preview
     * arrives.
     */
    int getMaxDisplayWidthPixels() {
        if (mCompleteImageMaxWidth > 0) {
            return mCompleteImageMaxWidth;
        }
        return mDefaultWidthPixel;
    }

    int getMaxDisplayHeightPixels() {
        if (mCompleteImageMaxHeight > 0) {
            return mCompleteImageMaxHeight;
        }
        return mDefaultHeightPixel;
    }

    /**
     * Root level width of the tiled image when present, else the preview pixel width.
     */
    int getDefaultDisplayWidthPixels() {
        if (mImageTile != null) {
            return mImageTile.getRootLevelImageWidth();
        }
        return mDefaultWidthPixel;
    }

    int getDefaultDisplayHeightPixels() {
        if (mImageTile != null) {
            return mImageTile.getRootLevelImageHeight();
        }
        return mDefaultHeightPixel;
    }

    float getWidth() {
        return calcWidth();
    }

    float getHeight() {
        return calcHeight();
    }

    /**
     * Drops the preview reference, cancels the pending tiler and decodes, detaches and releases
     * the tiled image, destroys every controller, then marks the node released. Clearing the list
     * makes later loops in updateTransform and setFocused do nothing.
     */
    void releaseImage() {
        mPreviewTexture = Ref.decRef(mPreviewTexture);
        cancelJobs();
        if (mImageTile != null) {
            removeChild(mImageTile);
            mImageTile.releaseImage();
            mImageTile = null;
            mTileDataPool = null;
        }
        for (UiDrawableController controller : mUiDrawableControllers) {
            controller.destroy();
        }
        mUiDrawableControllers.clear();
        mIsReleased = true;
    }

    /**
     * Returns false when there is no hit mesh or no shown node, or when the camera cannot build a
     * ray for the click. Otherwise the hit mesh is tested with the transform of the tiled image if
     * present, else of the preview.
     */
    boolean dispatchSingleClickEvent(float clickPositionX, float clickPositionY, Ray ray) {
        if (mHitMesh == null) {
            return false;
        }
        SceneNode node;
        if (mImageTile != null) {
            node = mImageTile;
        } else {
            if (mPreview != null) {
                node = mPreview;
            } else {
                return false;
            }
        }

        if (!mCamera.calculateHitRayScreen(
                clickPositionX,
                clickPositionY,
                mDefaults.mScenicEngine.getSurfaceHeight(),
                ray)) {
            return false;
        }
        // Metadata is built on first use, and rebuilt by setBounds when the size changes.
        if (!mHitMesh.hasMetadata()) {
            mHitMesh.buildMetadata();
        }
        int hitFace = mHitMesh.hitTest(ray, node.getTransform(), null, null);
        // A face index of -1 from hitTest means the ray missed the mesh.
        boolean hit = (hitFace != -1);

        return hit;
    }

    int getIndex() {
        return mIndex;
    }

    /**
     * @return position index.
     */
    int getPositionIndex() {
        return mPositionIndex;
    }

    ImageFocusGetter getImageFocusGetter() {
        return mImageFocusGetter;
    }

    /**
     * Implements the focusable interface.
     *
     * @param focused true if the node should be focused.
     */
    @Override
    public void setFocused(boolean focused) {
        mIsFocused = focused;
        for (UiDrawableController controller : mUiDrawableControllers) {
            controller.setFocus(focused);
        }
    }

    boolean isFocused() {
        return mIsFocused;
    }

    /**
     * @return the caption
     */
    String getCaptionText() {
        return mCaptionText;
    }

    private GeometryNode createGeometry(Material material) {
        // The name includes the bounds as floats, so bounds of 720 by 1280 give
        // "MultiRendererNode-720.0x1280.0".
        String meshName = "MultiRendererNode-" + mMaxWidth + "x" + mMaxHeight;
        GeometryNode geometryNode = new GeometryNode(meshName);
        Quad mesh = new Quad(calcWidth(), calcHeight());
        geometryNode.setMesh(mesh);
        geometryNode.setMaterial(material);
        return geometryNode;
    }

    /**
     * Before the tiler arrives the width is aspect-fitted from the max bounds and preview texture
     * size, which are both zero until a preview texture is received.
     */
    private float calcWidth() {
        if (mImageTile != null) {
            return mImageTile.getWidth();
        }
        return SizeUtils.getAspectWidth(mMaxWidth, mMaxHeight, mPreviewTextureWidth,
                mPreviewTextureHeight);
    }

    private float calcHeight() {
        if (mImageTile != null) {
            return mImageTile.getHeight();
        }
        return SizeUtils.getAspectHeight(mMaxWidth, mMaxHeight, mPreviewTextureWidth,
                mPreviewTextureHeight);
    }

    private void addJob(long jobId) {
        mDecodeJobs.add(jobId);
    }

    /**
     * Removes only the first matching token, and ignores a token that is not listed; the Long
     * element is unboxed, so values are compared rather than identities.
     */
    private void removeJob(long jobId) {
        int count = mDecodeJobs.size();
        for (int i = 0; i < count; i++) {
            if (mDecodeJobs.get(i) == jobId) {
                mDecodeJobs.remove(i);
                break;
            }
        }
    }

    /**
     * Cancels tiler creation for this item as well as every tracked decode, then forgets all
     * tokens.
     */
    private void cancelJobs() {
        mProvider.cancelTilerCreation(mItem);
        int count = mDecodeJobs.size();
        for (int i = 0; i < count; i++) {
            long id = mDecodeJobs.get(i);
            mProvider.cancelJob(id);
        }
        mDecodeJobs.clear();
    }

    /**
     * Places the node by passing its transform, the max bounds and the current content size to the
     * position setter.
     */
    private void updateImageNodePosition(SceneNode node) {
        mImagePositionSetter.setImagePosition(node.getTransform(), mMaxWidth, mMaxHeight,
                calcWidth(), calcHeight());
    }

    /**
     * Zero size when the hit mesh has not been built yet.
     */
    private PointF getHitMeshSize() {
        float hitMeshWidth = 0f;
        float hitMeshHeight = 0f;
        if (mHitMesh != null) {
            hitMeshWidth = mHitMesh.getWidth();
            hitMeshHeight = mHitMesh.getHeight();
        }
        return new PointF(hitMeshWidth, hitMeshHeight);
    }

    /**
     * Both surface width and surface height are converted with calcWidthAtNearDepth at depth 1.
     * Each controller is resized with these, the viewport size and the hit mesh size, then given
     * the last scale and position.
     */
    private void updateDrawableController(List<UiDrawableController> uiDrawableControllers) {
        float width = mCamera.calcWidthAtNearDepth(1,
                mDefaults.mLayoutSettings.mPXSurfaceWidth);
        float height = mCamera.calcWidthAtNearDepth(1,
                mDefaults.mLayoutSettings.mPXSurfaceHeight);
        float viewPortWidth = mCamera.getViewPortWidth();
        float viewPortHeight = mCamera.getViewPortHeight();
        PointF hitMeshSize = getHitMeshSize();
        for (UiDrawableController controller : uiDrawableControllers) {
            controller.resize(width, height, viewPortWidth, viewPortHeight,
                    hitMeshSize.x, hitMeshSize.y);
            controller.updateDimension(mScale, mPosition);
        }
    }
}
