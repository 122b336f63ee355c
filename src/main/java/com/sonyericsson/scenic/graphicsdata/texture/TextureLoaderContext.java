package com.sonyericsson.scenic.graphicsdata.texture;

import android.graphics.Bitmap;

import com.sonyericsson.scenic.util.NativeClass;

import java.nio.ByteBuffer;

/**
 * Wrapper class for the native texture loader context. Used by TextureData implementations
 * to load the texture data to the GPU.
 */
public class TextureLoaderContext extends NativeClass {

    /** texture layer representing a 2D texture. */
    public static final int LAYER_2D = 0;
    /** texture layer representing the negative x-side of cube texture. */
    public static final int LAYER_CUBE_NEGATIVE_X = 1;
    /** texture layer representing the negative y-side of cube texture. */
    public static final int LAYER_CUBE_NEGATIVE_Y = 3;
    /** texture layer representing the negative z-side of cube texture. */
    public static final int LAYER_CUBE_NEGATIVE_Z = 5;
    /** texture layer representing the positive x-side of cube texture. */
    public static final int LAYER_CUBE_POSITIVE_X = 0;
    /** texture layer representing the positive y-side of cube texture. */
    public static final int LAYER_CUBE_POSITIVE_Y = 2;
    /** texture layer representing the positive z-side of cube texture. */
    public static final int LAYER_CUBE_POSITIVE_Z = 4;

    /**
     * Constructs a TextureLoaderContext object.
     *
     * @param nativePointer native pointer
     */
    protected TextureLoaderContext(long nativePointer) {
        // Wraps an existing native context. Cube layers alternate positive and negative per axis,
        // so layer = 2 * axis + (negative ? 1 : 0), with X, Y, Z as 0, 1, 2. For example, negative
        // Y is 2 * 1 + 1 = 3. LAYER_2D shares 0 with positive X, so the texture target decides
        // which one layer 0 means.
        super(nativePointer);
    }

    /**
     * Constructs a TextureLoaderContext object.
     */
    public TextureLoaderContext() {
        // alloc creates a new native counterpart before the superclass stores its pointer.
        // setAlignment applies to rows read from byte arrays and ByteBuffers and must be a power
        // of 2. With alignment 4, a 3-byte row takes 4 bytes. ByteBuffer loadData takes every byte
        // from position to limit. Bitmap loadSubData reads from bitmapX to bitmapX + width, so
        // bitmapX 10 with width 32 reads columns 10 to 41.
        this(alloc());
    }

    /**
     * Allocate the native counterpart for a TextureLoaderContext object.
     *
     * @return pointer to the native counterpart
     */
    private static native long alloc();

    /**
     * @param layer the layer to set if applicable
     * @param level alloc data for this level
     */
    public native void allocateData(int layer, int level);

    /**
     * Accessor for the internal texture compression flag.
     *
     * @return {@code true} if the texture is compressed on graphics card.
     */
    public native boolean getCompressed();

    /**
     * Accesses the internal texture color format.
     *
     * @return color format e.g. GLES20.GL_RGBA etc.
     */
    public native int getFormat();

    /**
     * Access the internal texture height in pixels.
     *
     * @return texture height in pixels
     */
    public native int getHeight();

    /**
     * Accesses the internal target, a value e.g. GL_TEXTURE_2D.
     *
     * @return the GL ES2 texture target value
     */
    public native int getTarget();

    /**
     * Accesses the internal texture color type.
     *
     * @return color type e.g. GLES20.GL_UNSIGNED_BYTE etc.
     */
    public native int getTexelType();

    /**
     * Accesses the internal texture handle id.
     *
     * @return texture handle id
     */
    public native int getTextureId();

    /**
     * Access the internal texture width in pixels.
     *
     * @return texture width in pixels
     */
    public native int getWidth();

    /**
     * @param layer the layer to check
     * @param level the mipmap level to check
     * @return {@code true} if the specified part of the texture data has been allocated
     */
    public native boolean isAllocated(int layer, int level);

    /**
     * Loads image data from an Android bitmap to the specified level.
     *
     * @param layer the layer to set if applicable
     * @param level from loading data
     * @param bitmap the bitmap providing data to load
     * @param bitmapX the texture coordinate
     * @param bitmapY the texture coordinate
     */
    public native void loadData(int layer, int level, Bitmap bitmap, int bitmapX, int bitmapY);

    /**
     * Loads image data from a {@link ByteBuffer}. All remaining data from the specified buffer will
     * be loaded and written to the specified level with 0 x- and y-offset.
     *
     * @param layer the layer to set if applicable
     * @param level from loading data
     * @param buffer the {@link ByteBuffer} to load image data from
     */
    public native void loadData(int layer, int level, ByteBuffer buffer);

    /**
     * Loads image data from a byte array. A specified number of bytes are read from the provided
     * byte array, read data is loaded and written to the specified level with 0 x- and y-offset.
     *
     * @param layer the layer to set if applicable
     * @param level from loading data
     * @param data the data to load from
     * @param offset at which to start loading
     * @param length how much data will be loaded
     */
    public native void loadData(int layer, int level, byte[] data, int offset, int length);

    /**
     * Loads no data at all (null data).
     */
    public native void loadNoData();

    /**
     * Sets sub data in texture. Sub data is read from the supplied bitmap and put at the specified
     * x-offset and y-offset in the specified level. The data loaded will be from input bitmapX and
     * bitmapY to bitmapX + width and bitmapY + height.
     *
     * @param layer the layer to set if applicable
     * @param level mipmap level
     * @param x offset in x direction where to put data
     * @param y offset in y direction where to put data
     * @param width pixels wide
     * @param height pixels high
     * @param bitmap bitmap
     * @param bitmapX x offset in bitmap
     * @param bitmapY y offset in bitmap
     */
    public native void loadSubData(int layer, int level, int x, int y, int width, int height,
            Bitmap bitmap, int bitmapX, int bitmapY);

    /**
     * Sets sub data in texture. Sub data is read from the supplied buffer and put at the specified
     * x-offset and y-offset in the specified level.
     *
     * @param layer the layer to set if applicable
     * @param level mipmap level
     * @param x offset in x direction where to put data
     * @param y offset in y direction where to put data
     * @param width pixels wide
     * @param height pixels high
     * @param buffer a buffer containing the data
     */
    public native void loadSubData(int layer, int level, int x, int y, int width, int height,
            ByteBuffer buffer);

    /**
     * Sets sub data in texture. A specified number of bytes are read from the provided byte array
     * and put at the specified x-offset and y-offset in the specified level.
     *
     * @param layer the layer to set if applicable
     * @param level mipmap level
     * @param x offset in x direction where to put data
     * @param y offset in y direction where to put data
     * @param width pixels wide
     * @param height pixels high
     * @param data the data to load from
     * @param offset at which to start loading
     * @param length how much data will be loaded
     */
    public native void loadSubData(int layer, int level, int x, int y, int width, int height,
            byte[] data, int offset, int length);

    /**
     * Set the alignment in bytes for the texture data read from a byte array or a byte buffer. Each
     * row is aligned to the specified number of bytes.
     *
     * @param pow2 The alignment, a power of 2.
     */
    public native void setAlignment(int pow2);

}
