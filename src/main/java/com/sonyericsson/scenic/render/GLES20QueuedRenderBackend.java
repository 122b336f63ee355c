package com.sonyericsson.scenic.render;

import android.opengl.GLES20;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;
import com.sonyericsson.scenic.util.Metrics;
import com.sonyericsson.scenic.util.NativeClass;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The GLES20QueuedRenderBackend class handles rendering draws at a later time.
 */
public final class GLES20QueuedRenderBackend extends NativeClass implements RenderBackend {

    /**
     * The default render target for this backend.
     */
    protected RenderTarget mDefaultTarget;

    /* List containing references to the texture data to prevent GC. */
    private ArrayList<TextureData> mDataRef = new ArrayList<TextureData>();

    private static native long alloc();

    /**
     * Constructor.
     */
    public GLES20QueuedRenderBackend() {
        this(alloc());
    }

    /**
     * getDefaultRenderTarget is native, so it can run only after super has stored the handle.
     */
    protected GLES20QueuedRenderBackend(long handle) {
        super(handle);
        mDefaultTarget = getDefaultRenderTarget();
    }

    /* Called from native code. */
    private void _keepTextureDataRef(TextureData data) {
        // Locks on the backend so that native callbacks adding and removing entries do not race on
        // the ArrayList.
        synchronized (this) {
            mDataRef.add(data);
        }
    }

    /* Called from native code. */
    private void _releaseTextureDataRef(TextureData data) {
        // Removes one matching entry. Each keep call therefore needs its own release before the
        // data can be collected.
        synchronized (this) {
            mDataRef.remove(data);
        }
    }

    /**
     * Get the default render target.
     * 
     * @return the default render target
     */
    @Override
    public native RenderTarget getDefaultRenderTarget();

    /**
     * Create a frame buffer.
     * 
     * @param fb FrameBuffer to create
     */
    @Override
    public native void createFrameBuffer(FrameBuffer fb);

    /**
     * Create a render buffer.
     * 
     * @param rb Render buffer to create
     */
    @Override
    public native void createRenderBuffer(RenderBuffer rb);

    /**
     * Create a vertex buffer.
     * 
     * @param vb Vertex buffer to create
     */
    @Override
    public native void createVertexBuffer(VertexBuffer vb);

    /**
     * Create this texture resource.
     * 
     * @param t Texture to create
     */
    @Override
    public native void createTexture(Texture t);

    /**
     * Destroy the backend.
     */
    @Override
    public native void destroy();

    /**
     * Delete frame buffer.
     * 
     * @param fb FrameBuffer to delete
     */
    @Override
    public native void deleteFrameBuffer(FrameBuffer fb);

    /**
     * Delete render buffer.
     * 
     * @param rb Render buffer to delete
     */
    @Override
    public native void deleteRenderBuffer(RenderBuffer rb);

    /**
     * Delete shader program.
     * 
     * @param program to delete
     */
    @Override
    public native void deleteShaderProgram(ShaderProgram program);

    /**
     * Delete vertex buffer.
     * 
     * @param vb VertexBuffer to delete
     */
    @Override
    public native void deleteVertexBuffer(VertexBuffer vb);

    /**
     * Delete texture resource.
     * 
     * @param t Texture to delete
     */
    @Override
    public native void deleteTexture(Texture t);

    /**
     * Clear the specified RenderTarget.
     * 
     * @param target to clear
     * @param flags what to clear
     * @param attachments used for rendering
     * @param r red component to use as clear color
     * @param g green component to use as clear color
     * @param b blue component to use as clear color
     * @param a alpha component to use as clear color
     * @param depth to use as clear depth
     */
    @Override
    public native void clearRenderTarget(RenderTarget target, int flags, int attachments, float r,
            float g, float b, float a,
            float depth);

    /**
     * Creates the shader program.
     * 
     * @param shaderProgram program to create
     */
    @Override
    public native void createShaderProgram(ShaderProgram shaderProgram);

    /**
     * Run one frame and calling all draw calls.
     */
    @Override
    public native void runFrame();

    /**
     * @param metrics Metrics
     * 
     *            Not used
     */
    @Override
    public void setMetrics(Metrics metrics) {
    }

    /**
     * Discards queued draw calls that runFrame has not yet executed.
     */
    @Override
    public native void purgeDraws();

    /**
     * Take draw call from native and execute the list on the GL.
     * 
     * @param target on to draw
     * @param stencilTest if stencil test shall be done
     * @param camera used in the draw
     * @param node used in the draw
     * @param mesh used in the draw
     * @param material used in the draw
     * @param pass is normally an ShaderProgram
     */
    @Override
    public native void draw(RenderTarget target, RenderState stencilTest, Camera camera,
            GeometryNode node, Mesh mesh, Material material,
            ShaderProgram pass);

    /**
     * Execute the frame completed call to end the rendering when rendering into a SurfaceView.
     */
    @Override
    public native void frameCompleted();

    /**
     * Handle the surface changed events.
     * 
     * @param width of the surface view
     * @param height of the surface view
     */
    @Override
    public native void onSurfaceChanged(int width, int height);

    /**
     * Handle the surface created callback.
     */
    @Override
    public native void onSurfaceCreated();

    /**
     * Get the capabilities that the OpenGL ES context support.
     * 
     * @return The OpenGL ES capabilities
     */
    @Override
    public Capabilities getCapabilities() {
        // Queries GL directly instead of through the queue, so it must run on a thread with a
        // current GLES context.
        Capabilities capabilities = new Capabilities();

        // Get extensions elements
        String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // The extension string is space-separated. The default tokenizer delimiters split it into
        // one entry per extension.
        StringTokenizer tok = new StringTokenizer(ext);
        // The array is sized from countTokens before any token is consumed, so the loop fills it
        // exactly.
        String[] extensions = new String[tok.countTokens()];

        for (int i = 0; i < extensions.length; i++) {
            extensions[i] = tok.nextToken();
        }

        capabilities.setExtensions(extensions);

        // A one-element array receives the single integer GL writes for GL_MAX_TEXTURE_SIZE.
        int[] result = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, result, 0);
        capabilities.setMaxTextureSize(result[0]);

        return capabilities;
    }

    /**
     * Writes the binary length into the array argument, so callers can size the byte array for
     * getShaderProgramBinary.
     */
    @Override
    public native void getShaderProgramBinaryLength(ShaderProgram program, int[] length);

    @Override
    public native void getShaderProgramBinary(ShaderProgram program, byte[] binary, int[] length);

    /**
     * Set a custom uniform.
     * 
     * @param inputUniform custom input uniform
     */
    @Override
    public native void setCustomUniform(CustomUniform inputUniform);

    /**
     * Remove a custom uniform.
     * 
     * @param inputUniform custom input uniform
     */
    @Override
    public native void removeCustomUniform(CustomUniform inputUniform);

    /**
     * The texture ID comes back through dstId rather than as a return value.
     */
    @Override
    public native void getTextureId(Texture t, int[] dstId);

    /**
     * Counts the draw calls executed in the last runFrame.
     */
    @Override
    public native int getNumDrawCallsLastFrame();

    /**
     * Takes the token returned by beginWaitCompletion. The two calls are meant to be used as a
     * pair around one frame.
     */
    @Override
    public native void endWaitCompletion(long circularBuffer);

    @Override
    public native long beginWaitCompletion();

    /**
     * Map a pointer to the vertex buffers memory.
     * 
     * @param vbo VertexBuffer target
     * @return pointer The host pointer to the buffer contents
     */
    @Override
    public native ByteBuffer mapVertexBuffer(VertexBuffer vbo);

    /**
     * Unmap the vertex buffer from the host pointer.
     * 
     * @param vbo VertexBuffer target
     * @return Whether the unmapping succeeded
     */
    @Override
    public native boolean unmapVertexBuffer(VertexBuffer vbo);

    /**
     * Implementation class of the RenderTarget used to represent the GLES context on screen.
     */
    protected static final class ScreenTarget extends NativeClass implements RenderTarget {

        /**
         * Constructor.
         * 
         * @param handle address pointer
         */
        protected ScreenTarget(long handle) {
            super(handle);
        }

        protected ScreenTarget() {
            this(0);
        }

        @Override
        public native int getId();

        @Override
        public native void setDirty(boolean newDirty);

        @Override
        public native boolean isDirty();

    }

}
