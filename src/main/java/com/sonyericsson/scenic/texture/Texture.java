package com.sonyericsson.scenic.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.sonyericsson.scenic.graphicsdata.texture.BitmapTextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.render.RenderBackend;

/**
 * A texture: the description of a GL texture object (target, pixel format, texel type, size,
 * filters, wrap modes, mipmapping) together with the {@link TextureData} that fills it. A
 * {@link RenderBackend} creates the GL object from this description when the texture is loaded,
 * reads the data through a loader context and hands the GL name back with
 * {@link #setId(int, RenderBackend)}; deleting the GL object sets it back to 0. The texture
 * remembers the backend that created it so that the GL object can be deleted again when the
 * texture is reset or released.
 */
public class Texture {

    private int mTarget;
    private int mFormat;
    private int mTexelType = GLES20.GL_UNSIGNED_BYTE;
    private int mWidth;
    private int mHeight;
    private int mDepth = 1;
    private int mMinFilter = GLES20.GL_LINEAR;
    private int mMagFilter = GLES20.GL_LINEAR;
    private int mWrapS = GLES20.GL_CLAMP_TO_EDGE;
    private int mWrapT = GLES20.GL_CLAMP_TO_EDGE;
    private int mWrapR = GLES20.GL_CLAMP_TO_EDGE;
    private boolean mGenerateMipmap;
    private boolean mCompressed;
    private boolean mPixelsDirty;
    private boolean mReleased;
    private TextureData mData;

    /**
     * The GL texture name given by the backend that created it, 0 while the texture is not loaded.
     */
    private int mId;

    /**
     * The backend that created the GL object, or null while the texture is not loaded.
     */
    private RenderBackend mBackend;

    /**
     * Constructs a 2D RGBA texture.
     */
    public Texture() {
        this(GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
    }

    /**
     * Constructs an RGBA texture for a target.
     *
     * @param target the GL target, e.g. GL_TEXTURE_2D, GL_TEXTURE_CUBE_MAP or
     *            GL_TEXTURE_EXTERNAL_OES
     */
    public Texture(int target) {
        this(target, GLES20.GL_RGBA);
    }

    /**
     * Constructs a texture for a target and pixel format.
     *
     * @param target the GL target
     * @param format the GL pixel format, e.g. GL_RGBA
     */
    public Texture(int target, int format) {
        mTarget = target;
        mFormat = format;
    }

    /**
     * @return the GL target
     */
    public int getTarget() {
        return mTarget;
    }

    /**
     * @param target the GL target
     */
    public void setTarget(int target) {
        mTarget = target;
    }

    /**
     * @return the GL pixel format
     */
    public int getFormat() {
        return mFormat;
    }

    /**
     * @param format the GL pixel format
     */
    public void setFormat(int format) {
        mFormat = format;
    }

    /**
     * @return the GL type of one texel, e.g. GL_UNSIGNED_BYTE
     */
    public int getTexelType() {
        return mTexelType;
    }

    /**
     * @param texelType the GL type of one texel
     */
    public void setTexelType(int texelType) {
        mTexelType = texelType;
    }

    /**
     * @return the width in pixels
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @param width the width in pixels
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * @return the height in pixels
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @param height the height in pixels
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * @return the depth of a 3D texture, 1 for other targets
     */
    public int get3DDepth() {
        return mDepth;
    }

    /**
     * @param depth the depth of a 3D texture in texels
     */
    public void set3DDepth(int depth) {
        mDepth = depth;
    }

    /**
     * Sets the size in one call.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     * @param pixelsDirty true to have the data loaded again the next time the texture is drawn
     */
    public void setDimens(int width, int height, boolean pixelsDirty) {
        mWidth = width;
        mHeight = height;
        if (pixelsDirty) {
            mPixelsDirty = true;
        }
    }

    /**
     * Takes size, pixel format and texel type from a bitmap, without using its pixels.
     *
     * @param bitmap the bitmap whose properties to copy
     */
    public void setPropertiesFromBitmap(Bitmap bitmap) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        if (config == Bitmap.Config.ALPHA_8) {
            mFormat = GLES20.GL_ALPHA;
            mTexelType = GLES20.GL_UNSIGNED_BYTE;
        } else if (config == Bitmap.Config.RGB_565) {
            mFormat = GLES20.GL_RGB;
            mTexelType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
        } else if (config == Bitmap.Config.ARGB_4444) {
            mFormat = GLES20.GL_RGBA;
            mTexelType = GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
        } else {
            mFormat = GLES20.GL_RGBA;
            mTexelType = GLES20.GL_UNSIGNED_BYTE;
        }
    }

    /**
     * Makes this a texture of the bitmap: its properties are taken from the bitmap and the bitmap
     * becomes the data.
     *
     * @param bitmap the image
     */
    public void setBitmap(Bitmap bitmap) {
        setPropertiesFromBitmap(bitmap);
        setData(new BitmapTextureData(bitmap));
    }

    /**
     * @return the data that fills the texture, or null
     */
    public TextureData getData() {
        return mData;
    }

    /**
     * Sets the data that fills the texture when it is loaded. Setting new data marks the pixels
     * dirty; null detaches the data once it has been handed to the backend.
     *
     * @param data the data, or null
     */
    public void setData(TextureData data) {
        mData = data;
        if (data != null) {
            mPixelsDirty = true;
        }
    }

    /**
     * @param minFilter the GL minifying filter
     */
    public void setMinFilter(int minFilter) {
        mMinFilter = minFilter;
    }

    /**
     * @return the GL minifying filter
     */
    public int getMinFilter() {
        return mMinFilter;
    }

    /**
     * @param magFilter the GL magnifying filter
     */
    public void setMagFilter(int magFilter) {
        mMagFilter = magFilter;
    }

    /**
     * @return the GL magnifying filter
     */
    public int getMagFilter() {
        return mMagFilter;
    }

    /**
     * Sets the wrap modes along s and t.
     *
     * @param wrapS the GL wrap mode along s
     * @param wrapT the GL wrap mode along t
     */
    public void setWrapMode(int wrapS, int wrapT) {
        mWrapS = wrapS;
        mWrapT = wrapT;
    }

    /**
     * @param wrapR the GL wrap mode along r, for 3D textures
     */
    public void setWrapModeR(int wrapR) {
        mWrapR = wrapR;
    }

    /**
     * @return the wrap modes along s, t and r
     */
    public int[] getWrapModes() {
        return new int[] {
                mWrapS, mWrapT, mWrapR
        };
    }

    /**
     * @param generateMipmap true to have mipmaps generated after the data is loaded
     */
    public void setGenerateMipmap(boolean generateMipmap) {
        mGenerateMipmap = generateMipmap;
    }

    /**
     * @return whether mipmaps are generated after the data is loaded
     */
    public boolean isGenerateMipmap() {
        return mGenerateMipmap;
    }

    /**
     * @param compressed true if the data is in a compressed format
     */
    public void setCompressed(boolean compressed) {
        mCompressed = compressed;
    }

    /**
     * @return whether the data is in a compressed format
     */
    public boolean isCompressed() {
        return mCompressed;
    }

    /**
     * @param dirty true to have the data loaded again the next time the texture is drawn
     */
    public void setPixelsDirty(boolean dirty) {
        mPixelsDirty = dirty;
    }

    /**
     * @return whether the data waits to be loaded again
     */
    public boolean isPixelsDirty() {
        return mPixelsDirty;
    }

    /**
     * Asks a backend to create the GL texture from this description and data. The backend reports
     * the GL name through {@link #setId(int, RenderBackend)}.
     *
     * @param backend the render backend
     */
    public void load(RenderBackend backend) {
        if (mReleased) {
            throw new IllegalStateException("Texture loaded after release().");
        }
        backend.createTexture(this);
    }

    /**
     * Called by the render backend when it has created (id not 0) or deleted (id 0) the GL
     * texture.
     *
     * @param id the GL texture name, 0 when deleted
     * @param backend the backend holding the GL texture, ignored when id is 0
     */
    public void setId(int id, RenderBackend backend) {
        mId = id;
        mBackend = id != 0 ? backend : null;
        if (id != 0) {
            mPixelsDirty = false;
        }
    }

    /**
     * @return the GL texture name, or 0 if the texture is not loaded
     */
    public int getId() {
        return mId;
    }

    /**
     * @return whether the GL texture exists
     */
    public boolean isLoaded() {
        return mId != 0;
    }

    /**
     * Loads the current data into the texture again, e.g. the next frame of an animation. The
     * upload is queued: it happens the next time the texture is drawn.
     */
    public void reload() {
        mPixelsDirty = true;
    }

    /**
     * Returns the texture to its unloaded state: the GL texture is deleted by the backend that
     * created it and the data is dropped. The description is kept, so the texture can be filled
     * and loaded again.
     */
    public void reset() {
        RenderBackend backend = mBackend;
        if (mId != 0 && backend != null) {
            backend.deleteTexture(this);
        }
        mId = 0;
        mBackend = null;
        mData = null;
        mPixelsDirty = false;
    }

    /**
     * Frees the texture for good: like {@link #reset()}, after which it may not be loaded again.
     */
    public void release() {
        reset();
        mReleased = true;
    }

    /**
     * @return whether {@link #release()} has been called
     */
    public boolean isReleased() {
        return mReleased;
    }

    @Override
    public String toString() {
        return "Texture(" + mWidth + "x" + mHeight + ", target " + mTarget + ", format " + mFormat
                + ", loaded " + isLoaded() + ")";
    }
}
