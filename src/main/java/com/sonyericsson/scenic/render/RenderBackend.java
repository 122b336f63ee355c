package com.sonyericsson.scenic.render;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;
import com.sonyericsson.scenic.util.Metrics;

import java.nio.ByteBuffer;

/**
 * The {@link RenderBackend} provides an interface to offloading the rendering to a different (or
 * non-) thread of work which may or may not be running in the same execution thread. The function
 * calls are to be seen as draw commands and other resource handling calls that are to be completed
 * later and asynchronously to the calling thread.
 */
public interface RenderBackend {

    /**
     * Create a frame buffer.
     * 
     * @param fb FrameBuffer to create
     */
    public void createFrameBuffer(FrameBuffer fb);

    /**
     * Create a render buffer.
     * 
     * @param rb Render buffer to create
     */
    public void createRenderBuffer(RenderBuffer rb);

    /**
     * Create a vertex buffer.
     * 
     * @param vb Vertex buffer to create
     */
    public void createVertexBuffer(VertexBuffer vb);

    /**
     * Create this texture resource.
     * 
     * @param t Texture to create
     */
    public void createTexture(Texture t);

    /**
     * Destroy the backend.
     */
    public void destroy();

    /**
     * Delete frame buffer.
     * 
     * @param fb FrameBuffer to delete
     */
    public void deleteFrameBuffer(FrameBuffer fb);

    /**
     * Delete render buffer.
     * 
     * @param rb Render buffer to delete
     */
    public void deleteRenderBuffer(RenderBuffer rb);

    /**
     * Delete vertex buffer.
     * 
     * @param vb VertexBuffer to delete
     */
    public void deleteVertexBuffer(VertexBuffer vb);

    /**
     * Delete texture resource.
     * 
     * @param t Texture to delete
     */
    public void deleteTexture(Texture t);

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
    public void clearRenderTarget(RenderTarget target, int flags, int attachments, float r,
            float g, float b, float a, float depth);

    /**
     * Creates the shader program.
     * 
     * @param shaderProgram program to create
     */
    public void createShaderProgram(ShaderProgram shaderProgram);

    /**
     * Get the length of the program binary.
     * 
     * @param program to export
     * @param programBinaryLength receives the length of the program binary
     */
    public void getShaderProgramBinaryLength(ShaderProgram program, int[] programBinaryLength);

    /**
     * Export the program binary.
     * 
     * @param program to export
     * @param binary to export
     * @param length the maximum array size
     */
    public void getShaderProgramBinary(ShaderProgram program, byte[] binary, int[] length);

    /**
     * Delete shader program.
     * 
     * @param program to delete
     */
    public void deleteShaderProgram(ShaderProgram program);

    /**
     * Execute the frame completed call to end the rendering when rendering into a SurfaceView.
     */
    public void frameCompleted();

    /**
     * Handle the surface changed events.
     * 
     * @param width of the surface view
     * @param height of the surface view
     */
    public void onSurfaceChanged(int width, int height);

    /**
     * Handle the surface created callback.
     */
    public void onSurfaceCreated();

    /**
     * Get the capabilities that the OpenGL ES context support.
     * 
     * @return The OpenGL ES capabilities
     */
    public Capabilities getCapabilities();

    /**
     * Get the default render target.
     * 
     * @return the default render target
     */
    public RenderTarget getDefaultRenderTarget();

    /**
     * Get the number of draw calls executed in the last call to run().
     * 
     * @return Number of draw calls executed
     */
    public int getNumDrawCallsLastFrame();

    /**
     * Run one frame and calling all draw calls.
     */
    public void runFrame();

    /**
     * Remove all draw calls that has not been executed.
     */
    public void purgeDraws();

    /**
     * Set the metrics for the surface view.
     * 
     * @param metrics of the surface view used for calculating FPS
     */
    public void setMetrics(Metrics metrics);

    /**
     * Map a pointer to the vertex buffers memory.
     * 
     * @param vbo VertexBuffer target
     * @return pointer The host pointer to the buffer contents
     */
    public ByteBuffer mapVertexBuffer(VertexBuffer vbo);

    /**
     * Unmap the vertex buffer from the host pointer.
     * 
     * @param vbo VertexBuffer target
     * @return Whether the unmapping succeeded
     */
    public boolean unmapVertexBuffer(VertexBuffer vbo);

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
    public void draw(RenderTarget target, RenderState stencilTest, Camera camera, GeometryNode node,
            Mesh mesh, Material material, ShaderProgram pass);

    /**
     * Get the texture ID of a texture.
     * 
     * @param t target Texture
     * @param id texture ID
     */
    public void getTextureId(Texture t, int[] id);

    /**
     * Set a custom uniform.
     * 
     * @param inputUniform custom input uniform
     */
    public void setCustomUniform(CustomUniform inputUniform);

    /**
     * Remove a custom uniform.
     * 
     * @param inputUniform custom input uniform
     */
    public void removeCustomUniform(CustomUniform inputUniform);

    /**
     * Begin npo wait for completion plus determine whether to wait.
     * 
     * An odd buffer indicates run and will not wait for NPO and does not increase the completion
     * index.
     * 
     * An even buffer indicates a wait sequence due to comm-mode becoming NPO.
     * 
     * Given a high number the index can while still being matched, when encountered in
     * endCompletionWait, e.g. buffer = 0xFFFFFFFF, index = int max has parity of the buffer value.
     * But an integer overflow will cause this not to work.
     * 
     * @return a token indicating to wait or not for this render-frame as well as the index for the
     *         completion wait
     */
    public long beginWaitCompletion();

    /**
     * End wait for completion.
     * 
     * Dependent on its match to the wait counter and whether it's even we determine whether to wait
     * or not.
     * 
     * When the index presented does not match the wait counter; then we have waited on the
     * run-render or the other was too early, but it can not have been both, then we end this
     * complete wait.
     * <p>
     * When the index presented is even and matches the wait counter; then we need to wait, either
     * its too late or too early.
     * <p>
     * Note, we have to wait even if it was to late, for the lock-step to continue working before
     * issuing a new wait sequence. However, this scenario is unlikely, it becomes close to a 50-50%
     * chance when near the end of the wait.
     * 
     * @param token The index for the completion wait
     */
    public void endWaitCompletion(long token);
}
