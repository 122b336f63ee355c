package com.sonyericsson.album.fullscreen.imagenode;

import android.graphics.Point;
import android.opengl.GLES20;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.BoundingVolume;

/**
 * A big full resolution image, represented as a set of smaller tiles.
 * Tiled images are created form a {@code Tiler} which should do the actual loading of the input
 * data.
 */
class TiledImage extends SceneNode implements TileTree.VisibilityTester {

    public static final int LOADING_OPTIONS_LOW_MEM = 7;
    public static final int LOADING_OPTIONS_LOW_MEM_USE_PREVIEW = 11;
    public static final int LOADING_OPTIONS_BEST_QUALITY = 36;
    public static final int LOADING_OPTIONS_BEST_QUALITY_USE_PREVIEW = 32;

    private final ImageProvider.Tiler mTiler;

    private float mMaxWidth;

    private float mMaxHeight;

    private Camera mCamera;

    private Camera mExternalCamera;

    private TileLoader mTileLoader;

    private float mOrientationScale;

    private final SceneNode mTileRoot;

    private TileTree mTileGenerator;

    private final int mOrientationRotation;

    private final DisplayInfo mDisplayInfo;

    private final MaterialController mMaterialController;

    private final TileDataPool mPool;

    private final TextureRef mPreviewTexture;

    private final IQITextureLoader mIQITextureLoader;

    /**
     * Construct the tiled image and start loading it.
     * @param materialController The material controller to use when setting up tile materials.
     * @param tiler The the backend that loads input data and produces individual tiles.
     * @param maxw Total allowed drawable width, when applying this image's intrinsic aspect ratio.
     * @param maxh Total allowed drawable height, when applying this image's intrinsic aspect ratio.
     * @param displayInfo DisplayInfo
     * @param pool Pool for resource calculations.
     * @param previewTexture Preview texture.
     * @param loadingOptions Passed on to the tile tree when loading the tiles.
     * @param iqiTextureLoader Interface for loading IQI textures.
     * @param rotation Image rotation. 0..359 deg.
     */
    public TiledImage(
            MaterialController materialController,
            ImageProvider.Tiler tiler,
            float maxw,
            float maxh,
            DisplayInfo displayInfo,
            TileDataPool pool,
            TextureRef previewTexture,
            IQITextureLoader iqiTextureLoader,
            int rotation,
            int loadingOptions) {
        super("TiledImage");
        mTileRoot = new SceneNode("Tile-root");
        mOrientationRotation = rotation;
        mMaterialController = materialController;
        mTiler = tiler;
        mMaxWidth = maxw;
        mMaxHeight = maxh;
        mDisplayInfo = displayInfo;
        mIQITextureLoader = iqiTextureLoader;
        mPool = pool;
        // This reference is taken here and dropped in releaseImage; the two must stay paired.
        mPreviewTexture = Ref.incRef(previewTexture);

        // Must come after mMaxWidth, mMaxHeight and mTiler are set, because the raw size depends
        // on all three.
        setOrientationProperties();

        getRenderState().setBlendEnabled(true);
        getRenderState().setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        addChild(mTileRoot); // Add top-level tile node with rotation applied.

        // Runs last because it needs every field above. Until it runs, mTileGenerator is null and
        // the public methods cannot be used.
        load(loadingOptions);
    }

    /**
     * Returns the width in pixels of this image at the root level.
     *
     * @return The width of this image in pixels if it was rendererd without any mipmapping or
     *         smart mip.
     */
    public int getRootLevelImageWidth() {
        return mTileGenerator.getImageWidthAtLevel(mTileGenerator.getRootLevel());
    }

    /**
     * Returns the height in pixels of this image at the root level.
     *
     * @return The height of this image in pixels if it was rendered without any mipmapping or
     *         smart mip.
     */
    public int getRootLevelImageHeight() {
        return mTileGenerator.getImageHeightAtLevel(mTileGenerator.getRootLevel());
    }

    /**
     * Tests visibility and updates tiles to match current resolution.
     *
     * @param camera The camera used during rendering, to evaluate frustum intersection.
     * @param pixelsPerWorld The level of detail needed.
     */
    public void updateResolutionAndVisibility(Camera camera, float pixelsPerWorld) {
        // Visibility test needs camera to be set.
        mCamera = camera;
        // A quality factor of 1.0 leaves the target level unscaled.
        mTileGenerator.evaluate(this, pixelsPerWorld, 1.0f);
    }

    /**
     * Tests visibility and updates tiles to match current resolution.
     *
     * @param camera The camera used during rendering, to evaluate frustum intersection.
     * @param pixelsPerWorld The level of detail needed.
     * @param debugQuality Quality scale factor for the entire image.
     *         The target level is recalculated according to this setting. Used to force preview or
     *         best quality texture.
     */
    public void updateResolutionAndVisibility(Camera camera, float pixelsPerWorld, float debugQuality) {
        // Visibility test needs camera to be set.
        mCamera = camera;
        mTileGenerator.evaluate(this, pixelsPerWorld, debugQuality);
    }

    /**
     * Updates the visibility flags for the tiles without updating any resolution.
     *
     * @param camera The camera used during rendering, to evaluate frustum intersection.
     */
    public void updateVisibility(Camera camera) {
        // Visibility test needs camera to be set.
        mCamera = camera;
        mTileGenerator.updateVisibility(this);
    }

    /**
     * Forcibly revert resolution of the image to base level. To be used when displaying a detail
     * view, such as a cropped image.
     */
    public void resetResolution() {
        mTileGenerator.mergeAll();
    }

    /**
     * Update alpha. Range is 0.0f - 1.0f
     *
     * @param alpha The alpha value.
     */
    public void setAlpha(float alpha) {
        mTileGenerator.setAlpha(alpha);
    }

    /**
     * Updates white. Range is 0.0f - 1.0f
     *
     * @param white The white value.
     */
    public void setWhite(float white) {
        mTileGenerator.setWhite(white);
    }

    public float getWidth() {
        // At 90 or 270 degrees the quad lies on its side. For example, a raw 400 by 300 quad
        // rotated 90 degrees shows a width of 300 times the orientation scale.
        if ((mOrientationRotation == 90) || (mOrientationRotation == 270)) {
            return mOrientationScale * getRawHeight();
        } else {
            return mOrientationScale * getRawWidth();
        }
    }

    public float getHeight() {
        if ((mOrientationRotation == 90) || (mOrientationRotation == 270)) {
            return mOrientationScale * getRawWidth();
        } else {
            return mOrientationScale * getRawHeight();
        }
    }

    /**
     * Releases the image and its tiles.
     */
    public void releaseImage() {

        // Tiles are merged and released before the loader and tiler shut down. Afterwards
        // mTileGenerator is null, so no other method that uses it may be called.
        mTileGenerator.mergeAll();
        mTileGenerator.releaseTiles();
        mTileGenerator = null;

        mTileLoader.shutdown();
        mTiler.shutdown();

        // The count is read once and index 0 is removed each time, because the remaining children
        // shift down.
        final int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            removeChild(0);
        }

        Ref.decRef(mPreviewTexture);
    }

    /**
     * Update the image size. This will adjust the tiling accordingly.
     *
     * @param width Desired image width.
     * @param height Desired image height.
     */
    public void resize(float width, float height) {
        mMaxWidth = width;
        mMaxHeight = height;

        // The orientation scale depends on the new maximum size, so updateTransform must follow
        // resizeTiles.
        mTileGenerator.resizeTiles(getRawWidth(), getRawHeight());
        // Update the transform and recalculate the visibility of the tiles.
        updateTransform();
        // Visibility is refreshed only after a camera has been supplied by an update call.
        if (mCamera != null) {
            updateVisibility(mCamera);
        }
    }

    @Override
    public boolean isVisible(BoundingVolume volume) {
        // An intersection result of 0 means no intersection.
        boolean isVisible = (mCamera != null) && (mCamera.getFrustum().intersectsWith(volume) != 0);
        // A tile counts as visible if either display's frustum sees it. The external camera is
        // created once, at the secondary display size read on first use.
        if (!isVisible && mDisplayInfo.hasSecondaryDisplay()) {

            if (mExternalCamera == null) {
                final Point ps = mDisplayInfo.getSecondaryDisplaySize();
                mExternalCamera = FullscreenUtil.createFullscreenCamera(ps.x, ps.y);
            }

            isVisible = mExternalCamera.getFrustum().intersectsWith(volume)
                    != 0;
        }

        return isVisible;
    }

    /**
     * Get drawable width.
     *
     * @return Float
     */
    private float getRawWidth() {
        return SizeUtils.getAspectWidth(
                mMaxWidth, mMaxHeight, mTiler.getImageWidth(), mTiler.getImageHeight());
    }

    /**
     * Get drawable height.
     *
     * @return Float
     */
    private float getRawHeight() {
        return SizeUtils.getAspectHeight(
                mMaxWidth, mMaxHeight, mTiler.getImageWidth(), mTiler.getImageHeight());
    }

    private void load(int loadingOptions) {
        final int width = mTiler.getImageWidth();
        final int height = mTiler.getImageHeight();
        final float drawWidth = getRawWidth();
        final float drawHeight = getRawHeight();
        final int tileSize = mTiler.getTileSize();
        final int borderSize = mTiler.getBorderSize();

        mTileLoader = new TileLoader(mTiler, mIQITextureLoader, tileSize, borderSize);
        mTileGenerator = new TileTree(mTileLoader, width, height, mPool, mMaterialController,
                mPreviewTexture, mOrientationRotation);
        mTileGenerator.loadTiles(drawWidth, drawHeight, mDisplayInfo, loadingOptions);
        mTileRoot.addChild(mTileGenerator);

        updateTransform(); // Update rotation and scaling for orientation.
    }

    /**
     * Update scaling. Call updateTransform() after setting new values to the camera or setting
     * rotation. Use calculated scaling to avoid cropping when rotating.
     */
    private void setOrientationProperties() {
        mOrientationScale = 1f;
        if ((mOrientationRotation == 90) || (mOrientationRotation == 270)) {
            // Scale down so the rotated quad fits the box. For example, with a maximum of 1000 by
            // 500 and a raw size of 1000 by 500, the scale is min(1000/500, 500/1000) = 0.5, so
            // the rotated 500 by 1000 quad becomes 250 by 500.
            mOrientationScale = Math.min(mMaxWidth / getRawHeight(), mMaxHeight / getRawWidth());
        }
    }

    /**
     * Update scaling and rotation.
     */
    private void updateTransform() {
        setOrientationProperties();

        // The transform is rebuilt from identity on every call, so repeated updates do not
        // accumulate rotation or scale.
        mTileRoot.getTransform().setIdentity();
        mTileRoot.getTransform().rotate(mOrientationRotation, 0, 0, -1);
        mTileRoot.getTransform().scale(mOrientationScale);
        mTileRoot.getTransform().translate(-0.5f * getRawWidth(), 0.5f * getRawHeight(), 0f);
    }

    /**
     * Slow down tile loading, to avoid flickers if animations are shaking
     *
     * @param isEnabled Should tile loading be slowed down.
     */
    public static void slowDownTiling(boolean isEnabled) {
        // Both stages share the same on/off switch so they slow down together.
        TileTree.slowDownTiling(isEnabled);
        TileLoader.slowDownTiling(isEnabled);
    }
}
