package com.sonyericsson.scenic.render;

import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.NativeClass;

import java.util.ArrayList;

/**
 * The frame buffer represents a target surface where scene nodes can be rendered into. This target
 * could primarily be used to render a scene into an off-screen buffer or to create effects.
 */
public final class FrameBuffer extends NativeClass implements RenderTarget {

    /**
     * The type of buffer attached to a FBO is a texture.
     */
    public static final int FBO_TEXTURE = 1;

    /**
     * The type of buffer attached to a FBO is a render buffer.
     */
    public static final int FBO_RENDERBUFFER = 2;

    /*
     * This list is used to prevent garbage collection from removing the FBOs from the C++ side.
     */
    private ArrayList<FrameBufferObject> mColorBuffers = new ArrayList<FrameBufferObject>();

    /**
     * The depth buffer ({@link FrameBufferObject}) used with this FBO.
     */
    protected FrameBufferObject mDepthBuffer;

    /**
     * The stencil buffer ({@link FrameBufferObject}) used with this FBO.
     */
    protected FrameBufferObject mStencilBuffer;

    /**
     * Allocates the native frame buffer and returns the handle passed to the NativeClass
     * constructor.
     */
    private static native long alloc();

    /********************************************************************
     * Class for storing the FrameBuffer specification.
     *******************************************************************/
    public static class FrameBufferObject extends NativeClass {
        protected FrameBufferObject(long handle) {
            super(handle);
        }

        /**
         * Create a new Frame Buffer Object.
         */
        public FrameBufferObject() {
            // Inside this nested class the unqualified alloc resolves to its own alloc, not
            // FrameBuffer.alloc, so a buffer object is allocated rather than a frame buffer.
            this(alloc());
        }

        private static native long alloc();

        /**
         * Get the level of the texture to be used in the Frame Buffer Object.
         * 
         * @return mMipLevel level
         */
        public native int getMipLevel();

        /**
         * Get the RenderBuffer to be used in the Frame Buffer Object.
         * 
         * @return mRenderBuffer Buffer
         */
        public native RenderBuffer getRenderBuffer();

        /**
         * Get Texture to be used in the Frame Buffer Object.
         * 
         * @return mTexture Texture to be rendered to
         */
        public native Texture getTexture();

        /**
         * Set the level of the texture to be used in the Frame Buffer Object.
         * 
         * @param level mipmap level
         */
        public native void setMipLevel(int level);

        /**
         * Set the RenderBuffer to be used in the Frame Buffer Object.
         * 
         * @param buffer to use as Buffer Object contents
         */
        public native void setRenderBuffer(RenderBuffer buffer);

        /**
         * Set Texture to be used in the Frame Buffer Object.
         * 
         * @param texture Texture to be rendered to
         */
        public native void setTexture(Texture texture);

        /**
         * Get frame buffer type, such as {@code FBO_TEXTURE} or {@code FBO_RENDERBUFFER}.
         * 
         * @return The type of the frame buffer.
         */
        public native int getFboType();
    }

    /**
     * Constructor.
     * 
     * @param width of texture to render into for offscreen renderings or the whole screen size if
     *            rendered to backbuffer
     * @param height of texture to render into for offscreen renderings or the whole screen size if
     *            rendered to backbuffer
     */
    public FrameBuffer(int width, int height) {
        // The native object is allocated first, and width and height are then set on it.
        this(alloc());
        setWidth(width);
        setHeight(height);
    }

    /**
     * Wraps an existing native handle and leaves width and height untouched.
     */
    protected FrameBuffer(long handle) {
        super(handle);
    }

    /**
     * Get a color buffer specification from index.
     * 
     * @param index target index
     * @return FrameBufferObject
     */
    public native FrameBufferObject getColorBuffer(int index);

    /**
     * Get a depth buffer specification.
     * 
     * @return DepthBuffer
     */
    public native FrameBufferObject getDepthBuffer();

    /**
     * Render frame buffer height.
     * 
     * @return render frame buffer height
     */
    public native int getHeight();

    private native void setHeight(int height);

    /**
     * Get the number of color buffers added.
     * 
     * @return The number of color buffers added.
     */
    public native int getNbrColorBuffers();

    /**
     * Get a stencil buffer specification.
     * 
     * @return StencilBuffer
     */
    public native FrameBufferObject getStencilBuffer();

    /**
     * Render frame buffer width.
     * 
     * @return render frame buffer width
     */
    public native int getWidth();

    private native void setWidth(int width);

    /**
     * Used internally to keep a list of color buffers to prevent them from being garbage
     * collected. This method just redirects to the native _addColorBuffer.
     * 
     * @param t Texture to use as color buffer
     */
    public void addColorBuffer(Texture t) {
        // The count must be read before the native add so that growth can be detected. The new
        // entry then sits at the old count: with 2 buffers before, it is fetched at index 2. If
        // the count does not grow, nothing is retained.
        int prevNbrColorBuffers = getNbrColorBuffers();
        _addColorBuffer(t);

        // If another color buffer was added, add it to the list.
        if (prevNbrColorBuffers < getNbrColorBuffers()) {

            // Should probably not occur.
            if (mColorBuffers == null) {
                mColorBuffers = new ArrayList<FrameBufferObject>();
            }

            // Add color buffer to prevent GC
            mColorBuffers.add(getColorBuffer(prevNbrColorBuffers));
        }
    }

    /**
     * Used internally to keep a list of color buffers to prevent them from being garbage
     * collected. This method just redirects to the native _addColorBuffer.
     * 
     * @param t Texture to use as color buffer
     * @param level mipmap level
     */
    public void addColorBuffer(Texture t, int level) {
        // Same retention rule as the single-argument overload. Only a grown count stores the entry
        // at the previous count.
        int prevNbrColorBuffers = getNbrColorBuffers();

        _addColorBuffer(t, level);

        // If another color buffer was added, add it to the list.
        if (prevNbrColorBuffers < getNbrColorBuffers()) {
            // Add color buffer to prevent GC
            mColorBuffers.add(getColorBuffer(prevNbrColorBuffers));
        }
    }

    /**
     * Used internally to keep a list of color buffers to prevent them from being garbage
     * collected. This method just redirects to the native _addColorBuffer.
     * 
     * @param rb RenderBuffer to use as color buffer
     */
    public void addColorBuffer(RenderBuffer rb) {
        // Same retention rule as the Texture overloads. The count is read before the native add.
        int prevNbrColorBuffers = getNbrColorBuffers();

        _addColorBuffer(rb);

        // If another color buffer was added, add it to the list.
        if (prevNbrColorBuffers < getNbrColorBuffers()) {
            // Add color buffer to prevent GC
            mColorBuffers.add(getColorBuffer(prevNbrColorBuffers));
        }
    }

    /**
     * Used internally to keep a list of color buffers to prevent them from being garbage
     * collected.
     * 
     * @param rb RenderBuffer to use as color buffer
     * @param level target index, 0 or greater
     */
    public void addColorBuffer(RenderBuffer rb, int level) {
        // Same retention rule as the other overloads. The count is read before the native add.
        int prevNbrColorBuffers = getNbrColorBuffers();

        _addColorBuffer(rb, level);

        // If another color buffer was added, add it to the list.
        if (prevNbrColorBuffers < getNbrColorBuffers()) {
            // Add color buffer to prevent GC
            mColorBuffers.add(getColorBuffer(prevNbrColorBuffers));
        }
    }

    /**
     * Add a texture target.
     * 
     * @param rt The render target
     */
    private native void _addColorBuffer(Texture rt);

    /**
     * Add a color buffer target.
     * 
     * @param rt The color buffer target
     * @param level target index, 0 or greater
     */
    private native void _addColorBuffer(Texture rt, int level);

    /**
     * Add a color buffer target.
     * 
     * @param rt The color buffer target
     */
    private native void _addColorBuffer(RenderBuffer rt);

    /**
     * Add a color buffer target.
     * 
     * @param rt The color buffer target
     * @param level target index, 0 or greater
     */
    private native void _addColorBuffer(RenderBuffer rt, int level);

    /**
     * Used internally to keep a reference to the depth buffer. This method just redirects to the
     * native _setDepthBuffer.
     * 
     * @param t Texture to use as depth buffer
     */
    public void setDepthBuffer(Texture t) {
        // The wrapper is read back after the native call, so the field holds whatever buffer
        // object the native side now reports. This replaces any earlier reference.
        _setDepthBuffer(t);

        // Keep a reference to the FrameBufferObject
        mDepthBuffer = getDepthBuffer();
    }

    /**
     * Used internally to keep a reference to the depth buffer. This method just redirects to the
     * native _setDepthBuffer.
     * 
     * @param rb RenderBuffer to use as depth buffer
     */
    public void setDepthBuffer(RenderBuffer rb) {

        // Read back after the native call for the same reason as the Texture overload.
        _setDepthBuffer(rb);

        // Keep a reference to the FrameBufferObject
        mDepthBuffer = getDepthBuffer();
    }

    /**
     * Set the depth render buffer.
     * 
     * @param t to be used for the depth buffer
     */
    private native void _setDepthBuffer(Texture t);

    /**
     * Set the depth render buffer.
     * 
     * @param rb to be used for the depth buffer
     */
    private native void _setDepthBuffer(RenderBuffer rb);

    /**
     * Used internally to keep a reference to the stencil buffer. This method just redirects to the
     * native _setStencilBuffer.
     * 
     * @param rb RenderBuffer to use as stencil buffer
     */
    public void setStencilBuffer(RenderBuffer rb) {
        // The wrapper is read back after the native call, so the field replaces any earlier
        // stencil reference.
        _setStencilBuffer(rb);

        // Keep a reference to the FrameBufferObject
        mStencilBuffer = getStencilBuffer();
    }

    /**
     * Set the stencil render buffer.
     * 
     * @param rb to be used for the stencil buffer
     */
    private native void _setStencilBuffer(RenderBuffer rb);

    /**
     * Get the frame buffer ID or 0 if the frame buffer has not been created.
     * 
     * @return frame buffer ID
     */
    @Override
    public native int getId();

    /**
     * Set whether the frame buffer has been changed.
     * 
     * @param isDirty changed
     */
    @Override
    public native void setDirty(boolean isDirty);

    /**
     * Get whether the frame buffer has been changed.
     * 
     * @return changed
     */
    @Override
    public native boolean isDirty();

    /**
     * Returns true if the frame buffer has been successfully created.
     * 
     * @return whether the frame buffer has been successfully created
     */
    public native boolean isCreated();

    /**
     * Create the frame buffer.
     * 
     * @param backend rendering backend
     */
    public native void create(RenderBackend backend);

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Every getter here is a native call. The ID shows 0 until the frame buffer has been
        // created.
        return "W:" + getWidth() + " H:" + getHeight() + " ID:" + getId();
    }
}
