/*
 * Draws a remark marker over an image: a dot quad, a larger effect quad around it, and a text
 * label with an optional border, all children of this node. Callers set the screen size in GL
 * units with setDimension and a normalized position with setRemarkPosition. Each change reruns
 * updateDimension, which places the root at the position, scales it by 1 / image scale, sizes both
 * quads from the dot texture's aspect and forwards the layout to the text node. The node is
 * visible only after a position has been given with a positive screen size. Text and border
 * drawables load asynchronously and lay themselves out in onLoaded from the last stored
 * dimensions.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.controller.icon.AccessibilityEventHandler;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiDrawableFactory;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.texture.Texture;

/**
 * A scene node representing a remark item.
 */
public class RemarkNode extends SceneNode implements AccessibilityEventHandler {

    /**
     * The dot is one tenth the size of the effect quad, because both quads use the same aspect and
     * mScaleFactor.
     */
    private static final float DOT_SCALE_FACTOR = 0.1f;
    private static final float DOT_EFFECT_FACTOR = 1.0f;

    /**
     * These z offsets put the dot (0.00015) in front of the effect (0.0001) inside the root, and
     * the root itself sits 0.0001 forward in its parent.
     */
    private static final float EFFECT_Z_POSITION = 0.0001f;
    private static final float DOT_Z_POSITION = 0.00015f;
    private static final float ROOT_Z_POSITION = 0.0001f;

    private final DefaultStuff mDefaultStuff;

    private final GeometryNode mDotNode;

    private final GeometryNode mEffectNode;

    private final RemarkTextNode mTextNode;

    /**
     * Its mScale is read in updateDimension to counter-scale the remark against the image zoom.
     */
    private final ImageNode.ImageState mImageState;

    /**
     * Position in GL units relative to the screen center, derived from the normalized input in
     * setRemarkPosition.
     */
    private float mPositionX;

    private float mPositionY;
    /**
     * Last screen size given to setDimension, reused when only the position or the offset flag
     * changes.
     */
    private float mGlScreenWidth;
    private float mGlScreenHeight;

    private final TalkBackHelper mTalkBackHelper;

    /**
     * Multiplies both quad sizes, taken from the resource loader's video icon screen coverage
     * value.
     */
    private final float mScaleFactor;

    /**
     * True only after setRemarkPosition received a width and height above 1e-8, and it alone
     * drives visibility.
     */
    private boolean mPositionAvailable;

    /**
     * Text node for Remark.
     */
    private static class RemarkTextNode extends SceneNode implements UiDrawable.LoadListener {

        /**
         * The border sits further forward in z than the text it frames.
         */
        private static final float TEXT_Z_POSITION = 0.0005f;
        private static final float TEXT_BORDER_Z_POSITION = 0.0105f;

        /**
         * Border width in pixels, multiplied by the physical display scale factor on scalable
         * displays.
         */
        private final int mBorderWidth;

        /**
         * Exists only while the frame is shown; null otherwise.
         */
        private UiLayerDrawable mBorderDrawable;

        private final Context mContext;

        private final LayoutSettings mLayoutSettings;

        private final UiDrawableFactory mFactory;

        private UiLayerDrawable mTextDrawable;

        /**
         * These hold the last layout inputs, so onLoaded can lay out a drawable that finishes
         * loading after updateDimension ran.
         */
        private float mGlScreenWidth;

        private float mGlScreenHeight;

        private float mParentPositionX;

        private float mParentPositionY;

        private String mText;

        /**
         * When true, the text is shifted vertically so it stays inside the remark top and bottom
         * margins.
         */
        private boolean mOffsetEnabled;

        private final DefaultStuff mDefaultStuff;

        public RemarkTextNode(DefaultStuff defaultStuff) {
            mDefaultStuff = defaultStuff;
            mContext = mDefaultStuff.mAndroidContext;
            mLayoutSettings = mDefaultStuff.mLayoutSettings;
            mFactory = mDefaultStuff.getDrawableFactory();

            Resources resources = mDefaultStuff.mAndroidContext.getResources();
            mText = resources.getString(R.string.album_indicator_select_the_best_txt);
            int borderWidth = resources.getDimensionPixelSize(R.dimen.pdc_highlight_driven_border_width);
            if (ScalableDisplayUtils.hasScalableDisplay(mContext)) {
                // For example, 4 px times a factor of 1.5 gives 6, and the int cast truncates any
                // fraction.
                mBorderWidth = (int) (borderWidth * ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mContext));
            } else {
                mBorderWidth = borderWidth;
            }
        }

        /**
         * Set transparency value (0.0f - 1.0f)
         * @param value The transparency value.
         */
        public void setTransparency(float value) {
            if (mTextDrawable != null) {
                mTextDrawable.setTransparency(value);
            }
        }

        /**
         * Uses the text material's width and height, so it does nothing until load() has created
         * the text drawable. The release call just before it clears mBorderDrawable, so each call
         * replaces any existing border with a newly created one.
         */
        public void loadBorderDrawable() {
            if (mTextDrawable == null) {
                return;
            }
            releaseBorderDrawable();
            if (mBorderDrawable == null) {
                UiMaterial textMaterial = mTextDrawable.getMaterial();
                Vector4 color = mDefaultStuff.getFrameColor();
                mBorderDrawable = mFactory.createBorderDrawable(
                        textMaterial.getWidth(),
                        textMaterial.getHeight(),
                        MathUtil.convertColor(color),
                        mBorderWidth);
                // Loading is asynchronous, so the border is attached and positioned later in
                // onLoaded.
                mBorderDrawable.load(this);
            }
        }

        public void releaseBorderDrawable() {
            if (mBorderDrawable != null) {
                // Cancels any pending load, and onLoaded also ignores a callback from a drawable
                // that is no longer current.
                mBorderDrawable.cancelRequests();
                removeChild(mBorderDrawable);
                mBorderDrawable = null;
            }
        }

        /**
         * Returns 0 while the parent y lies between the bottom border (-h/2 + bottom margin) and
         * the top border (h/2 - top margin). For example, with height 2, bottom margin 0.2, text
         * height 0.1 and parent y -0.95, the bottom border is -0.8, so the offset is 0.15 + 0.05 =
         * 0.2 upward. Above the top border, the offset pulls the text down by just the overshoot,
         * with no half-height term.
         */
        private float calculateOffsetTextY(float screenHeight, float parentPosition,
                                                  float bottomMargin, float topMargin, float currentTextHeight) {
            float screenHeightHalf = screenHeight * 0.5f;
            float moveBottomBorder = -screenHeightHalf + bottomMargin;
            float moveTopBorder = screenHeightHalf - topMargin;
            float offsetTextY = 0;
            if (parentPosition < moveBottomBorder) {
                offsetTextY = moveBottomBorder - parentPosition + (currentTextHeight * 0.5f);
            } else if (parentPosition > moveTopBorder) {
                offsetTextY = -(parentPosition - moveTopBorder);
            }
            return offsetTextY;
        }

        private void updateDimension (float width, float height, float parentPositionX,
                                      float parentPositionY) {
            mGlScreenWidth = width;
            mGlScreenHeight = height;
            mParentPositionX = parentPositionX;
            mParentPositionY = parentPositionY;
            // Without a text drawable the new values are only stored, so onLoaded() later lays
            // out with them.
            if (mTextDrawable == null) {
                return;
            }

            // Converts pixels to GL units. For example, a GL width of 2 over a 1080 px surface
            // makes a 270 px wide text 0.5 GL wide.
            float pxToGl = mGlScreenWidth / mLayoutSettings.mPXSurfaceWidth;
            UiMaterial textMaterial = mTextDrawable.getMaterial();
            float textWidth = textMaterial.getWidth() * pxToGl;
            float textHeight = textMaterial.getHeight() * pxToGl;
            mTextDrawable.resize(
                    0.0f, 0.0f, 0.0f,
                    textWidth, textHeight,
                    mGlScreenWidth, mGlScreenHeight
            );

            // The text is placed on the side of the dot facing the screen center
            float adjustTextX = textWidth * 0.5f;
            // The text center is moved half the text width. For example, a width of 0.4 with
            // parent x -0.3 gives +0.2, and with parent x 0 or more it gives -0.2.
            adjustTextX = mParentPositionX < 0 ? adjustTextX : -adjustTextX;

            float offsetTextY = 0.0f;
            if (mOffsetEnabled) {
                float adjustBottom = mLayoutSettings.mPxRemarkBottomMargin * pxToGl;
                float adjustTop = mLayoutSettings.mPxRemarkTopMargin * pxToGl;
                offsetTextY = calculateOffsetTextY(mGlScreenHeight, mParentPositionY, adjustBottom, adjustTop, textHeight);
            }

            // The transform is reset first, so repeated layouts replace the translation instead of
            // adding to it.
            mTextDrawable.getTransform().setIdentity()
                    .translate(adjustTextX, offsetTextY, TEXT_Z_POSITION);
            // The border gets the same size and offset as the text, only at a different z, so it
            // outlines the label.
            if (mBorderDrawable != null) {
                mBorderDrawable.resize(
                        0.0f, 0.0f, 0.0f,
                        textWidth, textHeight,
                        mGlScreenWidth, mGlScreenHeight
                );
                mBorderDrawable.getTransform().setIdentity()
                        .translate(adjustTextX, offsetTextY, TEXT_BORDER_Z_POSITION);
            }
        }

        public void setOffsetEnabled(boolean enabled) {
            mOffsetEnabled = enabled;
        }

        public boolean isOffsetEnabled() {
            return mOffsetEnabled;
        }

        /**
         * Loads the text node.
         */
        public void load() {
            // Drops any earlier text and border first, so after a reload only the new text exists
            // and the border must be loaded again.
            releaseDrawable();
            mTextDrawable = mFactory.createRemarkTextDrawable(mText);
            mTextDrawable.load(this);
        }

        @Override
        public void onLoaded(UiDrawable drawable) {
            // Compares identity with the current fields, so callbacks from drawables released or
            // replaced in the meantime are ignored.
            if (mTextDrawable != drawable && mBorderDrawable != drawable) {
                return;
            }
            addChild(drawable);
            // Reruns the layout with the stored values, so the newly attached drawable gets its
            // size and place.
            updateDimension(mGlScreenWidth, mGlScreenHeight, mParentPositionX, mParentPositionY);
        }

        public boolean hasTextDrawable() {
            return mTextDrawable != null;
        }

        public UiDrawable getTextDrawable() {
            return mTextDrawable;
        }

        public GeometryNode getTextGeometryNode() {
            if (mTextDrawable == null) {
                return null;
            }
            // This geometry is what hitTest uses for the label.
            return mTextDrawable.getUiGeometry().getNode();
        }

        public String getText() {
            return mText;
        }

        private void releaseDrawable() {
            if (mTextDrawable != null) {
                mTextDrawable.cancelRequests();
                removeChild(mTextDrawable);
                mTextDrawable = null;
            }
            // Releasing the text always drops the border as well.
            releaseBorderDrawable();
        }

        public void destroy() {
           releaseDrawable();
        }

    }

    /**
     * Creates a new instance of RemarkNode.
     *
     * @param defaultStuff The default stuff.
     * @param materialCache The material controller.
     * @param resourceLoader The resource loader
     * @param image The image state of the parent image node.
     */
    public RemarkNode(@NonNull DefaultStuff defaultStuff, @NonNull MaterialController materialCache,
            @NonNull ResourceLoader resourceLoader, @NonNull ImageNode.ImageState image) {
        mDefaultStuff = defaultStuff;

        // Both quads are unit squares, and their real size comes only from the scale set in
        // updateDimension.
        Material dotMaterial = resourceLoader.createRemarkDotMaterial(materialCache);
        mDotNode = new GeometryNode(new Quad(1.0f, 1.0f, false, false), dotMaterial);

        Material effectMaterial = resourceLoader.createRemarkEffectMaterial(materialCache);
        mEffectNode = new GeometryNode(new Quad(1.0f, 1.0f, false, false), effectMaterial);

        mTextNode = new RemarkTextNode(mDefaultStuff);
        mImageState = image;

        mTalkBackHelper = new TalkBackHelper(mDefaultStuff.mAndroidContext);

        mScaleFactor = resourceLoader.mVideoIconScreenCoverage;

        addChild(mDotNode);
        addChild(mEffectNode);
        addChild(mTextNode);
    }

    /**
     * Gets the dot node.
     *
     * @return The dot node.
     */
    public GeometryNode getDotNode() {
        return mDotNode;
    }

    /**
     * Gets the effect node.
     *
     * @return The effect node.
     */
    public GeometryNode getEffectNode() {
        return mEffectNode;
    }

    /**
     * Gets the text drawable.
     * @return The text drawable.
     */
    public UiDrawable getTextDrawable() {
        return mTextNode.getTextDrawable();
    }

    public void setTextTransparency(float value) {
        mTextNode.setTransparency(value);
    }

    /**
     * Test ray on node geometry.
     * @param ray some ray to test with in world-space
     * @return true if hit geometry
     */
    public boolean hitTest(Ray ray) {
        // The label is tested first, and the effect quad only on a miss. The dot is not tested on
        // its own because its quad lies inside the effect quad.
        boolean hit = false;
        if (mTextNode.hasTextDrawable()) {
            hit |= hitTest(ray, mTextNode.getTextGeometryNode());
        }
        if (!hit) {
            hit |= hitTest(ray, mEffectNode);
        }
        return hit;
    }


    private boolean hitTest(Ray ray, GeometryNode geometryNode) {
        Mesh mesh = geometryNode.getMesh();
        if (mesh != null) {
            // Hit-test metadata is built lazily on the first test of each mesh.
            if(!mesh.hasMetadata()) {
                mesh.buildMetadata();
            }
            // A result of -1 means the ray missed the mesh.
            if (mesh.hitTest(ray, geometryNode.getWorldTransform(), null, null) != -1) {
                return true;
            }
        }
        return false;
    }



    /**
     * Loads the text sub-node.
     */
    public void loadText() {
        mTextNode.load();
    }

    /**
     * Sets the dimension of the node.
     *
     * @param width The screen width in gl units.
     * @param height The screen height in gl units.
     */
    public void setDimension(float width, float height){
        // Stored so later position and offset changes lay out against the same screen size.
        mGlScreenWidth = width;
        mGlScreenHeight = height;
        updateDimension(mGlScreenWidth, mGlScreenHeight);
    }

    private void updateDimension(float width, float height) {
        updateVisibility();

        // Counters the image zoom. For example, an image scale of 2 gives 0.5, so the remark keeps
        // its on-screen size.
        float zoomFactor = 1 / mImageState.mScale;

        getTransform().setIdentity()
                .translate(mPositionX, mPositionY, ROOT_Z_POSITION)
                .scale(zoomFactor, zoomFactor, 1.0f);

        // Both quads take their aspect from the dot texture's size relative to the screen size.
        Texture texture = mDotNode.getMaterial().getTexture(0);
        Pair<Float, Float> aspect = SizeUtils.getAspect(width, height, texture.getWidth(), texture.getHeight());

        mDotNode.getTransform().setIdentity()
                .translate(0, 0, DOT_Z_POSITION)
                .scale(aspect.first * DOT_SCALE_FACTOR * mScaleFactor, aspect.second * DOT_SCALE_FACTOR *
                        mScaleFactor, 1.0f);

        mEffectNode.getTransform().setIdentity()
                .translate(0, 0, EFFECT_Z_POSITION)
                .scale(aspect.first * DOT_EFFECT_FACTOR * mScaleFactor, aspect.second * DOT_EFFECT_FACTOR * mScaleFactor, 1.0f );

        // The text node needs the remark's position to choose its side and its vertical offset.
        mTextNode.updateDimension(width, height, mPositionX, mPositionY);
    }

    /**
     * Sets the position of the node.
     *
     * @param width The screen width in gl units.
     * @param height The screen height in gl units.
     * @param positionX The x position.
     * @param positionY The y position.
     */
    public void setRemarkPosition(float width, float height, float positionX, float positionY){
        // The position is normalized so that ±1 reaches the screen edges. For example, width 2 and
        // positionX 0.5 give mPositionX 0.5. A zero or tiny screen size hides the node instead.
        if (width > 1e-8f && height > 1e-8f) {
            float halfScreenWidth = width * 0.5f;
            float halfScreenHeight = height * 0.5f;
            mPositionX = positionX * halfScreenWidth;
            mPositionY = positionY * halfScreenHeight;
            mPositionAvailable = true;
            // Layout uses the size stored by setDimension, not the width and height passed here.
            updateDimension(mGlScreenWidth, mGlScreenHeight);
        } else {
            mPositionAvailable = false;
            updateVisibility();
        }
    }

    public void setActionLayerOffsetEnabled(boolean enabled) {
        // Relayout happens only when the flag actually changes.
        if (mTextNode.isOffsetEnabled() != enabled) {
            mTextNode.setOffsetEnabled(enabled);
            updateDimension(mGlScreenWidth, mGlScreenHeight);
        }
    }

    @Override
    public void setFrameVisibility(boolean visibility) {
        // Showing the frame creates and loads a new border, and hiding it cancels and removes the
        // border.
        if (visibility) {
            mTextNode.loadBorderDrawable();
        } else {
            mTextNode.releaseBorderDrawable();
        }
    }

    @Override
    public void playTalkBackItem() {
        // Does nothing when TalkBack is off.
        if (!mTalkBackHelper.isTalkBackEnabled()) {
            return;
        }
        mTalkBackHelper.speakText(mTextNode.getText());
    }

    private void updateVisibility() {
        setVisible(mPositionAvailable);
    }

    /**
     * Releases only the text and border drawables; the dot and effect nodes stay attached.
     */
    public void destroy() {
        mTextNode.destroy();
    }
}
