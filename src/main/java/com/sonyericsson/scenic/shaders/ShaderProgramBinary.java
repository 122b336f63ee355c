package com.sonyericsson.scenic.shaders;

/**
 * A linked shader program as read back from the GL driver: the binary data and its
 * driver-specific binary format. A {@link ShaderProgram} can be created from it again without
 * compiling the sources.
 */
public class ShaderProgramBinary {

    private byte[] mData;
    private int mType;

    /**
     * @return the program binary
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * @param data the program binary
     */
    public void setData(byte[] data) {
        mData = data;
    }

    /**
     * @return the binary format of the data
     */
    public int getType() {
        return mType;
    }

    /**
     * @param type the binary format of the data
     */
    public void setType(int type) {
        mType = type;
    }
}
