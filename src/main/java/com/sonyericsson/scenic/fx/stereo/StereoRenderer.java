package com.sonyericsson.scenic.fx.stereo;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.fx.TextureRenderTarget;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.graph.AbstractRenderer;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Handles rendering stereo with the stereo shader.
 */
public class StereoRenderer extends AbstractRenderer {

    private TextureRenderTarget mRenderLeft;
    private TextureRenderTarget mRenderRight;
    private ShaderProgram mStereoShader;
    private Quad mQuad;

    private GeometryNode mSquareGeometry;
    private Camera mOrthoCam;

    /**
     * Constructor for the StereoRenderer.
     * @param stereo
     *              The shader to use (needs the samplers s_Left and
     *              s_Right for both sides).
     */
    public StereoRenderer(ShaderProgram stereo) {
        mStereoShader = stereo;
    }

    @Override
    public void traverse(TraverseContext traverseContext) {
        traverseContext.traverse();
    }

    @Override
    public void render(RenderContext renderContext) {
        // The render targets and the quad are sized from this camera's viewport on the first call
        // only; later viewport changes do not resize them.
        Camera camera = getCamera();

        if (mRenderLeft == null) {
            int w = camera.getViewPortWidth();
            int h = camera.getViewPortHeight();

            mRenderLeft = new TextureRenderTarget(w, h, true);
            mRenderRight = new TextureRenderTarget(w, h, true);

            //make some geometry to do the interleaving
            mQuad = new Quad(w, h, false, true);
            mOrthoCam = new Camera(w, h);
            // Orthographic view of the composite quad. For an 800 by 480 viewport, x spans ±400, y
            // spans ±240 and depth runs from -100 to 100.
            mOrthoCam.setOrthoProjection(-100, 100, -w * 0.5f, w * 0.5f,
                    -h * 0.5f, h * 0.5f);

            // Looks from the origin down -z with y up.
            mOrthoCam.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);

            //create a material for the stereo shader
            Material m = new Material();
            // These sampler names must match the ones declared in the stereo shader.
            m.addTexture("s_Left", mRenderLeft.getTexture());
            m.addTexture("s_Right", mRenderRight.getTexture());
            m.setShader(mStereoShader);

            mSquareGeometry = new GeometryNode("StereoQuad");
            mSquareGeometry.setMesh(mQuad);
            mSquareGeometry.setMaterial(m);

            mRenderLeft.load(renderContext.getBackend());
            mRenderRight.load(renderContext.getBackend());
        }

        // The item count is read once and used for both eye passes.
        int num = renderContext.getNumRenderItems();

        //render the left and right sub tree to their respective render targets
        if (camera instanceof StereoCamera) {
            StereoCamera stereoCamera = (StereoCamera) camera;

            Camera left = stereoCamera.getLeftEye();
            Camera right = stereoCamera.getRightEye();

            // Both eyes draw the same render items into separate targets. The composite quad is
            // drawn last because it samples both textures.
            mRenderLeft.setDirty(true);
            renderContext.renderDependencies(left, mRenderLeft);

            for (int i = 0; i < num; ++i) {
                renderContext.render(renderContext.getRenderItem(i),
                        left, mRenderLeft);
            }

            mRenderRight.setDirty(true);
            renderContext.renderDependencies(right, mRenderRight);

            for (int i = 0; i < num; ++i) {
                renderContext.render(renderContext.getRenderItem(i),
                        right, mRenderRight);
            }
            renderContext.render(mSquareGeometry, mOrthoCam,
                    renderContext.getRenderTarget());
        } else {
            // This will work for the "None" case where no StereoCamera is
            //  in use but the StereoRenderer was accidently set.
            mRenderLeft.setDirty(true);
            // Without a StereoCamera, both targets get the same view, so the composite shows no
            // disparity.
            renderContext.renderDependencies(camera, mRenderLeft);
            for (int i = 0; i < num; ++i) {
                renderContext.render(renderContext.getRenderItem(i),
                        camera, mRenderLeft);
            }
            mRenderRight.setDirty(true);
            renderContext.renderDependencies(camera, mRenderRight);
            for (int i = 0; i < num; ++i) {
                renderContext.render(renderContext.getRenderItem(i),
                        camera, mRenderRight);
            }
            renderContext.render(mSquareGeometry, mOrthoCam,
                    renderContext.getRenderTarget());
        }
    }

    @Override
    public void preProcess(RenderContext renderContext) {
        // Nothing to prepare
    }

    @Override
    public int getTypeField() {
        return TYPE_ROOT | OUTPUT_RENDER;
    }
}
