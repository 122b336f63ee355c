package com.sonyericsson.scenic.obj.scenicbin.chunkfile;

/**
 * The headers read from a chunk file.
 *
 */
public class ChunkHeader {
    public int mId;
    public int mFileOffset;
    public int mSize;
    public int mType;
    public int mNameId;
    /**
     * 0 We expect the data block to follow. 1 The data block points to an external file.
     */
    public int mIsReference;
}
