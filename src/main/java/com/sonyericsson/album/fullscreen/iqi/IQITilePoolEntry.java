package com.sonyericsson.album.fullscreen.iqi;

import android.opengl.GLES20;

import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecycableBitmapTextureData;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.render.FrameBuffer;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

/**
 * The texture path in the scene graph which will convert the input texture according to the IQI
 * parameters.
 */
public class IQITilePoolEntry {
    /**
     * Receives the output texture when reset hands it back.
     */
    public interface TextureListener {
        void onTextureComplete(Texture result);
    }

    private final IQITileProcessorNode mTextureProcessorNode;
    private final Texture mIQIInputTexture;
    private final NonRecycableBitmapTextureData mTextureData;
    private TextureListener mTextureListener;
    private Texture mOutputTexture;
    private IQIRenderer mIQIRenderer;
    private final int mWidth;
    private final int mHeight;
    private final SceneNode mParent;
    /**
     * Post-incremented, so node names run tpn1_0, tpn1_1, and so on.
     */
    private static int sIqiNodeId = 0;

    /**
     * Create a tile pool entry with its texture processor node.
     *
     * @param resources Handle to the IQI resources.
     * @param width     Width of the input texture.
     * @param height    Height of the input texture.
     */
    public IQITilePoolEntry(IQIResources resources, int width, int height) {
        mWidth = width;
        mHeight = height;
        mIQIInputTexture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
        mIQIInputTexture.setTexelType(GLES20.GL_UNSIGNED_BYTE);
        mIQIInputTexture.setMagFilter(GLES20.GL_NEAREST);
        mIQIInputTexture.setMinFilter(GLES20.GL_NEAREST);
        mIQIInputTexture.setGenerateMipmap(false);
        mIQIInputTexture.setWrapMode(
                GLES20.GL_MIRRORED_REPEAT, GLES20.GL_MIRRORED_REPEAT);
        mIQIInputTexture.setWidth(mWidth);
        mIQIInputTexture.setHeight(mHeight);
        mTextureData = new NonRecycableBitmapTextureData();
        mIQIInputTexture.setData(mTextureData);
        mIQIRenderer = new IQIRenderer();
        // When the size equals the default size, this is the camera shared through resources. Any
        // other size gets a new one.
        mIQIRenderer.setCamera(resources.getCamera(mWidth, mHeight));
        mTextureProcessorNode = new IQITileProcessorNode("tpn1_" + getAndIncrementNodeId(),
                resources, mIQIRenderer, width, height);
        mTextureProcessorNode.setup(mIQIInputTexture);
        // The processor node joins this root only in setup and leaves it in reset or destroy.
        mParent = resources.mEngine.getRoot();
    }

    /**
     * @return The width of the texture.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return The height of the texture.
     */
    public int getHeight() {
        return mHeight;
    }

    public void setPreProcessRunnable(Runnable runnable) {
        mIQIRenderer.setPreProcessRunnable(runnable);
    }

    /**
     * Sets the current brightness.
     *
     * @param currentBrightness The current brightness.
     */
    public void setCurrentBrightness(float currentBrightness) {
        if (mTextureProcessorNode != null) {
            mTextureProcessorNode.setCurrentBrightness(currentBrightness);
        }
    }

    /**
     * Sets the current tone curve.
     *
     * @param toneCurve Tone curve table.
     */
    public void setCurrentToneCurve(Texture toneCurve) {
        if (mTextureProcessorNode != null) {
            mTextureProcessorNode.setToneCurve(toneCurve);
        }
    }

    /**
     * Set up texture processor node before enabling. This sets up the output texture and input data
     * of the processing on the texture processor node.
     *
     * @param outputTexture   Output texture.
     * @param frameBuffer     The frame buffer to target for off-screen rendering.
     * @param decodedImage    Decoded result
     * @param bitmapRecycler  Recycler of the image.
     * @param textureListener The interested listener.
     * @param parameterSet    IQI parameter set.
     */
    public void setup(Texture outputTexture, FrameBuffer frameBuffer,
            DecodedImage decodedImage, BitmapRecycler bitmapRecycler,
            TextureListener textureListener, IQIParameterSet parameterSet) {
        // The renderer is pointed at the output before the node joins the graph in the last step.
        // This way the first render of the node writes into this output.
        mOutputTexture = outputTexture;
        mIQIRenderer.setup(mOutputTexture, frameBuffer);
        mTextureData.setBitmap(decodedImage, bitmapRecycler);
        // Forces the newly set bitmap to be uploaded to the input texture.
        mIQIInputTexture.setPixelsDirty(true);
        mTextureListener = textureListener;
        mTextureProcessorNode.reconfigure(parameterSet);
        mParent.addChild(mTextureProcessorNode);
    }

    /**
     * Returns true if texture processing is in progress.
     *
     * @param aTexture Texture to be checked for processing.
     * @return Whether the texture is in processing or not.
     */
    public boolean isProcessing(Texture aTexture) {
        // A null argument never counts as processing.
        return mOutputTexture != null && mOutputTexture == aTexture;
    }

    /**
     * Reset texture path. This removes the texture processor node from the scene graph.
     */
    public void reset() {
        // Needs a prior setup: the listener and output come from there. The listener gets the
        // output before it is cleared.
        mParent.removeChild(mTextureProcessorNode);
        mTextureListener.onTextureComplete(mOutputTexture);
        mOutputTexture = null;
        mIQIRenderer.setup(null, null);
    }

    /**
     * Destroy IQI texture path resources.
     */
    public void destroy() {
        mOutputTexture = null;

        // Removal from the parent is deferred to the parent's next update. The node and renderer
        // are destroyed immediately below, before that removal runs.
        mParent.addController(new NodeController() {
            @Override
            public boolean update(SceneNode node, long frameTimeNanos, float timeSinceLastUpdate) {
                // Remove texture processor from rendering.
                node.removeChild(mTextureProcessorNode);
                return false;
            }

        });
        mTextureProcessorNode.destroy();
        mIQIRenderer.destroy();
        mIQIRenderer = null;
    }

    /**
     * Get and increment IQI node id.
     *
     * @return node id.
     */
    private static int getAndIncrementNodeId() {
        return sIqiNodeId++;
    }
}
