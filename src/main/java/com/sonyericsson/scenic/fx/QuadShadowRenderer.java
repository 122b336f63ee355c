package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.LightSource;
import com.sonyericsson.scenic.PropertyManager;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Plane;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.render.RenderTarget;
import com.sonyericsson.scenic.render.graph.AbstractRenderer;
import com.sonyericsson.scenic.render.graph.DefaultTraverser;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Renders projected quad shadows using the stencil buffer.
 * <ul>
 * <li>Geometry with the QUAD_RECEIVES_SHADOW property is a receiver. Its
 * transformed xy plane becomes the plane the shadows are projected onto,
 * and it marks the stencil buffer where it is drawn.</li>
 * <li>Textured quads with the QUAD_CASTS_SHADOW property are casters. Their
 * texture is projected from the light onto the receiver plane.</li>
 * <li>Light sources with the LIGHT_CASTS_SHADOW property project shadows.
 * The scene is traversed once extra for every such light.</li>
 * </ul>
 * Casters are drawn after the shadows.
 */
public class QuadShadowRenderer extends AbstractRenderer {
    /**
     * The property used for indicating that a quad should cast shadows.
     */
    public static final int QUAD_CASTS_SHADOW = PropertyManager
            .getOrAddProperty("QuadCastsShadow");

    /**
     * The property used for indicating that a light should cast shadows.
     */
    public static final int LIGHT_CASTS_SHADOW = PropertyManager
            .getOrAddProperty("LightCastsShadow");

    /**
     * The property used for indicating that a quad should receive shadows.
     */
    public static final int QUAD_RECEIVES_SHADOW = PropertyManager
            .getOrAddProperty("QuadReceivesShadow");

    /**
     * Shadow fade factor and scaled texel steps passed to the shader.
     */
    private final CustomUniform vuShadowOffset = new CustomUniform("u_shadowOffset");

    private int mShadowQuadIndex = 0;
    private ArrayList<ShadowQuad> mShadowQuads = new ArrayList<ShadowQuad>();
    private ArrayList<GeometryNode> mShadowGeoms = new ArrayList<GeometryNode>();

    /**
     * One traverser per light, using the light position as camera.
     */
    private DefaultTraverser[] mLightTraversers = new DefaultTraverser[SceneNode.MAX_LIGHTS];
    /**
     * Active traversers (active cameras).
     */
    private boolean[] mLightTraverserActive = new boolean[SceneNode.MAX_LIGHTS];
    /**
     * The camera placed at a LightSource. It is reused for every light.
     */
    private Camera mShadowCamera;
    /**
     * The LightSources found in the scene.
     */
    private ArrayList<LightSource> mLights = new ArrayList<LightSource>();
    private RenderState mShadowRS = new RenderState();
    private RenderState mPlaneRS = new RenderState();
    private ShaderProgram mQuadShader;

    /**
     * @param program The ShaderProgram to render the shadow with.
     */
    public QuadShadowRenderer(ShaderProgram program) {
        super();
        mQuadShader = program;
        // Field initializers run before this body, so zPlane already exists even though it is
        // declared further down. This z = 0 plane is used until the first receiver is drawn. After
        // that, the plane from the previous frame's receiver carries over.
        zPlane.set(0.0f, 0.0f, 1.0f, 0.0f);

        // Shadows: alpha blended, drawn only where the receiver marked the stencil
        mShadowRS.setDepthTestEnabled(true);
        // Without a depth write, overlapping shadows blend with each other, and the casters drawn
        // afterwards are not hidden by their own shadow.
        mShadowRS.setDepthMask(false);
        mShadowRS.setBlendEnabled(true);
        mShadowRS.setBlendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        mShadowRS.setStencilTestEnabled(true);
        // Shadows appear only where the receiver wrote 1. Everything else fails the test and keeps
        // its stencil value.
        mShadowRS.setStencilFunc(514, 0x1, -1); // GL_EQUAL
        mShadowRS.setStencilOp(7680, 7680, 7680); // GL_KEEP

        // Receiver: always writes 1 into the stencil buffer
        mPlaneRS.setClearStencil(0x0);
        mPlaneRS.setStencilTestEnabled(true);
        mPlaneRS.setStencilFunc(519, 0x1, -1); // GL_ALWAYS
        // GL orders these as stencil fail, depth fail, depth pass. So 1 is written only where the
        // receiver also passes the depth test.
        mPlaneRS.setStencilOp(7680, 7680, 7681); // GL_KEEP, GL_KEEP, GL_REPLACE
    }

    /**
     * @param material The caster's material
     * @param flipTexCoord Flip understood from the quad
     * @param tl Top left
     * @param tr Top right
     * @param br Bottom right
     * @param bl Bottom left
     * @return The prepared GeometryNode (with ShadowQuad)
     */
    private GeometryNode getGeom(Material material, boolean flipTexCoord, Vector3 tl, Vector3 tr,
            Vector3 br, Vector3 bl) {
        ShadowQuad geom;
        GeometryNode res;
        // The pool only grows. The index rises by one per call, so a new entry is appended exactly
        // at the index read below.
        if (mShadowQuadIndex >= mShadowQuads.size()) {
            // Add a new geometry
            geom = new ShadowQuad();
            res = new GeometryNode("ShadowTmp" + mShadowQuadIndex);
            res.setMesh(geom);
            mShadowQuads.add(geom);
            mShadowGeoms.add(res);
        }
        geom = mShadowQuads.get(mShadowQuadIndex);
        geom.setFlipTexCoord(flipTexCoord);
        geom.setCorners(tl, tr, br, bl);
        res = mShadowGeoms.get(mShadowQuadIndex);
        res.setMaterial(material);
        mShadowQuadIndex++;
        return res;
    }

    /**
     * Traverse through several cameras if needed.
     * @see com.sonyericsson.scenic.render.graph.AbstractRenderer#traverse(com.sonyericsson.scenic.render.graph.TraverseContext)
     */
    @Override
    public void traverse(TraverseContext traverseContext) {
        // Pooled shadow nodes are handed out again from the first slot on every traversal.
        mShadowQuadIndex = 0;
        SceneNode root = traverseContext.getRoot();
        mLights.clear();
        root.getAccumulatedLightSources(mLights);
        // Traverse with the light cameras, then with the main camera
        for (int cnt = 0; cnt < mLightTraversers.length && cnt < mLights.size(); cnt++) {
            LightSource light = mLights.get(cnt);
            if (light != null && light.hasProperty(LIGHT_CASTS_SHADOW)) {
                if (mLightTraversers[cnt] == null) {
                    mLightTraversers[cnt] = new DefaultTraverser();
                }
                // Every light traversal runs before the main traversal. Each slot keeps its own
                // traverser so render can read its results.
                traverseContext.traverse(mLightTraversers[cnt],
                        lightAsCamera(traverseContext.getCamera(), light));
                mLightTraverserActive[cnt] = true;
            } else {
                mLightTraverserActive[cnt] = false;
            }
        }
        traverseContext.traverse();
    }

    private Ray mTmpRay = new Ray();

    /**
     * @param origin The start point in 3D
     * @param direction This is the direction and not the world
     *            position of the second point
     * @return A well prepared Ray object
     */
    private Ray rayFromPtDir(Vector3 origin, Vector3 direction) {
        mTmpRay.setOrigin(origin);
        mTmpRay.setDirection(direction);
        return mTmpRay;
    }

    /**
     * Caster-to-shadow distances at which the shadow fade starts and at
     * which the shadow disappears.
     */
    private float mDepthOpaque = 0.1f;
    private float mDepthTransparent = 7.0f;

    /**
     * @param opacity Caster-to-shadow distance at which the fade starts.
     */
    public void setOpaqueShadowDepth(float opacity) {
        mDepthOpaque = opacity;
    }

    /**
     * @param opacity Caster-to-shadow distance at which the shadow is no
     *            longer drawn.
     */
    public void setTransparentShadowDepth(float opacity) {
        mDepthTransparent = opacity;
    }

    private Matrix4 mTmpInvTransp = new Matrix4();
    private Vector3 mTmpObjPos = new Vector3();
    private Vector3 mTmpObjToShadow = new Vector3();
    private Vector3 mTmpLightToObj = new Vector3();
    private Vector3 mTmpObjCornerTl = new Vector3();
    private Vector3 mTmpObjCornerBr = new Vector3();
    private Vector3 mTmpObjCornerTr = new Vector3();
    private Vector3 mTmpObjCornerBl = new Vector3();
    private Vector3 mTmpObjCornerTlD = new Vector3();
    private Vector3 mTmpObjCornerBrD = new Vector3();
    private Vector3 mTmpObjCornerTrD = new Vector3();
    private Vector3 mTmpObjCornerBlD = new Vector3();
    private Vector3 mTmpDepthOffset = new Vector3();
    private Vector3 mTmpLightPos = new Vector3();

    /**
     * @param renderContext
     * @param rn The shadow caster
     * @param light The light source projecting the shadow (only its world
     *            position is taken into account)
     */
    private void renderShadow(RenderContext renderContext, GeometryNode rn, LightSource light) {

        // Only quads cast shadows
        Mesh mesh = rn.getMesh();
        if (mesh instanceof Quad) {
            // Check if the caster has a texture
            Material mat = rn.getMaterial();
            Texture tex = mat.getTexture("s_Texture");
            if (tex != null) {
                Quad q = (Quad)mesh;
                float hw = q.getWidth();
                float hh = q.getHeight();
                // Corners are plus or minus half the quad size. A quad 2 wide and 1 high spans x
                // from -1 to 1 and y from -0.5 to 0.5.
                float tl_x = -1.0f * hw * 0.5f;
                float br_x = 1.0f * hw * 0.5f;
                float tl_y = 1.0f * hh * 0.5f;
                float br_y = -1.0f * hh * 0.5f;
                boolean flippedTextureY = q.isTexCoordsFlipped();
                Matrix4 objMatrix = rn.getWorldTransform().getMatrix();
                objMatrix.getTranslate(mTmpObjPos);
                Vector3 pos = light.getWorldPosition();
                // Copied, so later math on mTmpLightPos never touches the light's own vector.
                mTmpLightPos.set(pos.x, pos.y, pos.z);
                // Only when the light shines towards the receiver plane
                mTmpLightToObj.set(mTmpObjPos);
                mTmpLightToObj.sub(mTmpLightPos);
                mTmpLightToObj.normalize();
                // The dot of two unit vectors is the cosine of their angle. Requiring at most
                // -0.05 rejects a light on the far side of the plane and rays within about 3
                // degrees of parallel to it. The negated form also returns when the dot is NaN.
                if (!(mTmpLightToObj.dot(zPlane.getNormal()) <= -0.05f)) {
                    return;
                }
                mTmpObjCornerTl.set(tl_x, tl_y, 0.0f);
                mTmpObjCornerTr.set(br_x, tl_y, 0.0f);
                mTmpObjCornerBr.set(br_x, br_y, 0.0f);
                mTmpObjCornerBl.set(tl_x, br_y, 0.0f);
                mTmpObjCornerTl.mul(objMatrix, true);
                mTmpObjCornerTr.mul(objMatrix, true);
                mTmpObjCornerBr.mul(objMatrix, true);
                mTmpObjCornerBl.mul(objMatrix, true);
                mTmpObjCornerTlD.set(mTmpObjCornerTl); // Directions
                mTmpObjCornerTrD.set(mTmpObjCornerTr);
                mTmpObjCornerBrD.set(mTmpObjCornerBr);
                mTmpObjCornerBlD.set(mTmpObjCornerBl);
                mTmpObjCornerTlD.sub(mTmpLightPos); // From the light to each corner
                mTmpObjCornerTrD.sub(mTmpLightPos);
                mTmpObjCornerBrD.sub(mTmpLightPos);
                mTmpObjCornerBlD.sub(mTmpLightPos);
                mTmpObjCornerTlD.normalize(); // Directions
                mTmpObjCornerTrD.normalize();
                mTmpObjCornerBrD.normalize();
                mTmpObjCornerBlD.normalize();

                // The corner vectors are overwritten in place with the hit points. The shared ray
                // is reset before every call.
                rayFromPtDir(mTmpLightPos, mTmpObjCornerTlD).getIntersectionPoint(zPlane,
                        mTmpObjCornerTl);
                rayFromPtDir(mTmpLightPos, mTmpObjCornerTrD).getIntersectionPoint(zPlane,
                        mTmpObjCornerTr);
                rayFromPtDir(mTmpLightPos, mTmpObjCornerBrD).getIntersectionPoint(zPlane,
                        mTmpObjCornerBr);
                rayFromPtDir(mTmpLightPos, mTmpObjCornerBlD).getIntersectionPoint(zPlane,
                        mTmpObjCornerBl);
                // The corners now lie on the receiver plane.

                // Lift the quad slightly above the receiver surface.
                mTmpDepthOffset.set(zPlane.getNormal());
                // The 0.01 lift keeps the shadow from depth fighting with the receiver. The lift
                // scales with the length of the plane normal.
                mTmpDepthOffset.mul(0.01f);
                mTmpObjCornerTl.add(mTmpDepthOffset);
                mTmpObjCornerTr.add(mTmpDepthOffset);
                mTmpObjCornerBr.add(mTmpDepthOffset);
                mTmpObjCornerBl.add(mTmpDepthOffset);

                // Distance from the caster to the center of its shadow
                mTmpObjToShadow.set(mTmpObjCornerTl);
                mTmpObjToShadow.add(mTmpObjCornerTr);
                mTmpObjToShadow.add(mTmpObjCornerBr);
                mTmpObjToShadow.add(mTmpObjCornerBl);
                // Averaging the four projected corners gives the shadow centre. The distance to it
                // is measured from the caster's translation, not from its nearest corner.
                mTmpObjToShadow.mul(0.25f);
                mTmpObjToShadow.sub(mTmpObjPos);
                float dist = mTmpObjToShadow.length();
                // At or beyond the transparent depth no shadow is drawn and no pooled node is
                // taken.
                if (dist < mDepthTransparent) {
                    float texStepX = 1.0f / tex.getWidth();
                    float texStepY = 1.0f / tex.getHeight();
                    GeometryNode shadowGeom = getGeom(mat, flippedTextureY, mTmpObjCornerTl,
                            mTmpObjCornerTr, mTmpObjCornerBr, mTmpObjCornerBl);

                    // Fade the shadow with the distance
                    float shadowdepth = (float)(Math.exp(1.0f
                            - Math.max(Math.min(1.0f, (dist - mDepthOpaque)
                                    / (mDepthTransparent - mDepthOpaque)), 0.0f))
                            / Math.exp(mDepthTransparent - mDepthOpaque));
                    // Scale the texel steps with the shadow depth
                    float shadowScale = (shadowdepth + 0.75f) * 1.25f;
                    // Passed as the x component, with the scaled texel steps in y and z.
                    float offset = 1.0f - shadowdepth;
                    vuShadowOffset.setVector3(offset, texStepX * shadowScale, texStepY
                            * shadowScale);
                    renderContext.setCustomUniform(vuShadowOffset);
                    renderContext.render(shadowGeom, renderContext.getCamera(),
                            renderContext.getRenderTarget(), null, mShadowRS, mQuadShader);
                }
            }
        }

    }

    private Plane zPlane = new Plane();
    private Vector3 mTmpPlanePoint = new Vector3();

    /**
     * @see com.sonyericsson.scenic.render.graph.AbstractRenderer#render(com.sonyericsson.scenic.render.graph.RenderContext)
     */
    @Override
    public void render(RenderContext renderContext) {
        Camera camera = renderContext.getCamera();
        RenderTarget renderTarget = renderContext.getRenderTarget();
        renderContext.renderDependencies(camera, renderTarget);

        int resultItems = renderContext.getNumRenderItems();

        // Draw receivers (updating the shadow plane) and ordinary geometry;
        // casters are deferred until after the shadows
        for (int cnt = 0; cnt < resultItems; cnt++) {
            GeometryNode rn = renderContext.getRenderItem(cnt);
            // A node with both the receive and the cast property is handled only as a receiver. It
            // is drawn before the shadows and never deferred.
            if (rn.hasProperty(QUAD_RECEIVES_SHADOW)) {
                Vector3 planeNormal = zPlane.getNormal();
                mTmpInvTransp.set(rn.getWorldTransform().getMatrix());
                mTmpInvTransp.invert();
                mTmpInvTransp.transpose();
                planeNormal.set(0, 0, 1);
                // Transforming the normal by the inverse transpose keeps it perpendicular to the
                // plane under non-uniform scale. With several receivers, the last one in item
                // order defines the plane for every shadow.
                planeNormal.mul(mTmpInvTransp, false);
                rn.getWorldTransform().getMatrix().getTranslate(mTmpPlanePoint);
                // The plane distance is the normal dotted with the receiver's translation, so the
                // plane passes through the receiver's origin.
                zPlane.set(planeNormal.x, planeNormal.y, planeNormal.z, planeNormal
                        .dot(mTmpPlanePoint));
                renderContext.render(rn, camera, renderTarget, rn.getMaterial(), mPlaneRS);
            } else if (!rn.hasProperty(QUAD_CASTS_SHADOW)) {
                renderContext.render(rn, camera, renderTarget);
            } else {
                // Casters are drawn only after all shadows, so they stay on top of them.
                mTmpDrawCaster.add(rn);
            }
        }

        // Draw the shadows of the casters seen by each shadow casting light
        for (int cnt = 0; cnt < mLightTraversers.length && cnt < mLights.size(); cnt++) {
            if (mLightTraverserActive[cnt]) {
                int itms = mLightTraversers[cnt].getNumResultItems();
                for (int i = 0; i < itms; i++) {
                    GeometryNode rn = mLightTraversers[cnt].getResultItem(i);
                    if (rn.hasProperty(QUAD_CASTS_SHADOW)) {
                        renderShadow(renderContext, rn, mLights.get(cnt));
                    }
                }
            }
        }

        // Draw the casters on top of the shadows
        for (int cnt = 0; cnt < mTmpDrawCaster.size(); cnt++) {
            renderContext.render(mTmpDrawCaster.get(cnt), camera, renderTarget);
        }
        // Cleared here so the deferred list does not grow from frame to frame.
        mTmpDrawCaster.clear();
    }

    private ArrayList<GeometryNode> mTmpDrawCaster = new ArrayList<GeometryNode>();

    private Camera lightAsCamera(Camera camera, LightSource light) {
        // Created once, so the viewport size of the first camera seen is kept for all later
        // frames.
        if (mShadowCamera == null) {
            mShadowCamera = new Camera(camera.getViewPortWidth(), camera.getViewPortHeight());
        }
        Vector3 viewerPos = light.getWorldPosition();
        Vector3 upPos = camera.getUp();
        mShadowCamera.setPosition(viewerPos);
        // The direction is fixed, not aimed at the casters. The light traversal sees what lies
        // along -z from the light.
        mShadowCamera.setDirection(0, 0, -1);
        mShadowCamera.setUp(upPos);

        mShadowCamera.setPerspectiveProjection(camera.getProjectionNear(), camera
                .getProjectionFar(), 150.0f);
        return mShadowCamera;
    }

    /**
     * This is the shadow quad object.
     */
    private static class ShadowQuad extends Mesh {

        private VertexBuffer mVertBuf;
        private ByteBuffer mFloatBuf;
        private ByteBuffer mShortBuf;
        private VertexBuffer mIdxBuf;

        /**
         * 1 means the t coordinate runs from 0 at the bottom to 1 at the top, and 0 the reverse.
         */
        private float texFlip = 1.0f; // This is if the source texture is
        // flipped (upside down).

        public ShadowQuad() {
            mVertBuf = new VertexBuffer();
            mIdxBuf = new VertexBuffer();

            // 4 vertices of 8 floats of 4 bytes
            mFloatBuf = ByteBuffer.allocateDirect(4 * 4 * 8);
            mFloatBuf.order(ByteOrder.nativeOrder());
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mFloatBuf.putFloat(0.0f);
            mVertBuf.setFloatData(mFloatBuf);
            mShortBuf = ByteBuffer.allocateDirect(4 * 2); // 4 shorts
            mShortBuf.order(ByteOrder.nativeOrder());
            // The strip indices
            mShortBuf.putShort((short)0);
            mShortBuf.putShort((short)1);
            mShortBuf.putShort((short)3);
            mShortBuf.putShort((short)2);
            ((Buffer)mShortBuf).position(0);
            mIdxBuf.setShortData(mShortBuf);
            setVertexData(mVertBuf);
            setIndices(mIdxBuf);
            setMeshType(TYPE_TRIANGLE_STRIP);
            clearEntries();
            // The entry order and sizes must match addCorner: 3 + 2 + 3 floats, a 32 byte stride.
            addEntry("a_Position", VertexBuffer.Precision.Float, 3);
            addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
            addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        }

        /**
         * Prepare the object to flip the texture or not (if the source
         * texture is upside down or not).
         */
        private void setFlipTexCoord(boolean flipTexCoord) {
            if (flipTexCoord) {
                texFlip = 1.0f;
            } else {
                texFlip = 0.0f;
            }
        }

        /**
         * Add a corner with coordinates, texture coordinates and normal.
         * @param vertex World position of the corner
         * @param s Texture s coordinate
         * @param t Texture t coordinate
         * @param znx Normal x
         * @param zny Normal y
         * @param znz Normal z
         */
        private void addCorner(Vector3 vertex, float s, float t, float znx, float zny, float znz) {

            mFloatBuf.putFloat(vertex.x); // x
            mFloatBuf.putFloat(vertex.y); // y
            mFloatBuf.putFloat(vertex.z); // z
            // Texture coordinate s
            mFloatBuf.putFloat(s);
            // Texture coordinate t
            mFloatBuf.putFloat(t);
            // Normal x
            mFloatBuf.putFloat(znx);
            // Normal y
            mFloatBuf.putFloat(zny);
            // Normal z
            mFloatBuf.putFloat(znz);

        }

        /**
         * Updates the corners and the vertex data.
         * @param tl Top left corner
         * @param tr Top right corner
         * @param br Bottom right corner
         * @param bl Bottom left corner
         */
        public void setCorners(Vector3 tl, Vector3 tr, Vector3 br, Vector3 bl) {
            ((Buffer)mFloatBuf).position(0);

            // texFlip swaps the t coordinate
            addCorner(bl, 0.0f, 1.0f - texFlip, 0.0f, 0.0f, 1.0f);
            addCorner(br, 1.0f, 1.0f - texFlip, 0.0f, 0.0f, 1.0f);
            addCorner(tr, 1.0f, 0.0f + texFlip, 0.0f, 0.0f, 1.0f);
            addCorner(tl, 0.0f, 0.0f + texFlip, 0.0f, 0.0f, 1.0f);
            ((Buffer)mFloatBuf).position(0);
            mVertBuf.setDataDirty();
            setVertexData(mVertBuf);
        }

    }

    /**
     * @see com.sonyericsson.scenic.render.graph.AbstractRenderer#getTypeField()
     */
    @Override
    public int getTypeField() {
        return TYPE_ROOT | OUTPUT_RENDER;
    }

    /**
     * @see com.sonyericsson.scenic.render.graph.AbstractRenderer#preProcess(com.sonyericsson.scenic.render.graph.RenderContext)
     */
    @Override
    public void preProcess(RenderContext renderContext) {
    }

}
