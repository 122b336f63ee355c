/*
 * Renders a scene with shadows from lights carrying the CastsShadow property, in three passes the
 * render graph calls in order: traverse, preProcess, render. traverse refreshes mLights, lazily
 * allocates one depth-texture target and traverser per shadow-casting light, and collects geometry
 * seen from a camera placed at each light. preProcess draws the casting items of each light into
 * that light's depth target with the shadow-map material. render draws every item of the main
 * pass; items that receive shadows get a shadow map texture, light-space matrices and fixed tuning
 * uniforms, and are drawn with a shadow shader override. The passes share mLights, the per-light
 * arrays indexed by each light's position in mLights, and the single reusable mShadowCamera.
 */
package com.sonyericsson.scenic.fx;

import android.opengl.GLES20;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.LightSource;
import com.sonyericsson.scenic.PropertyManager;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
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

import java.util.ArrayList;

public class SoftShadowRenderer extends AbstractRenderer {

    /**
     * Fixed values that render writes into the matching shader uniforms for every shadow-receiving
     * item; none of them is computed or configurable at runtime.
     */
    private static final float U_SCENE_SCALE = 1.1f;
    private static final float U_LIGHT_SIZE_0 = 0.05f;
    private static final float U_KD = 1.0f;
    private static final float U_LIGHT_RADIUS_WORLD = 0.5f;
    private static final float U_SHAD_BIAS_0 = 1.0f;

    private static final String KD = "u_Kd";
    private static final String SCENE_SCALE = "u_SceneScale";
    private static final String LIGHT_VIEW_MATRIX_0 = "u_LightViewMatrix0";
    private static final String LIGHT_SIZE_0 = "u_LightSize0";
    private static final String SHADOW_MATRIX_0 = "u_ShadowMatrix0";
    private static final String SHADOW_BIAS_0 = "s_ShadBias0";
    private static final String SHADOW_MAP_0 = "s_ShadowMap0";
    private static final String SHADOW_DEBUG_MAP_0 = "s_ShadowDebug0";

    private static final String LIGHT_Z_NEAR_0 = "u_LightZNear0";
    private static final String LIGHT_Z_FAR_0 = "u_LightZFar0";
    private static final String LIGHT_RADIUS_UV = "u_LightRadiusUV";

    private static final String PROPERTY_SHADOW_SHADER = "ShadowShader";
    private static final String PROPERTY_CASTS_SHADOW = "CastsShadow";
    private static final String PROPERTY_RECEIVES_SHADOW = "ReceivesShadow";

    /**
     * Property ids registered with PropertyManager once, when the class is initialised. Lights and
     * geometry take part in the depth pass through CASTS_SHADOW, geometry takes shadows through
     * RECEIVES_SHADOW, and a material may hold its own ShaderProgram under SHADOW_SHADER.
     */
    public static final int CASTS_SHADOW = PropertyManager
            .getOrAddProperty(PROPERTY_CASTS_SHADOW);

    public static final int RECEIVES_SHADOW = PropertyManager
            .getOrAddProperty(PROPERTY_RECEIVES_SHADOW);

    public static final int SHADOW_SHADER = PropertyManager
            .getOrAddProperty(PROPERTY_SHADOW_SHADER);

    /**
     * Static, so all renderer instances share these uniform objects; each value is overwritten
     * just before its setCustomUniform call in render.
     */
    private static CustomUniform muShadowMatrix0 = new CustomUniform(SHADOW_MATRIX_0);
    private static CustomUniform muLightViewMatrix0 = new CustomUniform(LIGHT_VIEW_MATRIX_0);
    private static CustomUniform muShadBias0 = new CustomUniform(SHADOW_BIAS_0);
    private static CustomUniform muSceneScale = new CustomUniform(SCENE_SCALE);
    private static CustomUniform muLightSize0 = new CustomUniform(LIGHT_SIZE_0);
    private static CustomUniform muKd = new CustomUniform(KD);

    private static CustomUniform muLightZNear0 = new CustomUniform(LIGHT_Z_NEAR_0);
    private static CustomUniform muLightZFar0 = new CustomUniform(LIGHT_Z_FAR_0);
    private static CustomUniform muLightRadiusUV = new CustomUniform(LIGHT_RADIUS_UV);

    /**
     * Scratch list refilled for each light in preProcess with the casters that light's traverser
     * found.
     */
    private ArrayList<GeometryNode> mRenderList = new ArrayList<GeometryNode>();
    private Camera mShadowCamera;
    private ArrayList<LightSource> mLights = new ArrayList<LightSource>();
    private Matrix4 _tmpMat = new Matrix4();
    /**
     * These arrays are indexed by a light's position in mLights and are capped at
     * SceneNode.MAX_LIGHTS. An index is filled the first time a shadow-casting light sits there,
     * and nothing here resets it afterwards.
     */
    private TextureRenderTarget[] mShadowTargets = new TextureRenderTarget[
            SceneNode.MAX_LIGHTS];
    private Texture[] mShadowTextures = new Texture[SceneNode.MAX_LIGHTS];
    private Texture[] mDebugTextures = new Texture[SceneNode.MAX_LIGHTS];
    private DefaultTraverser[] mLightTraversers = new DefaultTraverser[
            SceneNode.MAX_LIGHTS];
    private Material mShadowMapMaterial = new Material("ShadowMapMaterial");
    private ShaderProgram mDefaultShadowShader;
    private RenderState mRenderState;

    /**
     * shadowMapShader draws casters into the depth maps. defaultShadowShader draws receivers whose
     * material has no SHADOW_SHADER. The render state is used only in the depth pass; it culls
     * front faces, so the depth map is written from back faces.
     */
    public SoftShadowRenderer(ShaderProgram shadowMapShader, ShaderProgram defaultShadowShader) {
        mShadowMapMaterial.setShader(shadowMapShader);
        mDefaultShadowShader = defaultShadowShader;
        mRenderState = new RenderState();
        mRenderState.setColorMask(true, true, true, true);
        mRenderState.setCullFaceEnabled(true);
        mRenderState.setCullFace(GLES20.GL_FRONT);
    }

    /**
     * Reloads mLights from the root's accumulated light sources on every call. For an index up to
     * MAX_LIGHTS that has no target yet and holds a casting light, it allocates a viewport-sized
     * target with colour, depth, and depth as a texture, plus a traverser for that light.
     */
    private void initShadowMaps(TraverseContext context) {
        //TODO: Shadow buffer width / height should be able to be customized
        Camera cam = context.getCamera();
        mLights.clear();
        context.getRoot().getAccumulatedLightSources(mLights);
        for (int light = 0; light < mLights.size() && light < mLightTraversers.length; light++) {
            LightSource lightNode = mLights.get(light);
            if (mShadowTargets[light] == null && lightNode != null
                    && lightNode.hasProperty(CASTS_SHADOW)) {
                TextureRenderTarget rt = new TextureRenderTarget(cam.getViewPortWidth(),
                        cam.getViewPortHeight(), true, true, true);
                mShadowTargets[light] = rt;
                mShadowTextures[light] = mShadowTargets[light].getDepthTexture();
                mDebugTextures[light] = mShadowTargets[light].getTexture();
                mLightTraversers[light] = new DefaultTraverser();
            }
        }
    }

    /**
     * Must run before preProcess and render, because it fills mLights and the per-light traversers
     * they read. Each casting light gets its own traversal from the light's pose;
     * context.traverse() then collects items for the main pass.
     */
    @Override
    public void traverse(TraverseContext context) {
        initShadowMaps(context);
        for (int light = 0; light < mLights.size() && light < mShadowTargets.length; light++) {
            LightSource lightNode = mLights.get(light);
            if (lightNode != null && lightNode.hasProperty(CASTS_SHADOW)) {
                context.traverse(mLightTraversers[light], lightAsCamera(context.getCamera(),
                        lightNode));
            }
        }
        context.traverse();
    }

    /**
     * Loads any target that is not yet on the GPU, then draws each casting light's depth map. A
     * light's traverser returns every item it visited, so the list is filtered down to
     * CASTS_SHADOW items. The target is marked dirty before its items are drawn into it.
     */
    @Override
    public void preProcess(RenderContext context) {
        for (int i = 0; i < mLights.size() && i < mShadowTargets.length; i++) {
            if (mShadowTargets[i] != null && !mShadowTargets[i].isLoaded()) {
                mShadowTargets[i].load(context.getBackend());
            }
        }
        for (int light = 0; light < mLights.size() && light < mLightTraversers.length; light++) {
            LightSource lightNode = mLights.get(light);
            if (lightNode != null && lightNode.hasProperty(CASTS_SHADOW)) {
                mRenderList.clear();
                for (int i = 0, n = mLightTraversers[light].getNumResultItems(); i < n; i++) {
                    GeometryNode child = mLightTraversers[light].getResultItem(i);
                    if (child.hasProperty(CASTS_SHADOW)) {
                        mRenderList.add(child);
                    }
                }
                mShadowTargets[light].setDirty(true);
                for (int j = 0; j < mRenderList.size(); j++) {
                    // All lights share mShadowCamera, so after this loop it holds the pose of the
                    // last shadow-casting light; render sets it to the light whose map it samples.
                    context.render(mRenderList.get(j), lightAsCamera(context.getCamera(),
                            lightNode), mShadowTargets[light], mShadowMapMaterial, mRenderState);
                }
            }
        }
    }

    /**
     * shadowCamera is resolved once per frame and points mShadowCamera at the light whose map
     * receivers sample. An item counts as a receiver only if it has RECEIVES_SHADOW. Its shader is
     * its material's SHADOW_SHADER if set, otherwise the default shadow shader. With no shader or
     * no shadow camera, the item is drawn normally.
     */
    @Override
    public void render(RenderContext context) {
        Camera c = context.getCamera();
        RenderTarget target = context.getRenderTarget();
        Camera shadowCamera = shadowLightCamera(c);
        int numRenderItems = context.getNumRenderItems();
        for (int i = 0; i < numRenderItems; i++) {
            GeometryNode child = context.getRenderItem(i);
            ShaderProgram shaderOverride = null;
            if (child.hasProperty(RECEIVES_SHADOW)) {
                shaderOverride = (ShaderProgram) child.getMaterial().getProperty(SHADOW_SHADER);
                if (shaderOverride == null) {
                    shaderOverride = mDefaultShadowShader;
                }
            }
            boolean useSoftShadows = shaderOverride != null && shadowCamera != null;
            //Use the first shadow map that is available:
            if (useSoftShadows) {
                // The shadow map is attached to a material only once. A material that already has
                // SHADOW_MAP_0 keeps it, even if a lower-index light gains a map later.
                if (child.getMaterial().getTexture(SHADOW_MAP_0) == null) {
                    for (int j = 0; j < mShadowTextures.length; j++) {
                        if (mShadowTextures[j] != null) {
                            child.getMaterial().addTexture(SHADOW_MAP_0, mShadowTextures[j]);
                            if (mDebugTextures[j] != null) {
                                child.getMaterial().addTexture(SHADOW_DEBUG_MAP_0,
                                        mDebugTextures[j]);
                            }
                            break;
                        }
                    }
                }
                // Light projection-view times the item's model matrix, so the shader can move
                // object-space vertices straight into the light's clip space.
                Matrix4 shadowMatrix = computeShadowMatrix(child.getWorldTransform().getMatrix());
                muShadowMatrix0.setMatrix4(shadowMatrix);
                context.setCustomUniform(muShadowMatrix0);
                // Not sure about the order of multiplication here
                Matrix4 view = mShadowCamera.getViewMatrix();
                Matrix4 shadowViewMatrix = _tmpMat;
                shadowViewMatrix.mul(view,
                        child.getWorldTransform().getMatrix());
                muLightViewMatrix0.setMatrix4(shadowViewMatrix);
                context.setCustomUniform(muLightViewMatrix0);
                muShadBias0.setFloat(U_SHAD_BIAS_0);
                context.setCustomUniform(muShadBias0);
                muSceneScale.setFloat(U_SCENE_SCALE);
                context.setCustomUniform(muSceneScale);
                muLightSize0.setFloat(U_LIGHT_SIZE_0);
                context.setCustomUniform(muLightSize0);
                muKd.setFloat(U_KD);
                context.setCustomUniform(muKd);

                // These equal the main camera's near and far planes, because lightAsCamera copies
                // them into mShadowCamera.
                muLightZNear0.setFloat(mShadowCamera.getProjectionNear());
                context.setCustomUniform(muLightZNear0);
                muLightZFar0.setFloat(mShadowCamera.getProjectionFar());
                context.setCustomUniform(muLightZFar0);
                // Light radius expressed in shadow map UV units
                float lightRadiusUV_x = U_LIGHT_RADIUS_WORLD / (mShadowCamera.getProjectionRight()
                        - mShadowCamera.getProjectionLeft());
                float lightRadiusUV_y = U_LIGHT_RADIUS_WORLD / (mShadowCamera.getProjectionTop()
                        - mShadowCamera.getProjectionBottom());
                muLightRadiusUV.setVector2(lightRadiusUV_x, lightRadiusUV_y);
                context.setCustomUniform(muLightRadiusUV);

                // The null material and render state arguments leave the item's own material in
                // use; only the shader is replaced.
                context.render(child, c, target, null, null, shaderOverride);
            } else {
                context.render(child, c, target);
            }
        }
    }

    /**
     * Creates the one shared shadow camera on first use, sized to that caller's viewport, then
     * re-poses it on every call. It sits at the light's world position, looks at the world origin,
     * borrows the main camera's up vector, and uses the main camera's near and far planes.
     */
    private Camera lightAsCamera(Camera camera, LightSource lightSource) {
        if (mShadowCamera == null) {
            mShadowCamera = new Camera(camera.getViewPortWidth(), camera.getViewPortHeight());
        }
        Vector3 position = lightSource.getWorldPosition();
        // WARN copied from camera. If the camera and the light sources up vector is "the same" problems will occure.
        Vector3 up = camera.getUp();
        mShadowCamera.setLookAt(
                position.x, position.y, position.z, // Lights position
                0, 0, 0, // Where light is "looking"
                up.x, up.y, up.z // Light "up"
        );
        // WARN Always perspective for now. (Enough context lost in camera, that it is no longer possible to know if camera is ortho or perspective here)- It should be part of the light source
        mShadowCamera.setPerspectiveProjection(camera.getProjectionNear(),
                camera.getProjectionFar(), 70.0f);
        return mShadowCamera;
    }

    /**
     * Picks the lowest index holding a shadow texture, which is the same index render's texture
     * loop attaches. That way the matrices come from the light whose map is sampled. Example: with
     * a texture only at index 1, light 1 is used. The method returns null when no texture exists
     * or that index has no light.
     */
    private Camera shadowLightCamera(Camera camera) {
        for (int j = 0; j < mShadowTextures.length; j++) {
            if (mShadowTextures[j] != null) {
                if (j < mLights.size() && mLights.get(j) != null) {
                    return lightAsCamera(camera, mLights.get(j));
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns _tmpMat itself, not a new matrix, so the result stays valid only until the next
     * write into _tmpMat.
     */
    private Matrix4 computeShadowMatrix(Matrix4 modelMatrix) {
        Matrix4 p = mShadowCamera.getProjectionViewMatrix();
        Matrix4 shadowMap = _tmpMat;
        shadowMap.mul(p, modelMatrix);
        return shadowMap;
    }

    @Override
    public int getTypeField() {
        return TYPE_ROOT | OUTPUT_RENDER;
    }
}
