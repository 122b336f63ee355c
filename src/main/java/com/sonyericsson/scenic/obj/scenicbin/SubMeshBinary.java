package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the content of NAME_SUBMESH chunks. Instances are created from within a
 * ChunkFileReader.
 *
 * This class is a temporary class for storing the data that has been loaded from file and is not
 * intended for any use in the application-code.
 */
public class SubMeshBinary implements ReadableChunk {

    /**
     * Values as stored in the file. getPrimitiveType maps them to 4, 5 and 6.
     */
    public static final int OPTYPE_TRIANGLE_LIST = 1;
    public static final int OPTYPE_TRIANGLE_STRIP = 2;
    public static final int OPTYPE_TRIANGLE_FAN = 3;

    private static final int INT_SIZE = 4;

    private int mOpType;
    private boolean m32BitIndices;
    private boolean mUseSharedVertices;
    private int mMaterialId;
    private String mMaterial;
    private int mGeometryId;
    private GeometryBinary mGeometry;
    private int mBoneAssignmentsId;
    private BoneAssignmentsBinary mBoneAssignments;
    private int[] mTextureAliasId;
    private int[] mTextureNameId;
    private String[] mTextureAlias;
    private String[] mTextureName;

    private ByteBuffer mIndices;

    @Override
    public void read(final ChunkHeader header, final DataInputStream in) throws IOException {
        mOpType = in.readInt();
        // Stored as ints, where any nonzero value means true.
        m32BitIndices = in.readInt() != 0;
        mUseSharedVertices = in.readInt() != 0;
        mMaterialId = in.readInt();
        mGeometryId = in.readInt();
        mBoneAssignmentsId = in.readInt();

        // Texture alias and name ids come as interleaved pairs, one pair per texture.
        int numTA = in.readInt();
        if (numTA < 0) {
            throw new IOException("Invalid number of texture aliases: " + numTA);
        }
        mTextureAliasId = new int[numTA];
        mTextureNameId = new int[numTA];

        for (int i = 0; i < mTextureAliasId.length; i++) {
            mTextureAliasId[i] = in.readInt();
            mTextureNameId[i] = in.readInt();
        }

        // Index data
        int numTriangles = in.readInt();
        // The upper bound keeps numTriangles * 12 from overflowing int.
        if (numTriangles < 0 || numTriangles > Integer.MAX_VALUE / (INT_SIZE * 3)) {
            throw new IOException("Invalid number of triangles: " + numTriangles);
        }
        // Three 4-byte indices per triangle, whatever m32BitIndices says. For example, 100
        // triangles give a 1200-byte block.
        int indBlockSize = numTriangles * INT_SIZE * 3;
        mIndices = ByteBuffer.allocateDirect(indBlockSize);
        // This sets the order for later multi-byte reads from the buffer. The bytes themselves are
        // copied unchanged from the file.
        mIndices.order(ByteOrder.LITTLE_ENDIAN);
        byte[] indBlock = new byte[indBlockSize];
        in.readFully(indBlock);
        // put advances the position to the end of the data, and the buffer is returned as is.
        // Readers must rewind it or use absolute gets.
        mIndices.put(indBlock);
    }

    /**
     * Returns the primitive type member of this SubMesh.
     *
     * @return 4 for a triangle list, 5 for a triangle strip or 6 for a triangle fan.
     * @throws ChunkFileReader.ParseException if the stored type is not recognized
     */
    public int getPrimitiveType() throws ChunkFileReader.ParseException {
        switch (mOpType) {
            case OPTYPE_TRIANGLE_LIST:
                return Mesh.TYPE_TRIANGLES;
            case OPTYPE_TRIANGLE_STRIP:
                return Mesh.TYPE_TRIANGLE_STRIP;
            case OPTYPE_TRIANGLE_FAN:
                return Mesh.TYPE_TRIANGLE_FAN;
            // An unknown type is not rejected in read, so it fails only when the primitive type is
            // requested.
            default:
                throw new ChunkFileReader.ParseException("Unrecognized primitive type: " + mOpType);
        }
    }

    /**
     * Returns the indices to vertices of the mesh that comprises the sub mesh. Use
     * {@link #getPrimitiveType} to know in which fashion the triangles are specified
     * (list, fan or strip).
     *
     * @return A buffer of length multiple of 3
     */
    public ByteBuffer getIndices() {
        return mIndices;
    }

    /**
     * @return The name of the material associated with this sub mesh.
     */
    public String getMaterial() {
        return mMaterial;
    }

    /**
     * @return The geometry data of the sub mesh.
     */
    public GeometryBinary getGeometry() {
        return mGeometry;
    }

    /**
     * @return Bone assignments to weight each vertex relative each bone.
     */
    public BoneAssignmentsBinary getBoneAssignments() {
        return mBoneAssignments;
    }

    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        // Ids are resolved only after all chunks are read, and these getters return null until
        // then.
        mMaterial = reader.getString(mMaterialId);
        mGeometry = (GeometryBinary)reader.getChunkById(mGeometryId);
        mBoneAssignments = (BoneAssignmentsBinary)reader.getChunkById(mBoneAssignmentsId);
    }
}
