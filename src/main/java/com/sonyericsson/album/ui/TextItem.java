/*
 * Shows a decoded bitmap, such as rendered text, as a texture on a child quad node placed inside
 * the item's layout box. updateDimension stores the box and scales the root transform to it, while
 * displayImage uploads the pixels and sizes the child node relative to that box, so
 * updateDimension should come first. reset, invalidate and setupItem detach the child node. Focus,
 * selection and transparency changes rewrite the node's u_Value color uniform.
 */
package com.sonyericsson.album.ui;

import android.opengl.GLES20;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecyclableLoadListener;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;
import com.velnenor.picnic.DecodedImage;

import java.util.List;

/**
 * Text UI item showing a rendered text texture.
 */
public class TextItem extends UiItem implements NonRecyclableLoadListener {

    private static final int RESET_FLAGS = 0x10;

    private static final int TEXT_NODE_STATE_NONE = 0;
    private static final int TEXT_NODE_STATE_TEXT = 1;

    /**
     * Shader mapping id for the u_Value uniform, registered once when the class loads;
     * updateTextColor writes the text color and alpha through it.
     */
    private static final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");

    private final Texture mTextTexture;
    private final GeometryNode mTextNode;

    private float mLayoutedX;
    private float mLayoutedY;
    private float mLayoutedWidth;
    private float mLayoutedHeight;
    private float mLayoutedZ;

    /**
     * Records whether mTextNode is attached as a child; setTextNodeState compares against it so
     * the node is never added or removed twice.
     */
    private int mTextNodeState = TEXT_NODE_STATE_NONE;

    /**
     * Constructor.
     * @param defaults DefaultStuff
     */
    public TextItem(DefaultStuff defaults) {
        super("TextItem", false, defaults);
        mTextTexture = new Texture();
        mTextTexture.setGenerateMipmap(false);
        mTextTexture.setFormat(GLES20.GL_RGBA);
        mTextTexture.setTexelType(GLES20.GL_UNSIGNED_BYTE);

        Material textTextMaterial = new Material();
        textTextMaterial.setShader(mDefaultStuff.getShaderResources().get(ShaderResources.ShaderId.SIMPLE));
        textTextMaterial.addTexture(MaterialResources.S_TEXTURE0, mTextTexture);

        mTextNode = new GeometryNode();
        mTextNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, 1);
        mTextNode.setMesh(mDefaultStuff.mQuadMesh);
        mTextNode.setMaterial(textTextMaterial);
        setTextNodeState(TEXT_NODE_STATE_NONE);
        mItemType = ItemTypes.TEXT;
    }

    @Override
    public void invalidate() {
        // Detaches the text node and sets the quality through setupItem, without touching the
        // uploaded texture.
        setupItem(-2);
    }

    /**
     * Display an image on this item.
     * @param image The image to display
     * @param pixelWidth Width of the image in pixels.
     * @param pixelHeight Height of the image in pixels.
     * @param quality Quality of the image
     * @param bitmapRecycler Recycler needed to give back bitmap when upload is ready.
     */
    public void displayImage(DecodedImage image, int pixelWidth, int pixelHeight,
                             int quality,
                             BitmapRecycler bitmapRecycler) {
        PooledTextureData pooledTextureData = getData(image, bitmapRecycler);
        // The pooled data is attached only for the loadTexture call and cleared right after, so
        // the texture keeps no reference to the pooled buffer.
        mTextTexture.setDimens(pixelWidth, pixelHeight, true);
        mTextTexture.setData(pooledTextureData);
        mDefaultStuff.mScenicEngine.loadTexture(mTextTexture);
        mTextTexture.setData(null);
        mCurrentQuality = quality;
        updateRootTransform();

        // Converts the bitmap's pixel size to GL units; for example, 200 px at a ratio of 0.01
        // gives 2.0.
        float textWidth = pixelWidth * mDefaultStuff.mLayoutSettings.mPxToGLRatio * 1;
        float textHeight = pixelHeight * mDefaultStuff.mLayoutSettings.mPxToGLRatio * 1;
        // With no layout width yet, the divisions below would divide by zero, so the child
        // transform is left as it was; the height is not checked separately.
        if (mLayoutedWidth > 0) {
            // Example: text 2.0 wide in a box 4.0 wide gives a scale of 0.5 and a shift of -0.5 +
            // 0.25 = -0.25, which puts the left edge of a quad centered on the origin at -0.5, the
            // box's left edge.
            float translationX = (-0.5f) + (textWidth / mLayoutedWidth) * 0.5f;
            if (mDefaultStuff.mLayoutSettings.mIsRtlAlphabet) {
                // Mirror the offset for right-to-left layouts.
                translationX = translationX * -1;
            }
            Transform textTransform = mTextNode.getTransform();
            textTransform.setIdentity();
            textTransform.translate(translationX, 0.0f, 0.0f);
            // The scale is a fraction of the box, because the root transform above this node
            // already scales by the layout width and height.
            textTransform.scale(textWidth / mLayoutedWidth, textHeight / mLayoutedHeight, 1f);
        }

        setTextNodeState(TEXT_NODE_STATE_TEXT);
    }

    /**
     * Update text item dimension information.
     * @param values Values
     * @param row Layout level of the item
     * @param col Not used
     */
    @Override
    public void updateDimension(float[] values, int row, int col) {
        // values holds x, y, width, height and z at indices 0, 1, 2, 3 and 4.
        mLayoutLevel = row;
        mLayoutedWidth = values[2];
        mLayoutedHeight = values[3];
        mLayoutedX = values[0];
        mLayoutedY = values[1];
        mLayoutedZ = values[4];
        updateRootTransform();
    }

    /**
     * Updates mRootTransform to a valid placement value. Helper method to set the dims and add overscroll.
     */
    private void updateRootTransform() {
        Transform rootTransform = mRootTransform;
        // setIdentity discards any earlier overscroll offset, so applyOverscroll must run again
        // after every rebuild.
        rootTransform.setIdentity().translate(mLayoutedX, mLayoutedY, mLayoutedZ);
        rootTransform.scale(mLayoutedWidth, mLayoutedHeight, 1);
        applyOverscroll();
    }

    @Override
    public void reset() {
        super.reset();
        // Frees the GPU texture only when one was uploaded, so resetting a fresh item does nothing
        // here.
        if (mTextTexture.isLoaded()) {
            mDefaultStuff.mScenicEngine.deleteTexture(mTextTexture);
        }
        setupItem(-2);
        increaseContentDataVersion();
    }

    @Override
    protected void onSelectedChanged() {
        updateTextColor();
    }

    @Override
    public void setTransparent(float transparency) {
        super.setTransparent(transparency);
        updateTextColor();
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
    protected List<ItemInteractionAnimation> createHighlightAnimations() {
        // Text item has no animations
        return null;
    }

    @Override
    protected List<ItemInteractionAnimation> createSelectedAnimations() {
        return null;
    }

    @Override
    protected List<ItemInteractionAnimation> createFocusedAnimations() {
        // Focus is shown by the text color instead.
        return null;
    }

    @Override
    public void release() {
        setAspectRatioChangedListener(null);
        // Clears the aspect-ratio listener before resetting, so the reset cannot notify a listener
        // that is already gone.
        reset();
    }

    /**
     * Hides the text node and sets the current quality.
     * @param quality target quality
     */
    public void setupItem(int quality) {
        setTextNodeState(TEXT_NODE_STATE_NONE);
        mCurrentQuality = quality;
    }

    private void setTextNodeState(int state) {
        if (mTextNodeState != state) {
            // Moving to NONE detaches the node; moving from NONE to any other state attaches it.
            if (state == TEXT_NODE_STATE_NONE) {
                removeChildNode(mTextNode);
            } else if (mTextNodeState == TEXT_NODE_STATE_NONE) {
                addChildNode(mTextNode);
            }
            mTextNodeState = state;
        }
    }

    @Override
    protected void focusedChanged() {
        updateTextColor();
    }

    /**
     * Update text color to correct one.
     */
    private void updateTextColor() {
        CustomUniform uniform = mTextNode.getCustomUniform(u_Value_id);
        if (isFocused()) {
            // Focused text takes the highlight color, with its alpha multiplied by the item's
            // current alpha so that fading still applies.
            uniform.setVector4(mDefaultStuff.mHighlightColor.x,
                    mDefaultStuff.mHighlightColor.y,
                    mDefaultStuff.mHighlightColor.z,
                    mDefaultStuff.mHighlightColor.w * mCurrentAlpha);
        } else {
            uniform.setVector4(1, 1, 1, mCurrentAlpha);
        }
    }

    @Override
    public void onLoadDone(PooledTextureData data) {
        // Returns the finished upload's data to the item's pool through poolData.
        poolData(data);
    }

    @Override
    public void onOverscroll(float offset) {
        super.onOverscroll(offset);
        updateRootTransform();
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    }

    @Override
    public float getAspectRatio() {
        // Always 1.0, whatever the size of the uploaded texture.
        return 1.0f;
    }
}
