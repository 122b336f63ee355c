package com.sonyericsson.scenic.render;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * A {@code RenderState} object represents a state definition used when rendering graphics using
 * OpenGL ES. OpenGL ES has an internal state machine, which is driven by calling API methods.
 * However, the interface does not provide any way of combining and sharing state between
 * renderable objects.
 * <p>
 * A local RenderState can be combined with an inherited one using the
 * {@link RenderState#combine(RenderState, RenderState)} method.
 */
public class RenderState extends NativeClass {

    /**
     * Wraps a handle that alloc() has already created; it is private, so callers can only get a
     * new instance through the public constructor.
     */
    private RenderState(long nativeClass) {
        super(nativeClass);
    }

    /**
     * Creates a default RenderState.
     */
    public RenderState() {
        // The native allocation runs before any setter can be called, so every public instance has
        // a handle from the start.
        this(alloc());
    }

    /**
     * Sets the defaults on a RenderState.
     */
    public native void setDefaults();

    /**
     * Transfers a combined (evaluated) RenderState into this state.
     *
     * @param local The scene-local state.
     *
     * @param inherited The inherited ancestor state.
     */
    public native void combine(RenderState local, RenderState inherited);

    /**
     * Copies the given state into this RenderState.
     *
     * @param state The state to copy from.
     */
    public native void set(RenderState state);

    /**
     * @return {@code true} if blending is enabled, {@code false} otherwise.
     */
    public native boolean getBlendEnabled();

    /**
     * @return Returns the modulation factor for the destination color when blending is enabled.
     */
    public native int getBlendFuncD();

    /**
     * @return The modulation factor for the source color when blending is enabled.
     */
    public native int getBlendFuncS();

    /**
     * @return The modulation factor for the destination color when blending is enabled.
     */
    public native int getBlendFuncRGBD();

    /**
     * @return The modulation factor for the source color when blending is enabled.
     */
    public native int getBlendFuncRGBS();

    /**
     * @return The modulation factor for the destination alpha when blending is enabled.
     */
    public native int getBlendFuncAlphaD();

    /**
     * @return The modulation factor for the source alpha when blending is enabled.
     */
    public native int getBlendFuncAlphaS();

    /**
     * @return The operation used to combine the source and destination colors when blending is
     *         enabled.
     */
    public native int getBlendEquation();

    /**
     * @return The operation used to combine the RGB source and destination when blending is enabled.
     */
    public native int getBlendEquationRGB();

    /**
     * @return The operation used to combine the alpha source and destination when blending is
     *         enabled.
     */
    public native int getBlendEquationAlpha();

    /**
     * Blend color components, read back in the same r, g, b, a order that setBlendColor takes
     * them.
     */
    public native float getBlendColorR();
    public native float getBlendColorG();
    public native float getBlendColorB();
    public native float getBlendColorA();

    /**
     * A true mask value means that channel is written when drawing; false leaves the stored
     * channel value unchanged.
     */
    public native boolean getColorMaskR();
    public native boolean getColorMaskG();
    public native boolean getColorMaskB();
    public native boolean getColorMaskA();

    /**
     * Culling only takes effect when enabled; getCullFace then returns one of the CULLFACE_*
     * values.
     */
    public native boolean getCullFaceEnabled();
    public native int getCullFace();

    /**
     * Depth comparison uses one of the DEPTHFUNC_* values; getDepthMask reports whether depth
     * writes are allowed.
     */
    public native boolean getDepthTestEnabled();
    public native int getDepthFunc();
    public native boolean getDepthMask();

    public native boolean getDitherEnabled();

    /**
     * The plain stencil getters take no face, while the separate ones take a STENCILFACE_* value
     * to select front or back state.
     */
    public native int getStencilFunc();
    public native int getStencilFuncRef();
    public native int getStencilFuncMask();
    public native int getStencilFuncSeparate(int face);
    public native int getStencilFuncSeparateRef(int face);
    public native int getStencilFuncSeparateMask(int face);
    /**
     * SFail applies when the stencil test fails, DPFail when stencil passes but depth fails, and
     * DPPass when both pass.
     */
    public native int getStencilOpSFail();
    public native int getStencilOpDPFail();
    public native int getStencilOpDPPass();
    public native int getStencilOpSeparateSFail(int face);
    public native int getStencilOpSeparateDPFail(int face);
    public native int getStencilOpSeparateDPPass(int face);
    public native boolean getStencilTestEnabled();

    /**
     * Units and factor are read in the opposite order from the setPolygonOffset(factor, units)
     * arguments.
     */
    public native boolean getPolygonOffsetFillEnabled();
    public native float getPolygonOffsetUnits();
    public native float getPolygonOffsetFactor();

    /**
     * Clear color components, in the same order that setClearColor takes them.
     */
    public native float getClearColorR();
    public native float getClearColorG();
    public native float getClearColorB();
    public native float getClearColorA();
    public native float getClearDepth();
    /**
     * Clear flags are a bitwise OR of the CLEAR_*_BUFFER_BIT constants; for example, color plus
     * depth is 0x4000 | 0x0100 = 0x4100.
     */
    public native int getClearStencil();
    public native int getClearFlags();
    public native int getClearIndex();

    /**
     * The near and far values are the ones passed to setDepthRange.
     */
    public native float getDepthRangeNear();
    public native float getDepthRangeFar();

    public native float getLineWidth();

    /**
     * Returns FRONTFACE_CW or FRONTFACE_CCW, which decides which winding CULLFACE_FRONT and
     * CULLFACE_BACK refer to.
     */
    public native int getFrontFace();

    /**
     * Frustum culling and depth sorting are engine flags kept alongside the OpenGL ES state.
     */
    public native boolean getFrustumCullEnabled();
    public native boolean getDepthSortEnabled();

    /**
     * Alpha-to-coverage and sample coverage are separate switches, and the coverage value and
     * invert flag are set together through setSampleCoverage.
     */
    public native boolean getSampleAlphaToCoverageEnabled();
    public native boolean getSampleCoverageEnabled();
    public native float getSampleCoverageValue();
    public native boolean getSampleCoverageInvert();

    /**
     * The scissor box is given as an x, y origin plus a width and height, in the argument order of
     * setScissor.
     */
    public native boolean getScissorTestEnabled();
    public native int getScissorX();
    public native int getScissorY();
    public native int getScissorW();
    public native int getScissorH();

    /**
     * @param enabled Enables or disables blending.
     */
    public native void setBlendEnabled(boolean enabled);

    /**
     * Specifies how the source and destination colors are blended.
     *
     * @param s Specifies how the source blending factors are computed.
     *
     * @param d Specifies how the destination blending factors are computed.
     */
    public native void setBlendFunc(int s, int d);

    /**
     * Sets the RGB and alpha factors independently, with the source factor before the destination
     * factor for each; setBlendFunc takes one source and one destination factor.
     */
    public native void setBlendFuncSeparate(int sRgb, int dRgb, int sAlpha, int dAlpha);
    /**
     * The mode is one of the BLENDEQUATION_* values.
     */
    public native void setBlendEquation(int mode);
    public native void setBlendEquationSeparate(int modeRgb, int modeAlpha);
    /**
     * The constant blend color is given as r, g, b, a.
     */
    public native void setBlendColor(float r, float g, float b, float a);

    /**
     * Each flag enables writes to that channel; passing all true is the engine's root default.
     */
    public native void setColorMask(boolean r, boolean g, boolean b, boolean a);

    /**
     * @param enabled Enables or disables the culling of polygons.
     */
    public native void setCullFaceEnabled(boolean enabled);

    /**
     * Specifies which polygon faces are culled.
     *
     * @param mode Front, back or both.
     */
    public native void setCullFace(int mode);
    /**
     * When this is off, depth func and depth mask settings are stored but have no visible effect
     * on drawing.
     */
    public native void setDepthTestEnabled(boolean enabled);
    /**
     * The func is one of the DEPTHFUNC_* values, which share their numbers with the STENCILFUNC_*
     * values.
     */
    public native void setDepthFunc(int func);

    /**
     * @param mask Enables or disables writing into the depth buffer.
     */
    public native void setDepthMask(boolean mask);
    public native void setDitherEnabled(boolean enabled);
    /**
     * The func is a STENCILFUNC_* value; ref is the value compared against the stored stencil, and
     * mask selects which bits take part.
     */
    public native void setStencilFunc(int func, int ref, int mask);
    /**
     * The face is a STENCILFACE_* value; these share their numbers with the CULLFACE_* values.
     */
    public native void setStencilFuncSeparate(int face, int func, int ref, int mask);
    /**
     * The three ops are STENCILOP_* values, in the same sfail, dpfail, dppass order as the
     * getters.
     */
    public native void setStencilOp(int sfail, int dpfail, int dppass);
    public native void setStencilOpSeparate(int face, int sfail, int dpfail, int dppass);
    public native void setStencilTestEnabled(boolean enabled);
    public native void setPolygonOffsetFillEnabled(boolean enabled);

    /**
     * Sets the scale factor and units used to calculate depth values.
     *
     * @param factor A scale factor that will be multiplied by the maximum depth slope of the
     *            geometry being filled.
     *
     * @param units An implementation dependant value that is scaled to create a constant depth
     *            offset.
     */
    public native void setPolygonOffset(float factor, float units);
    /**
     * Clear color is given as r, g, b, a.
     */
    public native void setClearColor(float r, float g, float b, float a);
    public native void setClearDepth(float depth);
    public native void setClearStencil(int stencil);
    /**
     * The flags are a bitwise OR of the CLEAR_*_BUFFER_BIT constants.
     */
    public native void setClear(int flags, int index);
    /**
     * The engine root uses the range 0 to 1 together with a clear depth of 1.
     */
    public native void setDepthRange(float zNear, float zFar);
    public native void setLineWidth(float width);
    public native void setFrontFace(int mode);
    public native void setFrustumCullEnabled(boolean enable);
    public native void setDepthSortEnabled(boolean enable);
    public native void setSampleAlphaToCoverageEnabled(boolean enabled);
    public native void setSampleCoverageEnabled(boolean enabled);
    /**
     * The value and invert flag are stored together and read back by separate getters.
     */
    public native void setSampleCoverage(float value, boolean invert);
    /**
     * Sets x and y first, then width and height; the box is used only while the scissor test is
     * enabled.
     */
    public native void setScissor(int x, int y, int w, int h);
    public native void setScissorTestEnabled(boolean enabled);

    /**
     * There is one has* query per setter group rather than one per getter: blend func, blend
     * equation, stencil func and stencil op each have a single query covering both their plain and
     * separate setters.
     */
    public native boolean hasBlendEnabled();
    public native boolean hasBlendFunc();
    public native boolean hasBlendEquation();
    public native boolean hasBlendColor();
    public native boolean hasColorMask();
    public native boolean hasCullFaceEnabled();
    public native boolean hasCullFace();
    public native boolean hasDepthTestEnabled();
    public native boolean hasDepthFunc();
    public native boolean hasDepthMask();
    public native boolean hasDitherEnabled();
    public native boolean hasStencilFunc();
    public native boolean hasStencilOp();
    public native boolean hasStencilTestEnabled();
    public native boolean hasPolygonOffsetFillEnabled();
    public native boolean hasPolygonOffset();
    public native boolean hasFrontFace();
    public native boolean hasFrustumCullEnabled();
    public native boolean hasDepthSortEnabled();
    public native boolean hasSampleAlphaToCoverageEnabled();
    public native boolean hasSampleCoverageEnabled();
    public native boolean hasSampleCoverage();
    public native boolean hasClearColor();
    public native boolean hasClearDepth();
    public native boolean hasClearStencil();
    public native boolean hasClear();
    public native boolean hasDepthRange();
    public native boolean hasLineWidth();
    public native boolean hasScissorTestEnabled();
    public native boolean hasScissor();

    /**
     * Blending funcion source value, multiplied by (0, 0, 0, 0)
     */
    static final public int BLENDFUNC_ZERO = 0;

    /**
     * Blending funcion source value, multiplied by (1, 1, 1, 1)
     */
    static final public int BLENDFUNC_ONE = 1;

    /**
     * Blending funcion source value, multiplied by (Rs, Gs, Bs, As).
     */
    static final public int BLENDFUNC_SRC_COLOR = 0x0300;

    /**
     * Blending funcion source value, multiplied by (1 - Rs, 1 - Gs, 1 - Bs, 1 - As).
     */
    static final public int BLENDFUNC_ONE_MINUS_SRC_COLOR = 0x0301;

    /**
     * Blending funcion source value, multiplied by (As, As, As, As).
     */
    static final public int BLENDFUNC_SRC_ALPHA = 0x0302;

    /**
     * Blending funcion source value, multiplied by (1 - As, 1 - As, 1 - As, 1 - As).
     */
    static final public int BLENDFUNC_ONE_MINUS_SRC_ALPHA = 0x0303;

    /**
     * Blending funcion source value, multiplied by (Ad, Ad, Ad, Ad).
     */
    static final public int BLENDFUNC_DST_ALPHA = 0x0304;

    /**
     * Blending funcion source value, multiplied by (1 - Ad, 1 - Ad, 1 - Ad, 1 - Ad).
     */
    static final public int BLENDFUNC_ONE_MINUS_DST_ALPHA = 0x0305;

    /**
     * Blending funcion source value, multiplied by (Rd, Gd, Bd, Ad).
     */
    static final public int BLENDFUNC_DST_COLOR = 0x0306;

    /**
     * Blending funcion source value, multiplied by (1 - Rd, 1 - Gd, 1 - Bd, 1 - Ad).
     */
    static final public int BLENDFUNC_ONE_MINUS_DST_COLOR = 0x0307;

    /**
     * Blending funcion source value, multiplied by (i, i, i, 1), where i is
     * min(As, 1 - Ad). This value is valid only for source blend functions.
     */
    static final public int BLENDFUNC_SRC_ALPHA_SATURATE = 0x0308;

    /**
     * Blending equation is S + D.
     */
    static final public int BLENDEQUATION_FUNC_ADD = 0x8006;

    /**
     * Blending equation is S - D.
     */
    static final public int BLENDEQUATION_FUNC_SUBTRACT = 0x800A;

    /**
     * Blending equation is D - S.
     */
    static final public int BLENDEQUATION_FUNC_REVERSE_SUBTRACT = 0x800B;

    /**
     * Indicates that front faces of a polygon should be culled.
     */
    static final public int CULLFACE_FRONT = 0x0404;

    /**
     * Indicates that back faces of a polygon should be culled.
     */
    static final public int CULLFACE_BACK = 0x0405;

    /**
     * Indicates that both front and back faces of a polygon should be culled.
     */
    static final public int CULLFACE_FRONT_AND_BACK = 0x0408;

    /**
     * Selects the front face stencil state.
     */
    static final public int STENCILFACE_FRONT = 0x0404;

    /**
     * Selects the back face stencil state.
     */
    static final public int STENCILFACE_BACK = 0x0405;

    /**
     * Selects both the front and back face stencil state.
     */
    static final public int STENCILFACE_FRONT_AND_BACK = 0x0408;

    /**
     * A RenderState operation where the depth test can never pass.
     */
    static final public int DEPTHFUNC_NEVER = 0x0200;

    /**
     * A RenderState operation where the depth test passes when the incoming depth is less than
     * the stored depth.
     */
    static final public int DEPTHFUNC_LESS = 0x0201;

    /**
     * A RenderState operation where the depth test passes when the depth buffer equals the
     * incoming depth buffer.
     */
    static final public int DEPTHFUNC_EQUAL = 0x0202;

    /**
     * A RenderState operation where the depth test passes when the depth buffer equals or
     * lesser than the incoming depth buffer.
     */
    static final public int DEPTHFUNC_LESS_OR_EQUAL = 0x0203;

    /**
     * A RenderState operation where the depth test passes when the depth buffer greater than
     * the incoming depth buffer in value.
     */
    static final public int DEPTHFUNC_GREATER = 0x0204;

    /**
     * A RenderState operation where the depth test passes when the depth buffer is not equal
     * to the incoming depth buffer.
     */
    static final public int DEPTHFUNC_NOT_EQUAL = 0x0205;

    /**
     * A RenderState operation where the depth test passes when the depth buffer greater than
     * or equal to the incoming depth buffer.
     */
    static final public int DEPTHFUNC_GREATER_OR_EQUAL = 0x0206;

    /**
     * A RenderState operation where the depth test always passes.
     */
    static final public int DEPTHFUNC_ALWAYS = 0x0207;

    /**
     * A RenderState stencil function where the stencil test never passes.
     */
    static final public int STENCILFUNC_NEVER = 0x0200;

    /**
     * A RenderState stencil operation where the stencil test passes when the stencil values is
     * less than the buffer but not equal to it.
     */
    static final public int STENCILFUNC_LESS = 0x0201;

    /**
     * A RenderState stencil operation where the stencil test passes when the stencil values is
     * equal to the incoming buffer.
     */
    static final public int STENCILFUNC_EQUAL = 0x0202;

    /**
     * A RenderState stencil operation where the stencil test passes when the stencil values is
     * less than or equal to the incoming buffer.
     */
    static final public int STENCILFUNC_LESS_OR_EQUAL = 0x0203;

    /**
     * A RenderState stencil operation where the stencil test passes when the stencil values is
     * greater than the incoming buffer.
     */
    static final public int STENCILFUNC_GREATER = 0x0204;

    /**
     * A RenderState stencil operation where the stencil test passes when the stencil values is
     * not equal to the incoming buffer.
     */
    static final public int STENCILFUNC_NOT_EQUAL = 0x0205;

    /**
     * A RenderState stencil operation where the stencil test passes when the stencil values is
     * greater than or equal to the incoming buffer.
     */
    static final public int STENCILFUNC_GREATER_OR_EQUAL = 0x0206;

    /**
     * A RenderState stencil function where the stencil test always passes.
     */
    static final public int STENCILFUNC_ALWAYS = 0x0207;

    /**
     * A RenderState stencil operation where the stored value is set to zero.
     */
    static final public int STENCILOP_ZERO = 0;

    /**
     * A RenderState stencil operation where written values are inverted.
     */
    static final public int STENCILOP_INVERT = 0x150A;

    /**
     * A RenderState stencil operation where the written value keeps the present value, no
     * state is updated.
     */
    static final public int STENCILOP_KEEP = 0x1E00;

    /**
     * A RenderState stencil operation where the written value replaces the present value.
     */
    static final public int STENCILOP_REPLACE = 0x1E01;

    /**
     * A RenderState stencil operation where the written value increments the present value.
     */
    static final public int STENCILOP_INCR = 0x1E02;

    /**
     * A RenderState stencil operation where the written value decrements the present value.
     */
    static final public int STENCILOP_DECR = 0x1E03;

    /**
     * A RenderState stencil operation where the written value increments the present value,
     * wrapping around to zero when the maximum value is exceeded.
     */
    static final public int STENCILOP_INCR_WRAP = 0x8507;

    /**
     * A RenderState stencil operation where the written value decrements the present value,
     * wrapping around to the maximum value when going below zero.
     */
    static final public int STENCILOP_DECR_WRAP = 0x8508;

    /**
     * Triangles oriented clockwise in window coordinates are front facing.
     */
    static final public int FRONTFACE_CW = 0x0900;

    /**
     * Triangles oriented counter-clockwise in window coordinates are front facing.
     */
    static final public int FRONTFACE_CCW = 0x0901;

    /**
     * Indicates that the color buffer should be cleared with the clear color.
     */
    static final public int CLEAR_COLOR_BUFFER_BIT = 0x00004000;

    /**
     * Indicates that the depth buffer should be set to the specified depth.
     */
    static final public int CLEAR_DEPTH_BUFFER_BIT = 0x00000100;

    /**
     * Indicates that the stencil buffer should be set to the specified stencil value.
     */
    static final public int CLEAR_STENCIL_BUFFER_BIT = 0x00000400;

    /**
     * Returns the native handle that the private constructor takes; it is the only allocation path
     * shown.
     */
    static final private native long alloc();
}
