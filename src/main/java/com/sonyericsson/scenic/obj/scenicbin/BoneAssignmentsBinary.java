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
 * Parser for the bone assignments chunk. It generates
 * the buffers used for animation data - bone id:s and
 * weights.
 */
public class BoneAssignmentsBinary implements ReadableChunk {

    /**
     * Per-vertex slots are padded up to a multiple of this, so they form whole vec4 groups.
     */
    private static final int WPV_ALIGN = 8;
    private static final int SIZE_FLOAT = 4;
    private int mExtendWpv;
    private int mWeightPerVertex;
    private int mNumVertices;
    private ByteBuffer mBuffer;
    private VertexBuffer mGenVertexBuffer;

    /**
     * Rounds size up to the next multiple of align, e.g. align(5, 8) = 8 and align(8, 8) = 8. Zero
     * stays zero.
     */
    private int align(final int size, final int align) {
        return align * ((align - 1 + size) / align);
    }

    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        // NOP
    }

    @Override
    public void read(final ChunkHeader header, final DataInputStream is) throws IOException {
        mWeightPerVertex = is.readInt();
        // The upper bound keeps the addition inside align from overflowing int.
        if (mWeightPerVertex < 0 || mWeightPerVertex > Integer.MAX_VALUE - WPV_ALIGN) {
            throw new IOException("Invalid number of weights per vertex: " + mWeightPerVertex);
        }
        mExtendWpv = align(mWeightPerVertex, WPV_ALIGN);
        mNumVertices = is.readInt();
        if (mNumVertices < 0) {
            throw new IOException("Invalid number of vertices: " + mNumVertices);
        }
        // The file stores a float bone id and a float weight for every real weight. A count
        // needing more bytes than the chunk holds is rejected before allocating.
        if ((long) mNumVertices * mWeightPerVertex * 2 * SIZE_FLOAT > header.mSize) {
            throw new IOException("Bone assignment data exceeds chunk size");
        }
        long arrayLength = (long) mNumVertices * 2 * mExtendWpv;
        // The byte size must fit in an int for allocateDirect. Using a long here avoids overflow.
        if (arrayLength * SIZE_FLOAT > Integer.MAX_VALUE) {
            throw new IOException("Bone assignment data too large");
        }

        float[] array = new float[(int) arrayLength];
        int arrIdx = 0;
        // Each vertex takes 2 * mExtendWpv floats: padded bone ids, then padded weights. With 5
        // weights this is 8 ids and 8 weights, so 16 floats or 64 bytes.
        for (int i = 0; i < mNumVertices; i++) {
            int j;
            for (j = 0; j < mWeightPerVertex; j++) {
                float boneId = is.readFloat();
                float weight = is.readFloat();

                array[arrIdx] = boneId;
                array[mExtendWpv + arrIdx] = weight;
                arrIdx++;
            }

            // Padding slots are zeroed.
            for (; j < mExtendWpv; j++) {
                array[arrIdx] = 0;
                array[mExtendWpv + arrIdx] = 0;
                arrIdx++;
            }
            // Moves past this vertex's weight half to the next vertex's id half.
            arrIdx += mExtendWpv;
        }

        mBuffer = ByteBuffer.allocateDirect(array.length * SIZE_FLOAT); // 4 bytes per float
        // Native order lets floats written through put be read back unchanged on this device.
        mBuffer.order(ByteOrder.nativeOrder());
        mBuffer.asFloatBuffer().put(array);
    }

    /**
     * Generates a vertex buffer containing the boneid's and weights.
     *
     * @param numVertices The number vertices in the buffer.
     * @return The vertex buffer.
     */
    public VertexBuffer getVertexBuffer(final int numVertices) {
        if (mNumVertices != numVertices) {
            throw new RuntimeException("Invalid number of vertices: " + numVertices
                    + ", should be: " + mNumVertices);
        }
        // Built once and reused on later calls. The vertex count must match the one read from the
        // chunk.
        if (mGenVertexBuffer == null) {
            mGenVertexBuffer = new VertexBuffer();
            mGenVertexBuffer.setFloatData(mBuffer);
        }
        return mGenVertexBuffer;
    }

    /**
     * Gets the number of vec4 attributes per vertex.
     *
     * @return number of vec4 s.
     */
    public int getNumVec4() {
        // Two vec4s when padded to 8.
        return mExtendWpv / 4;
    }

    /**
     * calculates the offset to a vertices bone weight start.
     *
     * @param vertexNum The vertex to use
     * @return The offset
     */
    public int getWeightOffset(final int vertexNum) {
        return (((vertexNum * 4) + mExtendWpv) * 4);
    }

    /**
     * Gets the stride.
     *
     * @return The stride of the data buffer.
     */
    public int getStride() {
        // Bytes per vertex, e.g. 8 * 2 * 4 = 64.
        return mExtendWpv * 2 * 4;
    }

    /**
     * Padded count, including zero slots. getNumUsableWeightPerVertex gives the count stored in
     * the file.
     */
    public int getNumWeightPerVertex() {
        return mExtendWpv;
    }

    /**
     * Returns the number of bones and weights
     * used for every vertex of the mesh.
     * @return The number of weights used for animation.
     */
    public int getNumUsableWeightPerVertex() {
        return mWeightPerVertex;
    }

    /**
     * Calculates the offset of the vertices index buffer.
     *
     * @param vertexNum Vertex index to use.
     * @return The calculated offset.
     */
    public int getIndexOffset(final int vertexNum) {
        return ((vertexNum * 4) * 4);
    }
}
