package com.sonyericsson.scenic.render;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * RenderBuffer is a type of of render target where data can be rendered into.
 */
public class RenderBuffer extends NativeClass {

    // Using GLES 2.0 defines.

    /**
     * RGBA4 pixel format constant.
     */
    public static final int FORMAT_RGBA4 = 32854;

    /**
     * RGB5_A1 pixel format constant.
     */
    public static final int FORMAT_RGB5_A1 = 32855;

    /**
     * RGB565 pixel format constant.
     */
    public static final int FORMAT_RGB565 = 36194;

    /**
     * Depth 16 constant.
     */
    public static final int FORMAT_DEPTH16 = 33189;

    /**
     * Stencil 8 constant.
     */
    public static final int FORMAT_STENCIL8 = 36168;

    /**
     * RGB8 constant.
     */
    public static final int FORMATX_RGB8 = 32849;

    /**
     * RGBA8 constant.
     */
    public static final int FORMATX_RGBA8 = 32856;

    /**
     * Depth 24 constant.
     */
    public static final int FORMATX_DEPTH24 = 33190;

    /**
     * Depth 32 constant.
     */
    public static final int FORMATX_DEPTH32 = 33191;

    /**
     * Depth 24 Stencil 8 constant.
     */
    public static final int FORMATX_DEPTH24_STENCIL8 = 35056;

    /**
     * Stencil 1 constant.
     */
    public static final int FORMATX_STENCIL1 = 36166;

    /**
     * Stencil 4 constant.
     */
    public static final int FORMATX_STENCIL4 = 36167;

    /**
     * Creates a native RenderBuffer.
     * 
     * @return The address to the NativeClass
     */
    private static native long alloc();

    /**
     * @param format of the RenderBuffer contents
     * @param width of the RenderBuffer contents
     * @param height of the RenderBuffer contents
     */
    public RenderBuffer(int format, int width, int height) {
        // The native object is allocated first, then format and size are set on it. The FORMATX
        // values are GLES 2.0 extension formats, which can be checked through Capabilities, for
        // example with hasDepth24 or hasPackedDepthStencil.
        this(alloc());
        set(format, width, height);
    }

    /**
     * Constructor.
     * 
     * @param handle address pointer
     */
    protected RenderBuffer(long handle) {
        // Wraps an existing native handle without setting format, width or height.
        super(handle);
    }

    /**
     * Get the RenderBuffer resource ID or 0 if the RenderBuffer has not been created.
     * 
     * @return RenderBuffer ResourceID
     */
    public native int getId();

    /**
     * Set the RenderBuffer resource ID.
     * 
     * @param id of the RenderBuffer resource
     * @param rb render backend instance
     */
    public native void setId(int id, RenderBackend rb);

    /**
     * Get the pixel format of the RenderBuffer as a RenderBuffer enum.
     * 
     * @return the RenderBuffer pixel format enum.
     */
    public native int getFormat();

    /**
     * @param format of the render buffer
     * @param width of the render buffer
     * @param height of the render buffer
     */
    private native void set(int format, int width, int height);

    /**
     * Width from the RenderBuffer.
     * 
     * @return width from the renderbuffer
     */
    public native int getWidth();

    /**
     * Height from the RenderBuffer.
     * 
     * @return height from the renderbuffer
     */
    public native int getHeight();
}
