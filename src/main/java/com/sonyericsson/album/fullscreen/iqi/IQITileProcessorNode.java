/*
 * Drives one off-screen IQI pass: a 2×2 quad from the shared resources is drawn with a material
 * whose shader uniforms are filled in by the configuration, into whatever target the given
 * renderer points at. The constructor picks the uniform set and shaders by IQI version, fixes a
 * bare render state, adds the quad as a child, and turns rendering on. Callers then bind an input
 * texture with setup, may refresh parameters with reconfigure, and supply a tone curve and
 * brightness. Slot 1 of the material is shared: it holds the gamma texture for V1 or the tone
 * curve set later.
 */
package com.sonyericsson.album.fullscreen.iqi;

import android.opengl.GLES20;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.render.graph.GraphRenderer;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * {@link IQITileProcessorNode} holds the
 * {@link GeometryNode} that will receive an input texture, processes it
 * and renders it into a frame buffer.
 */
public class IQITileProcessorNode extends RendererNode {
    /**
     * Sampler names the shaders read: slot 0 is always the input image, and slot 1 is either the
     * gamma curve or the tone curve.
     */
    private static final String S_TEXTURE0 = "s_Texture0";
    private static final String S_TEXTURE1 = "s_Texture1";

    /**
     * Owns every texture binding and uniform of this pass; it is set to null in destroy.
     */
    private Material mProcessorMaterial;
    private final CustomUniform mDctset;
    private final CustomUniform mYGammaGain;
    private final CustomUniform mFGain;
    private final CustomUniform mCLevel;
    private final CustomUniform mResolution;
    private final CustomUniform mAplValue;
    /**
     * These five are not final because only the V2, V3 and XRFM branch assigns all of them; in the
     * other branch only mMaxGainUvPosNeg is set (under another uniform name) and the rest stay
     * null.
     */
    private CustomUniform mMaxGainUvPosNeg;
    private CustomUniform mMaxGainUvPosNeg2;
    private CustomUniform mUO;
    private CustomUniform mCpUvPn;
    private CustomUniform mCeon;
    private final IQIConfiguration mIQIConfiguration;
    private final IQIResources mIQIResources;
    /**
     * Stays null until reconfigure runs with intelligent IQI on, so setup may pass null to the
     * gamma texture builder.
     */
    private IQIParameterSet mParameterSet;
    private GeometryNode mGeometryNode;
    private final int mWidth;
    private final int mHeight;

    /**
     * Constructs a texture path.
     *
     * @param name             Node name or {@code null} if none.
     * @param res              IQI resources.
     * @param renderer         Renderer that controls how this node and its children are rendered.
     * @param width            Width of the rendered texture.
     * @param height           Height of the rendered texture.
     */
    public IQITileProcessorNode(
            String name,
            IQIResources res,
            GraphRenderer renderer,
            int width, int height) {

        super(name);
        mIQIConfiguration = res.getIQIConfiguration();
        mIQIResources = res;
        mWidth = width;
        mHeight = height;
        // Create material for texture processing.
        mProcessorMaterial = new Material();

        // Create uniforms for texture processing.
        mDctset = mProcessorMaterial.getCustomUniform("ds");
        // Each name must match a uniform in the loaded shader source; the values are written later
        // by configure1 or configure2, not here.
        mYGammaGain = mProcessorMaterial.getCustomUniform("ygg");
        mFGain = mProcessorMaterial.getCustomUniform("fg");
        mCLevel = mProcessorMaterial.getCustomUniform("cl");
        mResolution = mProcessorMaterial.getCustomUniform("resolution");
        mAplValue = mProcessorMaterial.getCustomUniform("a");

        // The version chosen here must agree with the shaders loadResources picked for the same
        // version, since both switch on the same value.
        switch (mIQIConfiguration.getIQIVersion()) {
            case V2:
            case V3:
            case XRFM: {
                mMaxGainUvPosNeg = mProcessorMaterial.getCustomUniform("mg1_uv_pn");
                mMaxGainUvPosNeg2 = mProcessorMaterial.getCustomUniform("mg2_uv_pn");
                mUO = mProcessorMaterial.getCustomUniform("o_uv");
                mCpUvPn = mProcessorMaterial.getCustomUniform("cp_uv_pn");
                mCeon = mProcessorMaterial.getCustomUniform("ceon");

                // The first argument is null because no parameter set is known yet at
                // construction; reconfigure later repeats this call with a real one.
                mIQIConfiguration.configure2(
                        null,
                        mProcessorMaterial,
                        mIQIResources.mIQIShader,
                        mIQIResources.mCm4IQIShader,
                        mIQIResources.mIQILowQualityShader,
                        mDctset,
                        mYGammaGain,
                        mMaxGainUvPosNeg,
                        mMaxGainUvPosNeg2,
                        mUO,
                        mCpUvPn,
                        mFGain,
                        mCLevel,
                        mCeon,
                        mResolution,
                        width,
                        height,
                        true,
                        false);
                break;
            }
            default:
                // The default branch covers V1 and any other version, using one max-gain uniform
                // and configure1 instead of configure2.
                mMaxGainUvPosNeg = mProcessorMaterial.getCustomUniform("mguvpn");
                mIQIConfiguration.configure1(mProcessorMaterial,
                        mIQIResources.mIQIShader,
                        mIQIResources.mIQILowQualityShader,
                        mDctset,
                        mYGammaGain,
                        mMaxGainUvPosNeg,
                        mFGain, mCLevel,
                        mResolution, width,
                        height,
                        true,
                        false);
                break;
        }
        // Create render node for processing texture to RenderTarget.
        setupRenderNode();

        // Create GeometryNode used for processing textures.
        mGeometryNode = new GeometryNode(res.getQuad(), mProcessorMaterial);
        addChild(mGeometryNode);
        // Setting the rendering target of the renderer texture path.
        setRenderer(renderer);
        // Enable the rendering.
        setVisible(true);
    }

    /**
     * Reconfigure the processor node according to the new parameter set.
     *
     * @param parameterSet IQI parameter set to be used.
     */
    public void reconfigure(IQIParameterSet parameterSet) {
        // When intelligent IQI is off nothing changes, not even the stored parameter set. When it
        // is on, the set is stored for every version, but the material is only reconfigured for
        // V2, V3 and XRFM.
        if (mIQIConfiguration.hasIntelligentIQI()) {
            mParameterSet = parameterSet;
            IQIConfiguration.Version iqiVersion = mIQIConfiguration.getIQIVersion();
            boolean configurationSucceeded;
            switch (iqiVersion) {
                case V2:
                case V3:
                case XRFM:
                    configurationSucceeded = true;
                    break;
                default:
                    configurationSucceeded = false;
                    break;
            }
            if (configurationSucceeded) {
                mIQIConfiguration.configure2(
                        parameterSet,
                        mProcessorMaterial,
                        mIQIResources.mIQIShader,
                        mIQIResources.mCm4IQIShader,
                        mIQIResources.mIQILowQualityShader,
                        mDctset,
                        mYGammaGain,
                        mMaxGainUvPosNeg,
                        mMaxGainUvPosNeg2,
                        mUO,
                        mCpUvPn,
                        mFGain,
                        mCLevel,
                        mCeon,
                        mResolution,
                        mWidth,
                        mHeight,
                        true,
                        false);
            }
        }
    }

    /**
     * Turns off culling, blending, depth, dither, stencil, scissor and coverage tests so the quad
     * writes shader output straight into the target. Clear color is opaque black, so any area the
     * quad misses stays black.
     */
    private void setupRenderNode() {
        RenderState renderState = getRenderState();
        renderState.setFrustumCullEnabled(false);
        renderState.setBlendEnabled(false);
        renderState.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        renderState.setDepthTestEnabled(false);
        renderState.setDitherEnabled(false);
        renderState.setPolygonOffsetFillEnabled(false);
        renderState.setSampleAlphaToCoverageEnabled(false);
        renderState.setSampleCoverageEnabled(false);
        renderState.setScissorTestEnabled(false);
        renderState.setStencilTestEnabled(false);
    }

    /**
     * Setups the node with an input texture.
     *
     * @param inputTexture Set up the given texture as an input to this texture processor node.
     */
    public void setup(Texture inputTexture) {
        // Removing first keeps a single texture under the name when the node is set up again with
        // a new input.
        mProcessorMaterial.removeTexture(S_TEXTURE0);
        mProcessorMaterial.addTexture(S_TEXTURE0, inputTexture);
        // Only V1 uses the gamma curve. IQIResources builds that texture once and caches it, so
        // the parameter set seen on the first call decides its content.
        if (mIQIConfiguration.getIQIVersion() == IQIConfiguration.Version.V1) {
            mProcessorMaterial.removeTexture(S_TEXTURE1);
            mProcessorMaterial.addTexture(S_TEXTURE1,
                    mIQIResources.getGammaTexture(mParameterSet));
        }

        // Reapplied on each setup so the bare state holds even if it was changed since
        // construction.
        setupRenderNode();

        // Enable rendering of the processor node.
        setVisible(true);
    }

    /**
     * Destroy texture path resources. This is done after the texture path has finished.
     */
    public void destroy() {
        // Disable rendering of the processor node.
        setVisible(false);

        // Cleanup the material.
        mGeometryNode = null;
        // Unbinds both samplers before the material is dropped, so this node no longer refers to
        // the input or curve textures.
        mProcessorMaterial.removeTexture(S_TEXTURE0);
        mProcessorMaterial.removeTexture(S_TEXTURE1);
        mProcessorMaterial = null;
    }

    public void setCurrentBrightness(float currentBrightness) {
        // Writes the "a" uniform. setToneCurve resets this value, so a brightness set before a
        // tone curve is lost.
        mAplValue.setFloat(currentBrightness);
    }

    public void setToneCurve(Texture toneCurveTexture) {
        // With null, an identity curve is built: 256 one-byte luminance texels where entry i holds
        // i, so input level 200 maps to 200. A new texture is made on each null call and is not
        // cached.
        if (toneCurveTexture == null) {
            // Create an identity tone curve texture.
            toneCurveTexture = new Texture();
            toneCurveTexture.setMagFilter(GLES20.GL_NEAREST);
            toneCurveTexture.setMinFilter(GLES20.GL_NEAREST);
            toneCurveTexture.setGenerateMipmap(false);
            toneCurveTexture.setFormat(GLES20.GL_LUMINANCE);
            toneCurveTexture.setTarget(GLES20.GL_TEXTURE_2D);
            toneCurveTexture.setWidth(256);
            toneCurveTexture.setHeight(1);
            toneCurveTexture.setData(new TextureData() {
                @Override
                public void loadTextureData(TextureLoaderContext context) {
                    byte[] pixels = new byte[256];
                    for (int i = 0; i < 256; i++) {
                        // Values 128 to 255 become negative Java bytes, but the texel bits are
                        // unchanged, so the GPU still reads 128 to 255.
                        pixels[i] = (byte)i;
                    }
                    context.loadData(0, 0, pixels, 0, 256);
                }
            });
        }
        // Replaces whatever slot 1 held, including the V1 gamma texture bound in setup.
        mProcessorMaterial.removeTexture(S_TEXTURE1);
        mProcessorMaterial.addTexture(S_TEXTURE1, toneCurveTexture);
        // Marks the texture for upload so loadTextureData runs again, even when a texture already
        // used before is passed in.
        toneCurveTexture.setPixelsDirty(true);
        // Every tone curve change puts brightness back to the default 0.5; call
        // setCurrentBrightness after this to apply another value.
        mAplValue.setFloat(IQIResources.DEFAULT_BRIGHTNESS_VALUE);
    }
}
