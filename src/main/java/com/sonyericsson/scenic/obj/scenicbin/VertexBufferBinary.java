/*
 * Parses one vertex buffer chunk: a flags word, the dimension of each texture coordinate set, a
 * vertex count, a per-vertex byte size, and then the raw vertex bytes, which go into a direct
 * little-endian buffer. The chunk file reader calls read and then readDependencies, which does
 * nothing here. getVertexBuffer wraps that same buffer in a VertexBuffer on its first call and
 * returns the same object on later calls.
 */
package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * VertexBuffer chunk in Scenic Binary format.
 */
public class VertexBufferBinary implements ReadableChunk {

    /**
     * Holds one dimension per texture coordinate set. It stays null until read runs, so both
     * texture coordinate getters need read first.
     */
    private int[] mTexCoordDimensions;
    private int mFlags;
    private ByteBuffer mData;
    private VertexBuffer mVertexBuffer;


    /**
     * These are distinct bits to test against getFlags(). For example, flags 7 has the position,
     * normal and texture coordinate bits set.
     */
    public final int VERTEX_FLAG_POS3F = 1;
    public final int VERTEX_FLAG_NORMAL3F = 2;
    public final int VERTEX_FLAG_TEXCOORD = 4;
    public final int VERTEX_FLAG_TANGENT3F = 8;
    public final int VERTEX_FLAG_BITANGENT3F = 16;
    public final int VERTEX_FLAG_TANGENT4F = 32;
    public final int VERTEX_FLAG_COLOR_DIFFUSE = 64;
    public final int VERTEX_FLAG_COLOR_SPECULAR = 128;

    @Override
    public void readDependencies(ChunkHeader header, ChunkFileReader chunkReader) {
        // No dependencies.
    }

    @Override
    public void read(ChunkHeader header, DataInputStream dis) throws IOException {

        mFlags = dis.readInt();

        int numTexCoords = dis.readInt();
        // Each dimension takes 4 bytes, so a count above a quarter of the chunk size cannot fit. A
        // 40-byte chunk allows at most 10.
        if (numTexCoords < 0 || numTexCoords > header.mSize / 4) {
            throw new ChunkFileReader.ParseException("Invalid texture coordinate count "
                    + numTexCoords);
        }
        mTexCoordDimensions = new int[numTexCoords];
        for (int i = 0; i < numTexCoords; i++) {
            mTexCoordDimensions[i] = dis.readInt();
        }

        int numVerts = dis.readInt();
        int bytesPerVertex = dis.readInt();

        // The product is computed as a long so it cannot wrap. For example, 70000 vertices of
        // 40000 bytes each is 2.8 billion, which is beyond int range and is rejected here. Once it
        // passes this check, it is no larger than the chunk size, so the cast below fits.
        long totalBytes = (long) bytesPerVertex * numVerts;
        if (numVerts < 0 || bytesPerVertex < 0 || totalBytes > header.mSize) {
            throw new ChunkFileReader.ParseException("Invalid vertex data size: "
                    + numVerts + " vertices of " + bytesPerVertex + " bytes");
        }
        int numBytes = (int) totalBytes;
        mData = ByteBuffer.allocateDirect(numBytes);
        // This only affects later multi-byte reads from mData, not the byte copy below.
        mData.order(ByteOrder.LITTLE_ENDIAN);

        byte[] buf = new byte[numBytes];
        dis.readFully(buf);
        mData.put(buf);
    }

    public int getFlags() {
        return mFlags;
    }

    public ByteBuffer getData() {
        return mData;
    }

    public VertexBuffer getVertexBuffer() {
        if (mVertexBuffer == null) {
            mVertexBuffer = new VertexBuffer();
            mVertexBuffer.setFloatData(mData);
        }
        return mVertexBuffer;
    }

    /**
     * Get the number of texture coordinate dimensions in this vertex buffer.
     *
     * @return Number of texture coordinate dimensions.
     */
    public int getNumTexCoordDimensions() {
        return mTexCoordDimensions.length;
    }

    /**
     * Get the dimension of the specified texture coordinate.
     *
     * @param index Texture coordinate index.
     * @return Texture coordinate dimension for the given index.
     */
    public int getTexCoordDimension(int index) {
        return mTexCoordDimensions[index];
    }
}
