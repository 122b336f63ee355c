package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.RenderBackend;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.render.RenderTarget;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * Passed to GraphRenderer.preProcess and render. The render overloads add optional overrides one
 * at a time, always in the order camera, target, material, render state, shader program.
 */
public interface RenderContext {
    // These clear values are identical to their OpenGL ES counterparts.
    public final static int CLEAR_COLOR_BIT = 0x4000;
    public final static int CLEAR_DEPTH_BIT = 0x100;
    public final static int CLEAR_STENCIL_BIT = 0x400;
    /**
     * Clears all three buffers: 0x4000 | 0x400 | 0x100 gives 0x4500. Any subset is also valid; for
     * example, CLEAR_COLOR_BIT | CLEAR_DEPTH_BIT is 0x4100.
     */
    public final static int CLEAR_ALL_BIT = CLEAR_COLOR_BIT |
                                            CLEAR_STENCIL_BIT |
                                            CLEAR_DEPTH_BIT;

    public Camera getCamera();

    public Camera getParentCamera();

    public RenderBackend getBackend();

    public RenderTarget getRenderTarget();

    /**
     * The render items are reached by index through getRenderItem, and the range overloads take
     * startIdx and count over these same items.
     */
    public int getNumRenderItems();

    public GeometryNode getRenderItem(int idx);

    /**
     * Renders a single node with no overrides. Each longer single-node overload adds the next
     * optional override in the fixed order.
     */
    public void render(GeometryNode node);

    public void render(GeometryNode node, Camera camera, RenderTarget target);

    public void render(GeometryNode node, Camera camera, RenderTarget target, Material material);

    public void render(
            GeometryNode node,
            Camera camera,
            RenderTarget target,
            Material material,
            RenderState renderState);

    public void render(GeometryNode node, Camera camera);

    /**
     * This is the longest single-node form. The range forms below take the same overrides in the
     * same order, after startIdx and count. count is cut to what is available: with 10 items,
     * startIdx 8 and count 5 renders items 8 and 9.
     */
    public void render(
            GeometryNode node,
            Camera camera,
            RenderTarget target,
            Material material,
            RenderState renderState,
            ShaderProgram shaderProgram);

    /**
     * Renders a list of GeometryNodes, including all of the sub-nodes. Starts at startIdx and goes
     * on for count nodes.
     *
     * @param startIdx The index of the first node that should be rendered.
     * @param count The number of nodes to render, unless there aren't enough available.
     */
    public void render(int startIdx, int count);

    /**
     * Renders a list of GeometryNodes, including all of the sub-nodes. Starts at startIdx and goes
     * on for count nodes.
     *
     * @param startIdx The index of the first node that should be rendered.
     * @param count The number of nodes to render, unless there aren't enough available.
     * @param camera Optional Camera to be used for rendering.
     */
    public void render(int startIdx, int count, Camera camera);

    /**
     * Renders a list of GeometryNodes, including all of the sub-nodes. Starts at startIdx and goes
     * on for count nodes.
     *
     * @param startIdx The index of the first node that should be rendered.
     * @param count The number of nodes to render, unless there aren't enough available.
     * @param camera Optional Camera to be used for rendering.
     * @param target Optional RenderTarget to be used for rendering.
     */
    public void render(int startIdx, int count, Camera camera, RenderTarget target);

    /**
     * Renders a list of GeometryNodes, including all of the sub-nodes. Starts at startIdx and goes
     * on for count nodes.
     *
     * @param startIdx The index of the first node that should be rendered.
     * @param count The number of nodes to render, unless there aren't enough available.
     * @param camera Optional Camera to be used for rendering.
     * @param target Optional RenderTarget to be used for rendering.
     * @param material Optional Material to be used for rendering.
     */
    public void render(int startIdx, int count, Camera camera, RenderTarget target,
            Material material);

    /**
     * Renders a list of GeometryNodes, including all of the sub-nodes. Starts at startIdx and goes
     * on for count nodes.
     *
     * @param startIdx The index of the first node that should be rendered.
     * @param count The number of nodes to render, unless there aren't enough available.
     * @param camera Optional Camera to be used for rendering.
     * @param target Optional RenderTarget to be used for rendering.
     * @param material Optional Material to be used for rendering.
     * @param renderState Optional RenderState to be used for rendering.
     */
    public void render(
            int startIdx,
            int count,
            Camera camera,
            RenderTarget target,
            Material material,
            RenderState renderState);

    /**
     * Renders a list of GeometryNodes, including all of the sub-nodes. Starts at startIdx and goes
     * on for count nodes.
     *
     * @param startIdx The index of the first node that should be rendered.
     * @param count The number of nodes to render, unless there aren't enough available.
     * @param camera Optional Camera to be used for rendering.
     * @param target Optional RenderTarget to be used for rendering.
     * @param material Optional Material to be used for rendering.
     * @param renderState Optional RenderState to be used for rendering.
     * @param shaderProgram Optional ShaderProgram to be used for rendering.
     */
    public void render(
            int startIdx,
            int count,
            Camera camera,
            RenderTarget target,
            Material material,
            RenderState renderState,
            ShaderProgram shaderProgram);

    /**
     * Clears the rendertarget using default clear values.
     *
     * @param target The target to clear.
     * @param mask The target parts to clear.
     */
    public void clearTarget(RenderTarget target, int mask);

    /**
     * Clears the rendertarget.
     *
     * @param target The target to clear.
     * @param mask The target parts to clear. Use the CLEAR_BIT values defined in
     *            {@link RenderContext} this is identical to the corresponding OpenGL ES clear
     *            masks.
     * @param stencil The value to clear the stencil buffer to.
     * @param r The red value to clear the color buffer to.
     * @param g The green value to clear the color buffer to.
     * @param b The blue value to clear the color buffer to.
     * @param a The alpha value to clear the color buffer to.
     * @param d The value to clear the depth buffer to.
     */
    public void clearTarget(
            RenderTarget target,
            int mask,
            int stencil,
            float r,
            float g,
            float b,
            float a,
            float d);

    /**
     * Renders all the render dependencies for the current render target.
     *
     * @param camera The camera
     * @param destination The current destination
     */
    void renderDependencies(Camera camera, RenderTarget destination);

    /**
     * Set custom uniform, a user uniform used when rendering. The user uniform can be used to
     * pass custom uniforms to the shader used in this render for all renderables in this
     * context.
     * @param customUniform The CustomUniform object that contains the user uniform that will be
     *        used in all renderables in this context.
     */
    public void setCustomUniform(CustomUniform customUniform);
}
