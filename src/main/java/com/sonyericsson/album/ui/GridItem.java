/*
 * Shows one album grid cell as a scene-graph image node whose material switches between
 * placeholder, decoded image, missing-content and solid-color states. Loaders call setupItem and
 * then one of displayImage, displayMissingImage, displayNoRightsImage or displaySolidColor; each
 * goes through setImageNodeState, which swaps the node's material and, for loaded or missing
 * content, adds file-type badges. Layout calls updateDimension, which recomputes screen coverage,
 * the overlay badge key and the content transforms; these feed updateImageMeshDimensions, which
 * packs frame and crop parameters into the mesh and texture select uniforms also read by the
 * texture-mapping getters. Focus, selection and highlight changes recompute the frame color and
 * image tint uniforms, and reset returns the item to a placeholder state for reuse.
 */
package com.sonyericsson.album.ui;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

import android.graphics.RectF;

import com.sonyericsson.album.adapter.UiItemVisitor;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.AlbumLaunchReporter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecyclableLoadListener;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.album.ui.animation.ripple.GridItemRippleAnimation;
import com.sonyericsson.album.ui.animation.spring.GridSpringAnimation;
import com.sonyericsson.album.ui.badges.BadgeOverlaySystem.Badge;
import com.sonyericsson.album.ui.banner.drawable.geometry.BannerQuad;
import com.sonyericsson.album.ui.geometry.mesh.ImageMesh;
import com.sonyericsson.album.ui.geometry.mesh.OverlayMesh;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;
import com.velnenor.picnic.DecodedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid view item type. An Item that displays an Image inside a frame.
 */
public class GridItem extends UiItem implements ImageUiItem, NonRecyclableLoadListener, ParallaxItem {

    /**
     * Aspect ratio changes no larger than this are ignored by setImageAspectRatio, so tiny
     * differences cause no mesh rebuild or listener callback.
     */
    private static final float ASPECT_RATIO_THRESHOLD = 0.01f;

    /**
     * Smallest change in frame transparency or colorization amount that pushes a new uniform
     * value; for example 1 to 0.995 is ignored.
     */
    private static final float DELTA_THRESHOLD = 0.01F;

    /**
     * Ratio of talkback additional frame width compared to normal.
     */
    private static final float TALK_BACK_FRAME_WIDTH_RATE = 3.5f;
    /**
     * Fraction of the GL surface width that an item must exceed for every badge to stay in the
     * overlay key; at or below it only the bits in OVERLAY_ELEMENTS_SHOW_WHEN_SMALL are kept.
     */
    private static final float OVERLAY_ELEMENTS_SMALL_COVERAGE_THRESHOLD = 0.15f;
    /**
     * Alpha for a disabled frame or background, and the upper bound that updateFrameColor applies
     * to an unfocused frame's alpha.
     */
    private static final float DEFAULT_FRAME_ALPHA = 0f;

    /**
     * Material states of mImageNode; they change only through setImageNodeState, which does
     * nothing when the state is unchanged.
     */
    private static final int IMAGE_NODE_STATE_NONE = 0;
    private static final int IMAGE_NODE_STATE_DEFAULT_IMAGE = 1;
    private static final int IMAGE_NODE_STATE_DEFAULT_VIDEO = 2;
    private static final int IMAGE_NODE_STATE_IMAGE = 3;
    private static final int IMAGE_NODE_STATE_MISSING_IMAGE = 4;
    private static final int IMAGE_NODE_STATE_MISSING_VIDEO = 5;
    private static final int IMAGE_NODE_STATE_SOLID_COLOR = 6;

    /** Flags for boolean properties */
    private static final int FLAG_BASE = 10;
    /**
     * Bits stored in the inherited mFlags starting at bit 10; for example FLAG_IS_FRAME_ENABLE is
     * 1 << 12 = 4096.
     */
    private static final int FLAG_IS_ROAD_SIGN = 1 << (FLAG_BASE + 0);
    private static final int FLAG_IS_OVERLAY_ENABLE = 1 << (FLAG_BASE + 1);
    private static final int FLAG_IS_FRAME_ENABLE = 1 << (FLAG_BASE + 2);
    /**
     * Mask handed to the superclass through getResetFlags.
     */
    private static final int RESET_FLAGS = 0b11100100010101;
    private static final int FLAG_IS_BACKGROUND_ENABLE = 1 << (FLAG_BASE + 3);
    /**
     * Badges still drawn when the item is small; each bit position is the badge id, the same
     * position setOverlayElement uses.
     */
    private static final int OVERLAY_ELEMENTS_SHOW_WHEN_SMALL = 1 << Badge.VIDEO.getId()
            | 1 << Badge.SOUND_PHOTO.getId()
            | 1 << Badge.BURST.getId()
            | 1 << Badge.TIMESHIFT_BURST.getId()
            | 1 << Badge.HIGH_FRAME_RATE_120F.getId()
            | 1 << Badge.TIMESHIFT_VIDEO_SLOW_MOTION.getId()
            | 1 << Badge.VIDEO_RESOLUTION_4K.getId()
            | 1 << Badge.SLOW_MOTION.getId()
            | 1 << Badge.PREDICTIVE_CAPTURE.getId()
            | 1 << Badge.HDR_VIDEO.getId()
            | 1 << Badge.HDR_VIDEO_4K.getId()
            | 1 << Badge.SELECTED.getId();

    /**
     * Uniform slots registered once when the class loads and then looked up on the image and
     * overlay nodes; u_Value carries overall alpha in w, and u_MeshSelect and u_TexSelect carry
     * the ImageMesh crop parameters.
     */
    private static final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");
    private static final int u_FrameColor_id = ShaderMapping.addCustomMapping("u_FrameColor");
    private static final int u_MeshSelect_id = ShaderMapping.addCustomMapping("u_MeshSelect");
    private static final int u_TexSelect_id = ShaderMapping.addCustomMapping("u_TexSelect");
    private static final int u_ImageColorTint_id = ShaderMapping.addCustomMapping(
            "u_ImageColorTint");

    /**
     * Starts at NONE, which no case handles, so the first real setImageNodeState call always
     * applies a material.
     */
    private int mImageNodeState = IMAGE_NODE_STATE_NONE;

    /**
     * Shader of the item's own image material, captured at construction so reset and
     * useDefaultShader can restore it after the material exposed by getEffectMaterial has had its
     * shader changed.
     */
    private final ShaderProgram mDefaultShader;
    private final GeometryNode mImageNode;
    private final BackgroundItem mBackgroundItem;
    private final CustomUniform mImageNodeCUMeshSelect;
    private final CustomUniform mImageNodeCUTexSelect;
    private final Transform mImageNodeTransform;
    private final GridItemRippleAnimation mGridItemRippleAnimation;

    private Material mImageMaterial;
    /**
     * Reference-counted texture. generateMaterial replaces it, Ref.decRef releases it on reset or
     * no-rights, and getSharedTexture raises its count for callers.
     */
    private TextureRef mImageTexture = new TextureRef(null);
    private MediaType mMediaType = MediaType.UNKNOWN;

    private TalkBackHelper mTalkBackHelper;
    private boolean mFavorite = false;
    private float mFrameTransparency = 1;
    /**
     * Width over height of the decoded texture; mAspectRatio is what getAspectRatio reports, and
     * mContentAspectRatio is the on-screen w/h after override blending.
     */
    private float mImageAspectRatio = 1;
    private float mAspectRatio = 1;
    private float mContentAspectRatio = 1;
    /**
     * Blend factor from the layout box toward the image's own aspect; values at or below 0.001
     * turn the blending off.
     */
    private float mOverrideLayoutAspectRatio = 0f;
    private float mLayoutedWidth;
    private float mLayoutedHeight;
    private float mLayoutedRotation;
    /**
     * Bit mask of visible badges, one bit per Badge id.
     */
    private int mOverlayElements;
    private float mOverlayTransparency = 1;
    private int mFileType = 0;
    private boolean mIs4kVideo = false;
    private boolean mIsHdrVideo = false;
    private String mMimeType;
    private boolean mIsCloud = false;

    private boolean mFrameIsColorized = false;
    private float mColorizationAmount;
    private int mOriginalWidth;
    private int mOriginalHeight;

    /**
     * Width coverage of the GL surface, set in updateDimension; it drives frame width and the
     * small-item badge filter.
     */
    private float mScreenCoverage;
    private final Vector3 mPos = new Vector3();
    /**
     * Outputs of ImageMesh.setMeshTexSelect, reused in place, then copied into uniforms and read
     * by the hit-mesh and texture-mapping getters.
     */
    private final Vector3 mMeshSelect = new Vector3();
    private final Vector3 mTexSelect = new Vector3();
    private OverlayMesh mOverlayMesh;
    /**
     * Cache key of the attached overlay mesh; 0 means no overlay is attached.
     */
    private int mOverlayMeshKey;
    /**
     * When above 0.01, overlay layout moves toward the fullscreen arrangement by this factor;
     * removeOverlay resets it to 0.
     */
    private float mOverrideOverlay;
    private GeometryNode mOverlayNode;
    private float mScreenWidthCoverage;
    private float mScreenHeightCoverage;
    private CustomUniform mOverlayNodeCUMeshSelect;
    /**
     * Whether the tint uniform currently holds the placeholder color, so updateImageColorization
     * can restore it when no other tint applies.
     */
    private boolean mHasPlaceholderColor;

    /**
     * Constructs a new GridItem.
     * @param stuff The default resources.
     */
    public GridItem(DefaultStuff stuff) {
        // generateMaterial must run first because the default shader and the image node are taken
        // from the material it builds.
        super("GridItem", true, stuff);
        generateMaterial();
        mDefaultShader = mImageMaterial.getShader();
        mImageNode = new GeometryNode(mDefaultStuff.mImageMesh, mImageMaterial);
        // Initial uniforms: full alpha, mesh and texture select (1, 0, 0), and a white frame with
        // alpha 0, which hides it until focus.
        mImageNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, mOverlayTransparency);
        setPlaceholderColor();
        mImageNodeCUMeshSelect = mImageNode.getCustomUniform(u_MeshSelect_id);
        mImageNodeCUMeshSelect.setVector3(1, 0, 0);
        mImageNodeCUTexSelect = mImageNode.getCustomUniform(u_TexSelect_id);
        mImageNodeCUTexSelect.setVector3(1, 0, 0);
        mImageNodeTransform = mImageNode.getTransform();
        mImageNode.getCustomUniform(u_FrameColor_id).setVector4(1, 1, 1, 0);
        addChildNode(mImageNode);
        // The background node is created here but added as a child only while the item is
        // selected.
        mBackgroundItem = new BackgroundItem(stuff);

        mGridItemRippleAnimation = new GridItemRippleAnimation(this, mDefaultStuff);
        mTalkBackHelper = new TalkBackHelper(stuff.mAndroidContext);

        mItemType = ItemTypes.IMAGE;
    }

    /**
     * Copies the shared placeholder color into the tint uniform and records that it is active.
     */
    private void setPlaceholderColor() {
        final CustomUniform shaderTintCU = mImageNode.getCustomUniform(u_ImageColorTint_id);
        mHasPlaceholderColor = true;
        shaderTintCU.setVector4(mDefaultStuff.mPlaceholerColor.x,
                mDefaultStuff.mPlaceholerColor.y,
                mDefaultStuff.mPlaceholerColor.z,
                mDefaultStuff.mPlaceholerColor.w);
    }

    /**
     * Zeroes the tint uniform so the loaded content shows without a tint.
     */
    private void clearPlaceholderColor() {
        final CustomUniform shaderTintCU = mImageNode.getCustomUniform(u_ImageColorTint_id);
        shaderTintCU.setVector4(0, 0, 0, 0);
        mHasPlaceholderColor = false;
    }

    @Override
    public TextureRef getSharedTexture() {
        Logger.d("OK, loaded = " + mImageTexture.get().isLoaded()
                + " quality = " + mCurrentQuality + " state: " + IMAGE_NODE_STATE_IMAGE);

        // A texture is handed out only while the decoded image is shown. Its width and height are
        // set to the original image size, not the uploaded texture size, and incRef gives the
        // caller its own reference to release. Any other state returns null.
        if (mImageNodeState == IMAGE_NODE_STATE_IMAGE) {
            Texture texture = mImageTexture.get();
            texture.setWidth(mOriginalWidth);
            texture.setHeight(mOriginalHeight);
            mImageTexture.incRef();
            return mImageTexture;
        }

        return null;
    }

    /**
     * Uses the same media type and quality -2 that reset uses. setupItem switches to the default
     * material only if the media type differs and the item is not a solid color; all badges are
     * then cleared.
     */
    @Override
    public void invalidate() {
        setupItem(MediaType.UNKNOWN, -2);
        setOverlayElements(0);
    }

    @Override
    public void displayMissingImage(MediaType mediaType, int quality) {
        // Ignored once an image has been shown. Otherwise videos fall back to the default material
        // and other types to the missing or raw-image material, with file-type badges added.
        if (!mHasImage) {
            clearPlaceholderColor();
            onItemLoaded();
            mMediaType = mediaType;
            mCurrentQuality = quality;
            if (mMediaType.equals(MediaType.VIDEO)) {
                setImageNodeState(IMAGE_NODE_STATE_MISSING_VIDEO);
            } else {
                setImageNodeState(IMAGE_NODE_STATE_MISSING_IMAGE);
            }
        }
    }

    /**
     * Show proper place holder in the case there is no rights to decode the image (undecodable raw
     * image or image with DRM)
     *
     * @param mediaType the image's media type.
     * @param quality   the quality of this image.
     */
    public void displayNoRightsImage(MediaType mediaType, int quality) {
        // Releasing the texture and building a fresh material means a later displayImage uploads
        // into a new texture; clearing mHasImage lets displayMissingImage go ahead.
        if (mHasImage) {
            // Clear Texture resource
            mImageTexture = Ref.decRef(mImageTexture);
            generateMaterial();
            mHasImage = false;
        }
        displayMissingImage(mediaType, quality);
    }

    @Override
    public void displayImage(DecodedImage bitmap, int textureWidth, int textureHeight,
            int originalWidth, int originalHeight, int quality, BitmapRecycler recycler) {
        // The pixel data is attached to the texture only for the loadTexture call and is detached
        // right after.
        PooledTextureData textureData = getData(bitmap, recycler);

        Texture texture = mImageTexture.get();
        texture.setDimens(textureWidth, textureHeight, true);
        texture.setData(textureData);
        mDefaultStuff.mScenicEngine.loadTexture(texture);
        texture.setData(null);

        // The original dimensions are kept only for getSharedTexture; quality and mHasImage record
        // that real content is now displayed.
        mOriginalWidth = originalWidth;
        mOriginalHeight = originalHeight;
        mCurrentQuality = quality;
        mHasImage = true;
        // Aspect comes from the texture size; for example 512x384 gives 1.333, and a change over
        // 0.01 rebuilds the mesh and notifies the listener.
        setImageAspectRatio((float)textureWidth / (float)textureHeight);
        setImageNodeState(IMAGE_NODE_STATE_IMAGE);
        clearPlaceholderColor();
    }

    @Override
    public void displaySolidColor() {
        // Quality 10 is recorded, and the solid-color state makes setupItem ignore media type
        // changes until reset changes the state.
        clearPlaceholderColor();
        mMediaType = MediaType.IMAGE;
        mCurrentQuality = 10;
        setImageNodeState(IMAGE_NODE_STATE_SOLID_COLOR);
    }

    @Override
    protected List<ItemInteractionAnimation> createFocusedAnimations() {
        // No focus animations are created for grid items.
        return null;
    }

    @Override
    protected List<ItemInteractionAnimation> createSelectedAnimations() {
        List<ItemInteractionAnimation> list = new ArrayList<>();
        list.add(new GridSpringAnimation(this));
        return list;
    }

    @Override
    protected List<ItemInteractionAnimation> createHighlightAnimations() {
        // The same ripple instance is reused every time highlight animations are built.
        List<ItemInteractionAnimation> list = new ArrayList<>();
        list.add(mGridItemRippleAnimation);
        return list;
    }

    /**
     * Set favourite flag.
     *
     * @param favorite favourite flag
     */
    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    /**
     * Get favourite flag.
     *
     * @return boolean indicated favourite flag
     */
    public boolean isFavorite() {
        return mFavorite;
    }

    /**
     * Set file type.
     *
     * @param fileType type of file
     */
    public void setFileType(int fileType) {
        mFileType = fileType;
    }

    /**
     * Set is 4k flag.
     *
     * @param is4kVideo true if video is 4k.
     */
    public void setIs4kVideo(boolean is4kVideo) {
        mIs4kVideo = is4kVideo;
    }

    /**
     * Set is hdr flag.
     * Currently used for Videos Only.
     *
     * @param isHdrVideo true if video is HDR Video.
     */
    public void setIsHdrVideo(boolean isHdrVideo) {
        mIsHdrVideo = isHdrVideo;
    }

    /**
     * Set the mime type (image/jpeg).
     *
     * @param mimeType image type
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Set isCloud flag.
     *
     * @param isCloud isCloud flag
     */
    public void setIsCloud(boolean isCloud) {
        mIsCloud = isCloud;
    }

    @Override
    protected void onSelectedChanged() {
        // Colorization is 1 when focused or selected. updateImageColorization is then called
        // directly because the tint depends on the selection state even when the amount is
        // unchanged and setImageColorization skips the update.
        boolean selected = isSelected();
        mBackgroundItem.updateBackgroundColor(selected);
        if (isFocused() || selected) {
            setImageColorization(1f);
        } else {
            setImageColorization(0f);
        }
        updateImageColorization();
        setOverlayElement(Badge.SELECTED, selected);

        // Any running ripple is finished at once so it does not continue over the new selection
        // state.
        mGridItemRippleAnimation.fastFinishAnimation();

        if (selected) {
            addChildNode(mBackgroundItem.getBackgroundNode());
        } else {
            removeChildNode(mBackgroundItem.getBackgroundNode());
        }
    }

    @Override
    protected void highlightedChanged() {
        updateFrameColor();
        updateImageColorization();
    }

    /**
     * Sets the transparency of the frame.
     *
     * @param transparency the new transparency between 0 and 1.
     */
    public void setFrameTransparency(float transparency) {
        // A disabled frame always uses alpha 0, whatever transparency is requested.
        float combinedTransparency = (getFlag(FLAG_IS_FRAME_ENABLE))
                ? transparency
                : DEFAULT_FRAME_ALPHA;

        if (Math.abs(mFrameTransparency - combinedTransparency) > DELTA_THRESHOLD) {
            mFrameTransparency = combinedTransparency;
            updateFrameColor();
        }
    }

    /**
     * Set the background transparency in the {@link GridItem}.
     * @param transparency the background transparency to set.
     */
    private void setBackgroundTransparency(float transparency) {
        // Same gating as the frame: with the background disabled, alpha 0 is passed along with the
        // selection state.
        float combinedTransparency = (getFlag(FLAG_IS_BACKGROUND_ENABLE))
                ? transparency
                : DEFAULT_FRAME_ALPHA;
        mBackgroundItem.setBackgroundTransparency(isSelected(), combinedTransparency);
    }

    private void updateFrameColor() {
        final CustomUniform customUniform = mImageNode.getCustomUniform(u_FrameColor_id);
        // Focused items get the shared frame color with alpha scaled by mFrameTransparency.
        // Otherwise alpha is min(transparency, 0), which is 0 for any non-negative transparency,
        // so the frame is hidden.
        if (isFocused()) {
            mFrameIsColorized = true;
            Vector4 frameColor = mDefaultStuff.getFrameColor();
            customUniform.setVector4(frameColor.x, frameColor.y, frameColor.z,
                    frameColor.w * mFrameTransparency);
        } else {
            customUniform.setVector4(1, 1, 1, Math.min(mFrameTransparency, DEFAULT_FRAME_ALPHA));
            mFrameIsColorized = false;
        }
    }

    @Override
    protected void focusedChanged() {
        updateFrameColor();
        if (isFocused() || isSelected()) {
            setImageColorization(1f);
        } else {
            setImageColorization(0f);
        }
        updateImageColorization();
    }

    /**
     * Sets the colorization of the grid images.
     *
     * @param amount the new colorization between 0 and 1.
     */
    public void setImageColorization(float amount) {
        // Changes of 0.01 or less are skipped, so repeated calls with the same amount do not
        // rewrite the uniform.
        if (Math.abs(mColorizationAmount - amount) > DELTA_THRESHOLD) {
            mColorizationAmount = amount;
            updateImageColorization();
        }
    }

    private void updateImageColorization() {
        final CustomUniform customUniform = mImageNode.getCustomUniform(u_ImageColorTint_id);
        // Priority order is focused, then selected, then fading from white, then placeholder, then
        // no tint. Each tint is scaled by the amount; for example an amount of 0.5 halves every
        // component of the highlight tint.
        if (isFocused()) {
            customUniform.setVector4(
                    mDefaultStuff.mHighlightColorTint.x * mColorizationAmount,
                    mDefaultStuff.mHighlightColorTint.y * mColorizationAmount,
                    mDefaultStuff.mHighlightColorTint.z * mColorizationAmount,
                    mDefaultStuff.mHighlightColorTint.w * mColorizationAmount);
        } else if (isSelected()) {
            customUniform.setVector4(
                    mDefaultStuff.mSelectedColorTint.x * mColorizationAmount,
                    mDefaultStuff.mSelectedColorTint.y * mColorizationAmount,
                    mDefaultStuff.mSelectedColorTint.z * mColorizationAmount,
                    mDefaultStuff.mSelectedColorTint.w * mColorizationAmount);
        } else if (isFadingFromWhite()) {
            customUniform.setVector4(
                    mColorizationAmount,
                    mColorizationAmount,
                    mColorizationAmount,
                    0);
        } else if (mHasPlaceholderColor) {
            setPlaceholderColor();
        } else {
            clearPlaceholderColor();
        }
    }

    private void setImageAspectRatio(float imageAspectRatio) {
        // Only changes larger than ASPECT_RATIO_THRESHOLD go on to the mesh rebuild and listener
        // callback.
        if (Math.abs(mImageAspectRatio - imageAspectRatio) > ASPECT_RATIO_THRESHOLD) {
            mImageAspectRatio = imageAspectRatio;
            updateAspectRatio();
        }
    }

    private void updateAspectRatio() {
        // The mesh is rebuilt before the listener runs, so a listener that reads mesh-derived
        // values sees the new aspect.
        mAspectRatio = mImageAspectRatio;
        updateImageMeshDimensions();

        if (mAspectRatioChangedListener != null) {
            mAspectRatioChangedListener.onAspectRatioChanged(this);
        }
    }

    /**
     * Takes effect at once by recomputing the transforms with the current layout size.
     */
    public void setOverrideLayoutAspectRatio(float ratio) {
        mOverrideLayoutAspectRatio = ratio;
        updateContentTransforms();
    }

    @Override
    public float getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    public void updateDimension(float[] dimension, int layoutLevel, int stampCount) {
        // Indexes 0, 1 and 4 are x, y and z, applied on every call; indexes 2, 3 and 5 are width,
        // height and rotation, and they trigger the costly work only when one of them differs
        // exactly from the stored value.
        mLayoutLevel = layoutLevel;
        mPos.set(dimension[0], dimension[1], dimension[4]);
        updateRootTransform();

        if (mLayoutedWidth != dimension[2]
                || mLayoutedHeight != dimension[3]
                || mLayoutedRotation != dimension[5]) {
            mLayoutedWidth = dimension[2];
            mLayoutedHeight = dimension[3];
            mLayoutedRotation = dimension[5];
            // Coverage is the layout size over the GL surface size; for example a 270 px wide cell
            // on a 1080 px surface gives 0.25.
            mScreenWidthCoverage = mLayoutedWidth
                    / mDefaultStuff.mLayoutSettings.mGLSurfaceWidth;
            // Overall coverage uses width only; height coverage is kept just for the overlay
            // layout.
            mScreenCoverage = mScreenWidthCoverage;
            mScreenHeightCoverage = mLayoutedHeight
                    / mDefaultStuff.mLayoutSettings.mGLSurfaceHeight;
            updateOverlayMeshKey();
            updateContentTransforms();
        }

    }

    private void updateContentTransforms() {

        float w;
        float h;

        // With an override factor f, a landscape image keeps the layout width while the height
        // blends toward width / aspect. For example, a 300x300 box with aspect 1.5 and f 0.5 gives
        // h = 150 + 100 = 250, so the content aspect is 1.2.
        if (mOverrideLayoutAspectRatio > 0.001f) {
            if (mImageAspectRatio > 1.0f) {
                w = mLayoutedWidth;
                h = (1.0f - mOverrideLayoutAspectRatio) * mLayoutedHeight
                        + mOverrideLayoutAspectRatio * (mLayoutedWidth / mImageAspectRatio);
            } else {
                h = mLayoutedHeight;
                w = (1.0f - mOverrideLayoutAspectRatio) * mLayoutedWidth
                        + mOverrideLayoutAspectRatio * (mLayoutedHeight * mImageAspectRatio);
            }
        } else {
            w = mLayoutedWidth;
            h = mLayoutedHeight;
        }

        mContentAspectRatio = w / h;

        // Each transform is reset, then scaled, then rotated, so changes never pile up over
        // repeated layouts. The image and background nodes always get the same transform.
        mImageNodeTransform.setIdentity();
        mBackgroundItem.getBackgroundNodeTransform().setIdentity();
        mImageNodeTransform.scale(w, h, 1f);
        mBackgroundItem.getBackgroundNodeTransform().scale(w, h, 1f);

        if (Math.abs(mLayoutedRotation) > 0.001f) {
            // Rotation arrives in whole turns and is converted to degrees; for example 0.25
            // becomes 90 degrees around z.
            mImageNodeTransform.rotate(0, 0, mLayoutedRotation * 360f);
            mBackgroundItem.getBackgroundNodeTransform().rotate(0, 0, mLayoutedRotation * 360f);
        }

        // The content aspect may have changed, so the mesh crop is recomputed.
        updateImageMeshDimensions();
    }

    @Override
    public void reset() {
        // The old texture is released and a new material is built, so a reused item never shows
        // the previous item's pixels.
        super.reset();
        mTexSelect.set(0, 0, 0);
        mMeshSelect.set(0, 0, 0);
        mImageMaterial.setShader(mDefaultShader);
        mImageTexture = Ref.decRef(mImageTexture);
        generateMaterial();

        // Frame, overlay and colorization are restored only when they differ from their defaults,
        // which avoids needless uniform writes.
        if (mFrameTransparency < 1) {
            setFrameTransparency(1);
        } else if (mFrameIsColorized) {
            updateFrameColor();
        }

        mBackgroundItem.reset(isSelected());

        if (mOverlayTransparency < 1) {
            setOverlayTransparency(1);
        }
        if (mColorizationAmount > 0) {
            setImageColorization(0);
        }

        // Badges and the file metadata that setFileTypeOverlay reads are cleared before the state
        // change, so no old badge comes back.
        setOverlayElements(0);
        mFileType = 0;
        mIs4kVideo = false;
        mIsHdrVideo = false;
        mMimeType = null;
        mIsCloud = false;
        mMediaType = MediaType.UNKNOWN;

        // Quality -2 and the placeholder tint mark the item as not yet loaded.
        setImageNodeState(IMAGE_NODE_STATE_DEFAULT_IMAGE);
        setImageAspectRatio(1f);
        mCurrentQuality = -2;
        setPlaceholderColor();
    }

    @Override
    public void setTransparent(float transparent) {
        // The same alpha goes to the image node and, if an overlay is attached, to the overlay
        // node; storing it lets an overlay node created later start at this alpha.
        mImageNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, transparent);
        mOverlayTransparency = transparent;
        if (mOverlayMesh != null) {
            getOverlayNode().getCustomUniform(u_Value_id).setVector4(1, 1, 1, transparent);
        }
        super.setTransparent(transparent);
    }

    @Override
    public float getWidth() {
        return mLayoutedWidth;
    }

    @Override
    public float getHeight() {
        return mLayoutedHeight;
    }

    @Override
    public void release() {
        // The listener is removed before reset so the aspect change inside reset calls no one.
        setAspectRatioChangedListener(null);
        reset();
    }

    @Override
    public void setupItem(MediaType mediaType, int quality) {
        // Only a real media type change swaps in the default material and resets the aspect to 1;
        // quality is always recorded.
        if (!mMediaType.equals(mediaType) && mImageNodeState != IMAGE_NODE_STATE_SOLID_COLOR) {
            mMediaType = mediaType;
            if (mMediaType.equals(MediaType.VIDEO)) {
                setImageNodeState(IMAGE_NODE_STATE_DEFAULT_VIDEO);
            } else {
                setImageNodeState(IMAGE_NODE_STATE_DEFAULT_IMAGE);
            }
            setImageAspectRatio(1f);
            setPlaceholderColor();
        }
        mCurrentQuality = quality;
    }

    @Override
    public GeometryNode getEffectGeometry() {
        return mImageNode;
    }

    @Override
    public Material getEffectMaterial() {
        return mImageMaterial;
    }

    /**
     * Sets road sign flag.
     *
     * @param isRoadSign road sign flag
     */
    public final void setIsRoadSign(boolean isRoadSign) {
        // Road-sign items use a frame factor of 2.05 instead of 3.1, so the mesh is rebuilt only
        // when the flag actually flips.
        if (getFlag(FLAG_IS_ROAD_SIGN) != isRoadSign) {
            setFlag(FLAG_IS_ROAD_SIGN, isRoadSign);
            updateImageMeshDimensions();
        }
    }

    /**
     * Gets the road sign flag.
     *
     * @return true if road sign is set, false if not.
     */
    public final boolean isRoadSign() {
        return (mFlags & FLAG_IS_ROAD_SIGN) != 0;
    }

    /**
     * Enables the overlay elements.
     *
     * @param enable the enable flag.
     */
    public final void setIsOverlayEnabled(boolean enable) {
        // Recomputing the key attaches or detaches the overlay at once.
        setFlag(FLAG_IS_OVERLAY_ENABLE, enable);
        updateOverlayMeshKey();
    }

    /**
     * Enables the frame.
     *
     * @param enable the enable flag.
     */
    public final void setIsFrameEnabled(boolean enable) {
        setFlag(FLAG_IS_FRAME_ENABLE, enable);
        // updateFrameColor is called directly because setFrameTransparency skips the update when
        // the stored value is already close.
        setFrameTransparency(enable ? 1 : 0);
        updateFrameColor();
    }

    /**
     * Enables the background.
     *
     * @param enable the enable flag.
     */
    public final void setIsBackgroundEnabled(boolean enable) {
        setFlag(FLAG_IS_BACKGROUND_ENABLE, enable);
        setBackgroundTransparency(enable ? 1 : 0);
        // The background color is refreshed for the current selection after its transparency
        // changes.
        mBackgroundItem.updateBackgroundColor(isSelected());
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    }

    @Override
    protected void useDefaultShader() {
        mImageMaterial.setShader(mDefaultShader);
    }

    private void setImageNodeState(int state) {
        // Default image and video share the default material; the image, missing-image and
        // missing-video states also add file-type badges; the solid color uses the folder color
        // material.
        if (mImageNodeState != state) {
            switch (state) {
                case IMAGE_NODE_STATE_DEFAULT_IMAGE:
                case IMAGE_NODE_STATE_DEFAULT_VIDEO:
                    mImageNode.setMaterial(mDefaultStuff.getMaterialResources()
                            .getDefaultItemMaterial());
                    break;
                case IMAGE_NODE_STATE_IMAGE:
                    mImageNode.setMaterial(mImageMaterial);
                    setFileTypeOverlay();
                    break;
                case IMAGE_NODE_STATE_MISSING_IMAGE:
                    setUndecodableImageMaterial();
                    setFileTypeOverlay();
                    break;
                case IMAGE_NODE_STATE_MISSING_VIDEO:
                    mImageNode.setMaterial(mDefaultStuff.getMaterialResources()
                            .getDefaultItemMaterial());
                    setFileTypeOverlay();
                    break;
                case IMAGE_NODE_STATE_SOLID_COLOR:
                    mImageNode.setMaterial(mDefaultStuff.getMaterialResources()
                            .getFolderImageColorMaterial());
                    break;
                default:
                    break;
            }
            mImageNodeState = state;
        }
    }

    private void updateImageMeshDimensions() {
        // Frame amount is coverage times 3.1 (2.05 for road signs), capped at 1; for example 0.25
        // coverage gives 0.775. With TalkBack on it is then multiplied by 3.5 / scale, which can
        // take it past 1.
        float frameWidthAmount = Math.min(mScreenCoverage
                * (isRoadSign() ? 2.05f : 3.1f), 1f);
        if (mTalkBackHelper.isTalkBackEnabled()) {
            float scaleFactor = 1f;
            if (ScalableDisplayUtils.hasScalableDisplay(mDefaultStuff.mAndroidContext)) {
                scaleFactor = ScalableDisplayUtils
                        .getPhysicalDisplayScaleFactor(mDefaultStuff.mAndroidContext);
            }
            frameWidthAmount *= TALK_BACK_FRAME_WIDTH_RATE / scaleFactor;
        }

        // Linear step from the minimum to the maximum frame width by that amount.
        float frameWidth = mDefaultStuff.mLayoutSettings.mImageFrameWidthMin
                + (mDefaultStuff.mLayoutSettings.mImageFrameWidthMax
                - mDefaultStuff.mLayoutSettings.mImageFrameWidthMin)
                    * frameWidthAmount;

        // Same ratio as mScreenWidthCoverage, worked out again from the current layout width.
        float layoutAspectRatioX = mLayoutedWidth / mDefaultStuff.mLayoutSettings.mGLSurfaceWidth;

        ImageMesh.setMeshTexSelect(mMeshSelect,
                mTexSelect,
                layoutAspectRatioX,
                mContentAspectRatio,
                mImageAspectRatio,
                frameWidth);
        mImageNodeCUMeshSelect.setVector3(mMeshSelect);
        mImageNodeCUTexSelect.setVector3(mTexSelect);

        // The overlay layout depends on mContentAspectRatio, so it follows every mesh update.
        updateOverlayMeshDimensions();
    }

    private void updateOverlayMeshDimensions() {
        // Without an attached overlay there is nothing to lay out; the flag passed is whether the
        // surface is landscape.
        if (mOverlayMesh != null) {
            LayoutSettings ls = mDefaultStuff.mLayoutSettings;
            if (mOverrideOverlay > 0.01f) {
                OverlayMesh.updateMeshSelectTowardsFullscreen(mContentAspectRatio,
                        ls.mSurfaceAspectRatio > 1f,
                        mScreenWidthCoverage,
                        mScreenHeightCoverage,
                        ls.mFullscreenPlayIconCoverage,
                        mOverrideOverlay,
                        getOverlayNodeMeshSelect());

            } else {
                OverlayMesh.updateMeshSelect(mContentAspectRatio,
                        ls.mSurfaceAspectRatio > 1f,
                        mScreenWidthCoverage,
                        mScreenHeightCoverage,
                        ls.mFullscreenPlayIconCoverage, getOverlayNodeMeshSelect());
            }
        }
    }

    public void setOverrideOverlay(float factor) {
        mOverrideOverlay = factor;
    }

    /**
     * Only adds badges and never clears them. Cloud items show BURST in place of the
     * predictive-capture and timeshift badges, and skip the sound-photo and slow-motion badges.
     */
    private void setFileTypeOverlay() {
        // Badge shown for the file type of the item
        switch (mFileType) {
            case SomcFileTypes.BURST_COVER:
                setOverlayElement(Badge.BURST, true);
                break;
            case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                setOverlayElement(mIsCloud
                        ? Badge.BURST
                        : Badge.PREDICTIVE_CAPTURE,
                        true);
                break;
            case SomcFileTypes.TIMESHIFT_COVER:
                setOverlayElement(mIsCloud
                        ? Badge.BURST
                        : Badge.TIMESHIFT_BURST,
                        true);
                break;
            case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
            case SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F:
                setOverlayElement(Badge.HIGH_FRAME_RATE_120F, true);
                break;
            case SomcFileTypes.SOUND_PHOTO:
                if (!mIsCloud) {
                    setOverlayElement(Badge.SOUND_PHOTO, true);
                }
                break;
            case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
                setOverlayElement(Badge.TIMESHIFT_VIDEO_SLOW_MOTION, true);
                break;
            case SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT:
            case SomcFileTypes.VIDEO_SUPER_SLOW_MOTION:
            case SomcFileTypes.VIDEO_SLOW_MOTION:
                if (!mIsCloud) {
                    setOverlayElement(Badge.SLOW_MOTION, true);
                }
                break;
            default:
                break;
        }

        if (mMediaType.equals(MediaType.VIDEO)) {
            setOverlayElement(Badge.VIDEO, true);
        }

        // A local 4K video gets the 4K or 4K-HDR badge. Cloud or non-4K items still get the plain
        // HDR badge when HDR is set.
        if (mIs4kVideo && !mIsCloud) {
            setOverlayElement(mIsHdrVideo ? Badge.HDR_VIDEO_4K : Badge.VIDEO_RESOLUTION_4K,
                    true);
        } else if (mIsHdrVideo) {
            setOverlayElement(Badge.HDR_VIDEO, true);
        }
    }

    private void setOverlayElement(Badge overlay, boolean visible) {
        // Sets or clears the bit at the badge id, for example id 3 maps to mask 8.
        int id = overlay.getId();
        if (visible) {
            setOverlayElements(mOverlayElements | (1 << id));
        } else {
            setOverlayElements(mOverlayElements & (~(1 << id)));
        }
    }

    private void setOverlayElements(int overlayElements) {
        // An unchanged mask does not recompute the key or touch the overlay.
        if (mOverlayElements != overlayElements) {
            mOverlayElements = overlayElements;
            updateOverlayMeshKey();
        }
    }

    private void updateOverlayMeshKey() {
        // The key is 0 unless the overlay is enabled. For example, at 0.1 coverage with VIDEO plus
        // a badge outside the small mask, only the VIDEO bit survives.
        int key = 0;
        if ((mFlags & FLAG_IS_OVERLAY_ENABLE) != 0) {
            key = mOverlayElements & (mScreenCoverage > OVERLAY_ELEMENTS_SMALL_COVERAGE_THRESHOLD
                    ? 0xffffffff : OVERLAY_ELEMENTS_SHOW_WHEN_SMALL);
        }

        if (mOverlayMeshKey != key) {
            mOverlayMeshKey = key;
            // A non-zero key attaches or replaces the overlay mesh; a key of 0 detaches it.
            if (key != 0) {
                attachOverlay();
            } else {
                removeOverlay();
            }
        }
    }

    private void attachOverlay() {
        // Any previous mesh goes back to the cache before a new one is fetched for the current
        // key.
        boolean wasActive = mOverlayMesh != null;

        if (wasActive) {
            mDefaultStuff.mOverlayMeshCache.releaseMesh(mOverlayMesh);
        }

        mOverlayMesh = mDefaultStuff.mOverlayMeshCache.getOverlayMesh(mOverlayMeshKey);

        getOverlayNode().setMesh(mOverlayMesh);

        // Only the first attach adds the node under the image node, offsets it slightly on z, and
        // applies the current alpha and layout.
        if (!wasActive) {
            mImageNode.addChild(getOverlayNode());
            getOverlayNode().getTransform().setIdentity().translate(0, 0, 0.00002f);
            getOverlayNode().getCustomUniform(u_Value_id).setVector4(1, 1, 1, mOverlayTransparency);
            updateOverlayMeshDimensions();
        }

    }

    private void removeOverlay() {
        // Only acts while a mesh is attached. The override factor is reset so the next overlay
        // starts in the normal layout.
        if (mOverlayMesh != null) {
            mImageNode.removeChild(getOverlayNode());
            mDefaultStuff.mOverlayMeshCache.releaseMesh(mOverlayMesh);
            mOverlayMesh = null;
            mOverrideOverlay = 0f;
        }
    }

    @Override
    public void abortAnimations() {
        // Returns every animated property to its resting value and clears selection and focus.
        super.abortAnimations();
        setOverrideLayoutAspectRatio(0f);
        setFrameTransparency(1);
        setBackgroundTransparency(1);
        setOverlayTransparency(1);
        setIsSelected(false);
        setIsFocused(false);
    }

    @Override
    public void onLoadDone(PooledTextureData textureData) {
        // Records the load for launch reporting and UI readiness, then returns the texture data to
        // the pool.
        AlbumLaunchReporter.report(mDefaultStuff.mAndroidContext);
        onItemLoaded();
        poolData(textureData);
    }

    @Override
    public void accept(UiItemVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void onOverscroll(float factor) {
        super.onOverscroll(factor);
        updateRootTransform();
    }

    @Override
    public float getParallaxLimit() {
        // Room left below the visible crop, measured in texture coordinates; for example a bottom
        // coordinate of 0.8 gives 0.2.
        return 1f - ImageMesh.calcBottomTextureCoordinate(mTexSelect);
    }

    /**
     * Creates a mesh designed for hit testing.
     * @return The hit mesh.
     */
    public Mesh getHitMesh() {
        // Builds a new quad on each call from the current mesh size and texture crop.
        float w = ImageMesh.calcWidth(mMeshSelect);
        float h = ImageMesh.calcHeight(mMeshSelect);
        float l = ImageMesh.calcLeftTextureCoordinate(mTexSelect);
        float t = ImageMesh.calcTopTextureCoordinate(mTexSelect);
        float r = ImageMesh.calcRightTextureCoordinate(mTexSelect);
        float b = ImageMesh.calcBottomTextureCoordinate(mTexSelect);

        return new BannerQuad(w, h, new RectF(l, t, r, b));
    }

    @Override
    public Transform getWorldTransform() {
        return mImageNode.getWorldTransform();
    }

    @Override
    public RectF getTextureMappingRect() {
        RectF rect = new RectF();
        rect.left = getLeftTextureMapping();
        rect.right = getRightTextureMapping();
        rect.top = getTopTextureMapping();
        rect.bottom = getBottomTextureMapping();
        return rect;
    }

    @Override
    public float getLeftTextureMapping() {
        return ImageMesh.calcLeftTextureCoordinate(mTexSelect);
    }

    @Override
    public float getRightTextureMapping() {
        return ImageMesh.calcRightTextureCoordinate(mTexSelect);
    }

    @Override
    public float getTopTextureMapping() {
        return ImageMesh.calcTopTextureCoordinate(mTexSelect);
    }

    @Override
    public float getBottomTextureMapping() {
        return ImageMesh.calcBottomTextureCoordinate(mTexSelect);
    }

    private void updateRootTransform() {
        // Position is applied first so the overscroll offset is added on top of it.
        mRootTransform.setIdentity();
        mRootTransform.translate(mPos);
        applyOverscroll();
    }

    /**
     * Set the overlay transparency in the {@link GridItem}.
     * It makes the badge and broken file indicator transparent.
     * @param transparency the overlay transparency to set.
     */
    public void setOverlayTransparency(float transparency) {
        // Does nothing while the overlay is disabled or not attached, and then the stored alpha is
        // not updated either. Video items skip the node alpha. The listed file types and 4K videos
        // also fade every badge.
        if (getFlag(FLAG_IS_OVERLAY_ENABLE) && mOverlayMesh != null) {
            this.mOverlayTransparency = transparency;
            if (!mMediaType.equals(MediaType.VIDEO)) {
                getOverlayNode().getCustomUniform(u_Value_id).setVector4(1, 1, 1, transparency);
            }
            switch (mFileType) {
                case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
                case SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT:
                case SomcFileTypes.VIDEO_SUPER_SLOW_MOTION:
                case SomcFileTypes.VIDEO_SLOW_MOTION:
                case SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F:
                    mOverlayMesh.fadeAllBadges(transparency);
                    break;
                default:
                    if (mIs4kVideo) {
                        mOverlayMesh.fadeAllBadges(transparency);
                    }
                    break;
            }
        }
    }

    /**
     * Fetches the overlay mesh-select uniform the first time and reuses it afterwards; fetching it
     * creates the overlay node if it does not exist yet.
     */
    CustomUniform getOverlayNodeMeshSelect() {
        if (mOverlayNodeCUMeshSelect == null) {
            mOverlayNodeCUMeshSelect = getOverlayNode().getCustomUniform(u_MeshSelect_id);
        }
        return mOverlayNodeCUMeshSelect;
    }

    private GeometryNode getOverlayNode() {
        // Created lazily with the current overlay alpha and the shared badge material; it is kept
        // even while detached.
        if (mOverlayNode == null) {
            mOverlayNode = new GeometryNode();
            mOverlayNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, mOverlayTransparency);
            mOverlayNode.setMaterial(mDefaultStuff.mBadgeOverlaySystem.getOverlayMaterial());
        }
        return mOverlayNode;
    }

    private void generateMaterial() {
        // A fresh RGBA byte texture without mipmaps, wrapped in a new reference, with an image
        // material built around it.
        Texture texture = new Texture();
        mImageTexture = new TextureRef(texture);
        texture.setGenerateMipmap(false);
        texture.setFormat(GL_RGBA);
        texture.setTexelType(GL_UNSIGNED_BYTE);
        mImageMaterial = mDefaultStuff.getMaterialResources().createImageMaterial(
                mImageTexture.get());
    }

    private void setUndecodableImageMaterial() {
        // Raw formats that cannot be decoded get their own placeholder material; every other
        // missing item gets the generic missing-image material.
        Material undecodableImageMaterial = Utils.isUndecodableRawImage(mMimeType)
                ? mDefaultStuff.getMaterialResources().getUndecodableRawImageMaterial()
                : mDefaultStuff.getMaterialResources().getMissingImageMaterial();
        mImageNode.setMaterial(undecodableImageMaterial);
    }

    private void onItemLoaded() {
        // Marks the UI as prepared only when a state handler exists and the shared resources are
        // not paused.
        StartupLog.onItemLoaded(this);
        UiStateHandler uiStateHandler = UiStateHandler.getInstance(mDefaultStuff.mAndroidContext);
        if (uiStateHandler != null && !mDefaultStuff.isPaused()) {
            uiStateHandler.setPrepared(true);
        }
    }

}
