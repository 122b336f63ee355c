/*
 * Describes an off-screen render target: a FrameBuffer with an optional RGBA colour texture and a
 * depth attachment that is either a sampleable depth texture or a renderbuffer. The constructors
 * set up the attachments' sizes and formats through activate without touching the GPU. load later
 * creates the GPU objects, and isLoaded reports whether every attachment present is ready. The
 * dirty flag is stored for the render system, which renderers set before drawing into the target.
 */
package com.sonyericsson.scenic.fx;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.sonyericsson.scenic.graphicsdata.texture.EmptyTextureData;
import com.sonyericsson.scenic.render.FrameBuffer;
import com.sonyericsson.scenic.render.RenderBackend;
import com.sonyericsson.scenic.render.RenderBuffer;
import com.sonyericsson.scenic.render.RenderTarget;
import com.sonyericsson.scenic.texture.Texture;

public class TextureRenderTarget implements RenderTarget {

    private Texture mTexture;
    private Texture mDepthTexture;
    private FrameBuffer mFrameBuffer;
    private boolean mDirty;

    /**
     * Always adds a colour texture and never exposes depth as a texture, so when useDepth is true
     * the depth goes to a renderbuffer.
     */
    public TextureRenderTarget(int width, int height, boolean useDepth) {
        this(width, height, true, useDepth, false);
    }

    /**
     * useDepthAsTexture has effect only together with useDepth. Without useDepth there is no depth
     * attachment at all.
     */
    public TextureRenderTarget(int width, int height, boolean useColor, boolean useDepth,
            boolean useDepthAsTexture) {
        if (useColor) {
            mTexture = new Texture();
        }
        if (useDepth && useDepthAsTexture) {
            mDepthTexture = new Texture();
        }
        activate(width, height, useDepth);
    }

    /**
     * This is a special render target that renders into a texture. This texture can be used in a
     * second pass for special effects.
     *
     * @param texture  Pre allocated Texture with no data or data
     * @param width    Width of the texture
     * @param height   Height of the texture
     * @param useDepth Attach a depth buffer
     */
    public TextureRenderTarget(Texture texture, int width, int height, boolean useDepth) {
        // The caller's texture becomes the colour attachment. mDepthTexture stays null, so any
        // depth attachment here is a renderbuffer.
        mTexture = texture;
        activate(width, height, useDepth);
    }

    /**
     * Builds the frame buffer only on the first call; later calls do nothing. A depth texture is
     * 16-bit unsigned short depth without mipmaps. Otherwise a GL_DEPTH_COMPONENT16 renderbuffer
     * is used. The colour texture is 8-bit RGBA without mipmaps. Empty texture data gives each
     * texture its size and format without pixel contents.
     */
    private void activate(int width, int height, boolean useDepth) {
        if (mFrameBuffer == null) {

            mFrameBuffer = new FrameBuffer(width, height);
            if (useDepth) {
                if (mDepthTexture != null) {
                    mDepthTexture.setWidth(width);
                    mDepthTexture.setHeight(height);
                    mDepthTexture.setFormat(GLES30.GL_DEPTH_COMPONENT);
                    mDepthTexture.setTexelType(GLES30.GL_UNSIGNED_SHORT);
                    mDepthTexture.setTarget(GLES20.GL_TEXTURE_2D);
                    mDepthTexture.setGenerateMipmap(false);
                    mDepthTexture.setData(new EmptyTextureData());
                    mFrameBuffer.setDepthBuffer(mDepthTexture);
                } else {
                    RenderBuffer depthBuffer = new RenderBuffer(width, height,
                            GLES30.GL_DEPTH_COMPONENT16);
                    mFrameBuffer.setDepthBuffer(depthBuffer);
                }
            }

            if (mTexture != null) {
                mTexture.setWidth(width);
                mTexture.setHeight(height);
                mTexture.setFormat(GLES20.GL_RGBA);
                mTexture.setTexelType(GLES20.GL_UNSIGNED_BYTE);
                mTexture.setTarget(GLES20.GL_TEXTURE_2D);
                mTexture.setGenerateMipmap(false);
                mTexture.setData(new EmptyTextureData());
                mFrameBuffer.addColorBuffer(mTexture);
            }
        }
    }

    /**
     * An attachment that is absent counts as loaded, but a missing or uncreated frame buffer does
     * not. Example: with colour only, a loaded texture and an uncreated frame buffer give false.
     */
    public boolean isLoaded() {
        boolean tex = mTexture != null ? mTexture.isLoaded() : true;
        boolean depthTex = mDepthTexture != null ? mDepthTexture.isLoaded() : true;
        boolean fb = mFrameBuffer != null ? mFrameBuffer.isCreated() : false;
        return tex && depthTex && fb;
    }

    /**
     * Loads only what is not yet loaded, so repeated calls are harmless. Textures come before the
     * frame buffer, so its attachments are loaded by the time create runs.
     */
    public void load(RenderBackend backend) {
        if (mTexture != null && !mTexture.isLoaded()) {
            mTexture.load(backend);
        }
        if (mDepthTexture != null && !mDepthTexture.isLoaded()) {
            mDepthTexture.load(backend);
        }
        if (mFrameBuffer != null && !mFrameBuffer.isCreated()) {
            mFrameBuffer.create(backend);
        }
    }

    public Texture getTexture() {
        return mTexture;
    }

    public Texture getDepthTexture() {
        return mDepthTexture;
    }

    @Override
    public int getId() {
        // Returns 0 when there is no frame buffer; otherwise it returns the frame buffer's id.
        return mFrameBuffer == null ? 0 : mFrameBuffer.getId();
    }

    @Override
    public boolean isDirty() {
        return mDirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }
}
