package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This is the parser class for a Geometry object, which
 * contains an ordered list of vertex buffers.
 *
 */
public class GeometryBinary implements ReadableChunk {

    private int mVertexCount;
    private VertexBufferBinary[] mVertexBuffers;
    private int[] mVertexBufferIds;

    /**
     * Requires read to have run first, since it creates both arrays. A ClassCastException is
     * thrown if an id names a chunk of another type.
     */
    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        for (int i = 0; i < mVertexBufferIds.length; i++) {
            mVertexBuffers[i] = (VertexBufferBinary) reader.getChunkById(mVertexBufferIds[i]);
        }
    }

    @Override
    public void read(final ChunkHeader header, final DataInputStream is) throws IOException {
        mVertexCount = is.readInt();
        int numVertexBuffers = is.readInt();
        // Each id takes 4 bytes, so a count needing more than the chunk size is rejected before
        // the arrays are allocated. The long avoids overflow.
        if (numVertexBuffers < 0 || (long) numVertexBuffers * 4 > header.mSize) {
            throw new IOException("Invalid number of vertex buffers: " + numVertexBuffers);
        }

        mVertexBuffers = new VertexBufferBinary[numVertexBuffers];
        mVertexBufferIds = new int[numVertexBuffers];

        for (int i = 0; i < numVertexBuffers; i++) {
            mVertexBufferIds[i] = is.readInt();
        }
    }

    /**
     * Returns the vertex buffers in this geometry object in bind order.
     *
     * @return An array of vertex buffers
     */
    public VertexBufferBinary[] getVertexBuffers() {
        // Entries stay null until readDependencies has resolved them.
        return mVertexBuffers;
    }

    /**
     * The length of a vertex attribute in this geometry. Note that all
     * vertex attributes must be of equal length.
     *
     * @return The length of the vertex attributes
     */
    public int getVertexCount() {
        return mVertexCount;
    }
}
