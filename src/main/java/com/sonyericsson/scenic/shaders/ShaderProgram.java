package com.sonyericsson.scenic.shaders;

import com.sonyericsson.scenic.fx.Effect;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * This class represents the ShaderProgram. The source for the vertex and fragment shader
 * can either be set or it can contain a binary and a type.
 *
 */
public class ShaderProgram extends NativeClass {

    /**
     * Java-side copy of the effect, so getEffect needs no native call. setEffect updates this
     * field and the native side together.
     */
    private Effect mEffect;

    protected ShaderProgram(long ptr) {
        super(ptr);
    }

    /**
     * Create a ShaderProgram with the given vertex and fragment sources.
     *
     * @param vertexShader
     * @param fragmentShader
     */
    public ShaderProgram(String vertexShader, String fragmentShader) {
        // alloc() runs first so the native setters below act on a live object.
        this(alloc());
        setVertexSource(vertexShader);
        setFragmentSource(fragmentShader);
    }

    /**
     * Create a ShaderProgram with the given binary data and binary type.
     *
     * @param binary
     * @param type
     */
    public ShaderProgram(byte[] binary, int type) {
        this(alloc());
        setBinary(binary, type);
    }

    /**
     * Create a ShaderProgram from the given ShaderProgramBinary.
     *
     * @param binary
     */
    public ShaderProgram(ShaderProgramBinary binary) {
        this(alloc());
        // binary must not be null, or getData() throws NullPointerException.
        setBinary(binary.getData(), binary.getType());
    }

    /**
     * Set the binary data and binary type of the given ShaderProgramBinary to this
     * ShaderProgram.
     *
     * @param binary The binary holding the data and type to set
     */
    public void setBinary(ShaderProgramBinary binary) {
        setBinary(binary.getData(), binary.getType());
    }

    /**
     * Set an effect to this ShaderProgram, in addition to the actual shader
     * source code.
     *
     * Set to null to unset.
     *
     * @param effect
     */
    public void setEffect(Effect effect) {
        // The field is written before the native call; passing null clears both.
        mEffect = effect;
        _setEffect(effect);
    }

    public Effect getEffect() {
        return mEffect;
    }

    /**
     * Returns the ID of this ShaderProgram.
     *
     * @return The ID of this ShaderProgram.
     */
    public native int getId();

    /**
     * Returns the fragment shader source currently contained in this
     * ShaderProgram.
     *
     * @return The fragment shader source
     */
    public native String getFragmentSource();

    /**
     * Returns the vertex shader source currently contained in this
     * ShaderProgram.
     *
     * @return The vertex shader source
     */
    public native String getVertexSource();

    /**
     * Returns true if this ShaderProgram is loaded.
     *
     * @return true if this ShaderProgram has a usable program.
     */
    public native boolean isLoaded();

    public native void setBinary(byte[] binary, int type);

    public native void setFragmentSource(String source);

    public native void setVertexSource(String source);

    private native void _setEffect(Effect effect);

    private native static long alloc();

    @Override
    public String toString() {
        // getId and isLoaded are native calls, and a null effect prints as "null".
        return new StringBuilder("Id: ")
                .append(getId())
                .append("\n Loaded: ")
                .append(this.isLoaded() ? "Yes" : "No")
                .append("\n Effect: ")
                .append(mEffect).toString();
    }
}
