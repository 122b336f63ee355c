/*
 * Renders motion blur in two passes per frame: the visible items are first drawn into an
 * off-screen texture, then each is drawn again to the context's render target with a blur material
 * that samples that texture. The blur pass gets the previous frame's model, view and
 * projection-view matrices as custom uniforms. traverse first walks the whole scene without
 * culling, so updatePrevMatrices can record world matrices even for nodes outside the current
 * view. The texture target and material are built on the first render, and the previous-frame
 * matrices live in fields between frames.
 */
package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.render.graph.AbstractRenderer;
import com.sonyericsson.scenic.render.graph.DefaultTraverser;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.util.CustomUniform;

import java.util.HashMap;

/**
 * A renderer that performs Motion Blur using the previous frame's model, view and
 * projection-view matrices.
 */
public class MotionBlurRenderer extends AbstractRenderer {

    private static final String VP_LAST = "u_VPMatrixPrev";
    private static final String V_LAST = "u_VMatrixPrev";
    private static final String M_LAST = "u_MMatrixPrev";
    private static final String HALF_WINDOW_SIZE = "u_HalfWinSize";
    /**
     * These uniform holders are static, so all instances share them; each is refilled just before
     * its setCustomUniform call in render.
     */
    private static CustomUniform muMMatrixLast = new CustomUniform(M_LAST);
    private static CustomUniform muVPMatrixLast = new CustomUniform(VP_LAST);
    private static CustomUniform muVMatrixLast = new CustomUniform(V_LAST);
    private static CustomUniform muHalfWindowSize = new CustomUniform(HALF_WINDOW_SIZE);
    /**
     * World matrix each node had at the end of the previous frame, keyed by node; entries are
     * updated in place rather than reallocated.
     */
    private HashMap<SceneNode, Matrix4> mPreviousMMatrices = new HashMap<SceneNode, Matrix4>();
    /**
     * Camera matrices captured by updatePrevMatrices after the previous frame's blur pass.
     */
    private Matrix4 mPrevVPMatrix = new Matrix4();
    private Matrix4 mPrevVMatrix = new Matrix4();
    private TextureRenderTarget mRenderTarget;
    private Material mMotionBlurMaterial;
    private AllTraverser mAllTraverser = new AllTraverser();
    private ShaderProgram mMotionBlurShader;

    /**
     * Create a MotionBlurRenderer with the motion blur post-processing shader.
     */
    public MotionBlurRenderer(ShaderProgram motionBlurShader) {
        mMotionBlurShader = motionBlurShader;
    }

    /**
     * Traverses the complete scene, as we need the transformations of not only visible items from
     * the previous frame.
     * 
     * @param context TraverseContext for the traversal.
     */
    @Override
    public void traverse(TraverseContext context) {
        // The cull-free traversal runs first and fills mAllTraverser's results; the default
        // traversal that follows supplies the render items.
        context.traverse(mAllTraverser, context.getCamera());
        context.traverse();
    }

    @Override
    public void render(RenderContext renderContext) {
        Camera camera = renderContext.getCamera();
        // The target's size comes from the camera viewport at the first render only.
        if (mRenderTarget == null) {
            initRenderTarget(camera.getViewPortWidth(), camera.getViewPortHeight());
        }
        if (!mRenderTarget.isLoaded()) {
            mRenderTarget.load(renderContext.getBackend());
        }

        // Render the scene to off screen target
        mRenderTarget.setDirty(true);
        // Dependencies are rendered into the off-screen target before the scene items drawn over
        // them.
        renderContext.renderDependencies(camera, mRenderTarget);
        int n = renderContext.getNumRenderItems();
        for (int i = 0; i < n; i++) {
            GeometryNode node = renderContext.getRenderItem(i);
            renderContext.render(node, camera, mRenderTarget);
        }

        // Do the blurring
        for (int i = 0; i < n; i++) {
            GeometryNode node = renderContext.getRenderItem(i);
            // A node with no recorded matrix gets its current one, so previous and current match
            // and it shows no motion this frame.
            if (!mPreviousMMatrices.containsKey(node)) {
                mPreviousMMatrices.put(node, new Matrix4(node.getWorldTransform().getMatrix()));
            }
            Matrix4 m = mPreviousMMatrices.get(node);
            muMMatrixLast.setMatrix4(m);
            renderContext.setCustomUniform(muMMatrixLast);
            muVPMatrixLast.setMatrix4(mPrevVPMatrix);
            renderContext.setCustomUniform(muVPMatrixLast);
            muVMatrixLast.setMatrix4(mPrevVMatrix);
            renderContext.setCustomUniform(muVMatrixLast);
            // The half window size is always passed as 1.0, 1.0, whatever the viewport size.
            muHalfWindowSize.setVector2(1.0f, 1.0f);
            renderContext.setCustomUniform(muHalfWindowSize);
            // This pass draws to the context's own target with the blur material, not to
            // mRenderTarget.
            renderContext.render(node, camera, renderContext.getRenderTarget(),
                    mMotionBlurMaterial);
        }

        // Store the current matrices for the next frame
        updatePrevMatrices(camera);

    }

    /*
     * Update the previous matrices with those of the current matrices.
     */
    private void updatePrevMatrices(final Camera camera) {
        // Read after both passes, so the next frame's blur uses this frame's camera.
        mPrevVPMatrix.set(camera.getProjectionViewMatrix());
        mPrevVMatrix.set(camera.getViewMatrix());
        final int nAllItems = mAllTraverser.getNumResultItems();
        for (int i = 0; i < nAllItems; i++) {
            GeometryNode node = mAllTraverser.getResultItem(i);
            Matrix4 worldTransformMatrix = node.getWorldTransform().getMatrix();
            // Only nodes from the cull-free traversal are recorded here, visible or not.
            if (!mPreviousMMatrices.containsKey(node)) {
                mPreviousMMatrices.put(node, new Matrix4(worldTransformMatrix));
            } else {
                Matrix4 previousMatrix = mPreviousMMatrices.get(node);
                previousMatrix.set(worldTransformMatrix);
            }
        }
    }

    /*
     * Creates the necessary resources to render with motion blur.
     */
    private void initRenderTarget(int width, int height) {
        mRenderTarget = new TextureRenderTarget(width, height, true);
        mMotionBlurMaterial = new Material("MotionBlurMaterial");
        // Binding the target's texture to s_Texture lets the blur shader read the first pass's
        // output.
        mMotionBlurMaterial.addTexture("s_Texture", mRenderTarget.getTexture());
        mMotionBlurMaterial.setShader(mMotionBlurShader);
    }

    @Override
    public void preProcess(RenderContext context) {

    }

    @Override
    public int getTypeField() {
        return TYPE_ROOT | OUTPUT_RENDER;
    }

    private static class AllTraverser extends DefaultTraverser {
        /**
         * mAllTraverser keeps this setting for the renderer's whole life.
         */
        public AllTraverser() {
            /*
             * Disable frustum culling when traversing because we need all nodes even when not in
             * the current viewing frustum.
             */
            setEnabled(1, false);
        }
    };

}
