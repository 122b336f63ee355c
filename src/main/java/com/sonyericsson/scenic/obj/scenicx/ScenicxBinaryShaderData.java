package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition;
import com.sonyericsson.scenic.shaders.ShaderProgram;

import java.lang.ref.WeakReference;

/**
 * The ScenicxBinaryShaderData class is a concrete implementation of the ScenicxShaderDefinition interface
 */
public class ScenicxBinaryShaderData implements ScenicxShaderDefinition {
    private int mType;
    private String mName;
    private byte[] mData;
    /**
     * Held weakly, so a cached program is not kept alive only because this definition is.
     */
    private WeakReference<ShaderProgram> mProgram;

    /**
     * @param name The shader name
     * @param binary The binary data for the shader
     * @param type The type of shader
     */
    public ScenicxBinaryShaderData(String name, byte[] binary, int type) {
        mName = name;
        mType = type;
        // Copied so that later changes to the caller's array do not alter the shader; a null
        // binary throws NullPointerException.
        mData = new byte[binary.length];
        System.arraycopy(binary, 0, mData, 0, binary.length);
    }

    @Override
    public ShaderProgram createShaderInstance(ResourceLibrary lib) {
        ShaderProgram program = null;
        // While the previous program is still reachable elsewhere it is returned again; once
        // collected, a new one is built from the same bytes.
        if (mProgram != null) {
            program = mProgram.get();
        }
        if (program == null) {
            program = new ShaderProgram(mData, mType);
            mProgram = new WeakReference<ShaderProgram>(program);
        }
        return program;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return null;
    }
}
