package com.sonyericsson.scenicx;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Matrix3;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MultiMesh is a helper class used to render several copies of a mesh as a single mesh. The vertex
 * and index data of the source mesh are copied once per instance, and each instance can then be
 * transformed, have its texture coordinates offset, or be hidden separately.
 */
public class MultiMesh extends Mesh {

    /** Buffer index of position attribute. */
    private int mPosBuf = -1;

    /** Buffer offset of position attribute. */
    private int mPosOffset;

    /** Vertex stride of the position attribute for each vertex. */
    private int mPosStride;

    /** Buffer index of normal attribute. */
    private int mNormalBuf = -1;

    /** Buffer offset of normal attribute. */
    private int mNormalOffset;

    /** Vertex stride of the normal attribute for each vertex. */
    private int mNormalStride;

    /** Buffer index of uv attribute. */
    private int mUvBuf = -1;

    /** Buffer offset of uv attribute. */
    private int mUvOffset;

    /** Vertex stride of the uv attribute for each vertex. */
    private int mUvStride;

    /** Number of indices per non-extended mesh. */
    private int mNumIndicesPerMesh;

    /** Number of indices per extended mesh (possibly) with extra degenerate join. */
    private int mNumIndicesPerExtendedMesh;

    /** Number of vertices per mesh. */
    private int mNumVerticesPerMesh;

    /** Allocated number of mesh instances. */
    private int mNumAllocInstances;

    /** Initial mesh to be multimeshed. */
    private Mesh mInitMesh;

    /**
     * Stateless object for position calculation.
     */
    private Vector3 mVec3 = new Vector3();

    /**
     * Stateless normal matrix, used to store a possible normal matrix when transforming.
     */
    private Matrix3 mNormalMatrix = new Matrix3();

    /**
     * Initiates a multi mesh from an existing mesh. The MultiMesh constructor takes the source
     * mesh, together with the number of allocated meshes to be part of the multi mesh.
     *
     * @param multiMeshSource The source of the mesh.
     * @param allocatedMeshes The number of allocated meshes to be part of the multi mesh.
     */
    public MultiMesh(Mesh multiMeshSource, int allocatedMeshes) {
        // initInstances throws IllegalArgumentException if source vertices times allocatedMeshes
        // exceeds Short.MAX_VALUE.
        mInitMesh = multiMeshSource;
        initInstances(allocatedMeshes);
    }

    /**
     * Calculates and returns the number of extra indices needed between each mesh instance in the
     * index buffer.
     *
     * @param indices Index buffer of the mesh instance.
     * @return Number of extra indices of the mesh instance.
     */
    private int getNumExtraIndices(ByteBuffer indices) {
        // Joins are only needed for triangle strips; other mesh types get none.
        int numberOfExtraIndices = 0;

        // Indices are 16-bit, two bytes each.
        final int numIndices = indices.capacity() / 2;
        if (getMeshType() == TYPE_TRIANGLE_STRIP) {
            final int PreviousIndicesInStrip = numIndices - 2;
            final boolean isOdd = ((PreviousIndicesInStrip % 2) != 0);

            // Two degenerate indices join two strips. A third keeps every instance starting at an
            // even position in the combined strip, so its winding matches the source. With 4
            // indices, 4+2 is even; with 5 indices, 5+3 is even.
            numberOfExtraIndices = isOdd ? 3 : 2;
        }
        return numberOfExtraIndices;
    }

    /**
     * Copies the index buffer a number of times. Extra indices will be created if the mesh is a
     * triangle strip.
     *
     * @param indices Index buffer to copy.
     * @param allocatedMeshes Number of times to copy.
     * @param numMeshVertices Number of mesh vertices per mesh.
     * @return Copied index buffer.
     */
    private ByteBuffer copyIndexBuffer(ByteBuffer indices, int allocatedMeshes,
            int numMeshVertices) {

        int extraIndices = getNumExtraIndices(indices);
        int numIndices = indices.capacity() / 2;

        // Depends on mNumIndicesPerMesh already being set from the source mesh.
        mNumIndicesPerExtendedMesh = mNumIndicesPerMesh + extraIndices;

        // Size in bytes; the last instance gets no join. Example: 4 indices, 2 extra and 3
        // instances give 3 * (8 + 4) - 4 = 32 bytes, which is 4+2+4+2+4 indices.
        ByteBuffer indicesCopy = ByteBuffer.allocateDirect(allocatedMeshes
                * (indices.capacity() + 2 * extraIndices) - (2 * extraIndices));

        // Native order, matching the vertex buffers built here.
        indicesCopy.order(ByteOrder.nativeOrder());

        // A source without indices leaves the copy unwritten.
        if (numIndices > 0) {
            for (int allocatedMesh = 0; allocatedMesh < allocatedMeshes; allocatedMesh++) {
                // The source is reread from its start for every instance, and its position is left
                // at the end.
                indices.position(0);

                // Offset to apply to indices
                int offset = allocatedMesh * numMeshVertices;

                short previousIndex = 0;
                // The short cast stays in range while the Short.MAX_VALUE check on vertices times
                // instances holds.
                short firstIndex = (short) (indices.getShort() + offset);
                indicesCopy.putShort(firstIndex);

                for (int i = 1; i < numIndices; i++) {
                    short index = (short) (indices.getShort() + offset);
                    indicesCopy.putShort(index);
                    previousIndex = index;
                }

                // If an extra index is added and not on the last mesh.
                if (extraIndices > 0 && (allocatedMesh + 1 < allocatedMeshes)) {
                    // The last index in this mesh will be reused.
                    short previousIndexCopy = previousIndex;
                    // The next instance's first index is this one's shifted by one instance of
                    // vertices.
                    short nextFirstIndex = (short) (firstIndex + (numMeshVertices));

                    // Repeating the last index and the next first index makes zero-area triangles
                    // that bridge the two instances in one strip without drawing anything.
                    indicesCopy.putShort(previousIndexCopy);
                    indicesCopy.putShort(nextFirstIndex);
                    if (extraIndices == 3) {
                        // If the previous index has the same number of triangles as the next first
                        // index we need another index in the strip to maintain vertex order.
                        indicesCopy.putShort(nextFirstIndex);
                    }
                }
            }
        }
        // Rewound so the buffer is read from the start.
        indicesCopy.position(0);

        return indicesCopy;
    }

    /**
     * Resize the index buffer of the mesh. Checks if the number of indices will exceed the max
     * limit.
     *
     * @param numAllocatedMeshes Number of times for the index buffer to be copied.
     */
    private void resizeIndexBuffer(int numAllocatedMeshes) {

        // Checked before anything is replaced, so a rejected size leaves the mesh unchanged.
        if (mNumVerticesPerMesh * numAllocatedMeshes > Short.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Error: Too many vertex indices. When merging into "
                            + "one mesh, the total may not exceed what can be represented by a "
                            + "short.");
        }

        // Rebuilt from the source indices, so instances hidden with setVisible become visible
        // again.
        if (mInitMesh.getIndices() == null) {
            return;
        }
        ByteBuffer newIndices = copyIndexBuffer(mInitMesh.getIndices().getBuffer(),
                numAllocatedMeshes, mInitMesh.getNumVertices());

        getIndices().setShortData(newIndices);
    }

    /**
     * Resize all vertex data in the buffers.
     *
     * @param numAllocatedMeshes Number of times for the vertex buffers to be copied.
     */
    private void resizeVertices(int numAllocatedMeshes) {
        // Buffer count is the highest buffer index used by any entry, plus one.
        int maxBufferNumbers = 0;
        for (int i = 0, n = getNumEntries(); i < n; i++) {
            String entryName = getEntryName(i);
            maxBufferNumbers = Math.max(getEntryBufferIndex(entryName) + 1, maxBufferNumbers);
        }

        for (int i = 0; i < maxBufferNumbers; i++) {
            int newVBCapacity = mInitMesh.getVertexData(i).getBuffer().capacity()
                    * numAllocatedMeshes;
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(newVBCapacity);
            newBuffer.order(ByteOrder.nativeOrder());

            ByteBuffer oldBuffer = getVertexData(i).getBuffer();
            // Do not copy more vertices than available in the current buffer.
            final int buffSize = Math.min(oldBuffer.capacity(), newVBCapacity);
            oldBuffer.position(0);
            // The limit makes put copy at most buffSize bytes.
            oldBuffer.limit(buffSize);
            newBuffer.put(oldBuffer);
            newBuffer.position(0);

            getVertexData(i).setFloatData(newBuffer);
        }
    }

    /**
     * Resizes the multimesh, i.e. adjust number of instances of the multimesh.
     *
     * @param numAllocatedMeshes Number of instances of the multi mesh.
     */
    public void resize(int numAllocatedMeshes) {
        resizeIndexBuffer(numAllocatedMeshes);
        resizeVertices(numAllocatedMeshes);
        // Updated only after both buffers are rebuilt.
        mNumAllocInstances = numAllocatedMeshes;
    }

    /**
     * Copies the vertex data in a source buffer to a new buffer, multiplied by number of allocated
     * meshes. Every mesh instance has the same initial vertex data.
     *
     * @param vertices Vertex data to copy.
     * @param attributeStride Not used.
     * @return A new buffer containing the source data, multiplied by number of allocated meshes.
     */
    private ByteBuffer copyBuffer(ByteBuffer vertices, int attributeStride) {

        // Create vertex data from corresponding buffer in initMesh. Every mesh instance has the
        // same initial vertices.
        ByteBuffer newVertices = ByteBuffer.allocateDirect(mNumAllocInstances
                * vertices.capacity());
        newVertices.order(ByteOrder.nativeOrder());

        // Relies on mNumAllocInstances being set before this is called.
        for (int allocatedMesh = 0; allocatedMesh < mNumAllocInstances; allocatedMesh++) {
            // put advances the source to its limit, so it is rewound for each copy.
            vertices.position(0);
            newVertices.put(vertices);
        }
        newVertices.position(0);

        return newVertices;
    }

    /**
     * Initiates the multimesh. Buffers of initial mesh are copied, multiplied by number of
     * instances.
     *
     * @param allocatedMeshes Number of mesh instances.
     */
    private void initInstances(int allocatedMeshes) {

        mNumVerticesPerMesh = mInitMesh.getNumVertices();
        mNumIndicesPerMesh = mInitMesh.getNumIndices();

        // Example: 100 vertices allow at most 327 instances (32700); 328 instances give 32800 and
        // are rejected.
        if (mNumVerticesPerMesh * allocatedMeshes > Short.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Error: Too many vertex indices. When merging into "
                            + "one mesh, the total may not exceed what can be represented by a "
                            + "short.");
        }

        // -1 marks an attribute as absent and stays so when no entry has that semantic.
        mPosBuf = -1;
        mNormalBuf = -1;
        mUvBuf = -1;
        // Set before copyBuffer, which sizes its output from it.
        mNumAllocInstances = allocatedMeshes;
        setMeshType(mInitMesh.getMeshType());
        // Entries are rebuilt from the source and all declared Float, while the vertex bytes are
        // copied unchanged.
        clearEntries();
        int maxBufferNumbers = 0;
        for (int i = 0, n = mInitMesh.getNumEntries(); i < n; i++) {
            final String entryName = mInitMesh.getEntryName(i);
            final int semantics = mInitMesh.getEntrySemantics(i);
            final int bufferIndex = mInitMesh.getEntryBufferIndex(entryName);
            final int numComponents = mInitMesh.getEntrySize(entryName);
            addEntry(bufferIndex, entryName, VertexBuffer.Precision.Float, numComponents);
            setEntrySemantics(i, semantics);
            maxBufferNumbers = Math.max(bufferIndex + 1, maxBufferNumbers);
        }

        for (int i = 0; i < maxBufferNumbers; i++) {
            // Original buffer.
            VertexBuffer vertexBuffer = mInitMesh.getVertexData(i);
            // Buffer to be set.
            VertexBuffer newVertexBuffer = new VertexBuffer();

            newVertexBuffer.setFloatData(copyBuffer(vertexBuffer.getBuffer(), mNumAllocInstances));
            setVertexData(i, newVertexBuffer);
        }

        // Create index buffer if the mesh does not use implicit indices. Also possibly create
        // extra indices connecting the multimesh vertices rendered. The extra
        // indices are used to be able to render one triangle strip containing several meshes.
        // TODO: For now only connecting the meshes in the order they are in the initMesh:s index
        // buffer. Maybe possible to optimize connecting the meshes in a "smarter" way.
        VertexBuffer indexBuffer = mInitMesh.getIndices();
        // Without source indices no index buffer is set, and mNumIndicesPerExtendedMesh stays 0.
        if (indexBuffer != null) {
            ByteBuffer ib = indexBuffer.getBuffer();

            ByteBuffer newIndices = copyIndexBuffer(ib, mNumAllocInstances,
                    mInitMesh.getNumVertices());
            VertexBuffer newIndexBuffer = new VertexBuffer();
            newIndexBuffer.setShortData(newIndices);
            setIndices(newIndexBuffer);
        }

        AABB aabb = new AABB();
        // TODO Calculate proper bounding boxes for different mesh types.
        aabb.set((AABB) mInitMesh.getBoundingVolume());
        // The box is the single source mesh's box; instance transforms do not enlarge it.
        setBoundingVolume(aabb);

        final String posName = getEntryNameBySemantics(ATTRIB_SEMANTICS_POSV3);
        final String normalName = getEntryNameBySemantics(ATTRIB_SEMANTICS_NORMALV3);
        final String uvName = getEntryNameBySemantics(ATTRIB_SEMANTICS_TEXCOORDV2);

        // Offsets and strides are kept for the per-instance writes in setTransform and
        // setTextureOffset.
        if (posName != null) {
            mPosBuf = getEntryBufferIndex(posName);
            mPosOffset = getEntryOffset(posName);
            mPosStride = getStride(mPosBuf);
        }

        if (normalName != null) {
            mNormalBuf = getEntryBufferIndex(normalName);
            mNormalOffset = getEntryOffset(normalName);
            mNormalStride = getStride(mNormalBuf);
        }

        if (uvName != null) {
            mUvBuf = getEntryBufferIndex(uvName);
            mUvOffset = getEntryOffset(uvName);
            mUvStride = getStride(mUvBuf);
        }
    }

    /**
     * Transforms a alloctted mesh using supplied transform. The transform affects vertex and normal
     * data of the mesh.
     *
     * @param meshNr No. of the alloctted mesh to be transformed.
     * @param mat The matrix to transform the alloctted mesh with.
     */
    public void setTransform(int meshNr, Matrix4 mat) {

        if (mPosBuf != -1) {
            final int offset = mPosOffset;

            // Byte position of instance meshNr's first position. Example: offset 0, stride 32, 24
            // vertices and meshNr 2 give 1536.
            int stride = offset + mPosStride * meshNr * mNumVerticesPerMesh;
            VertexBuffer newVertexBuffer = getVertexData(mPosBuf);
            ByteBuffer posBuffer = newVertexBuffer.getBuffer();
            ByteBuffer initPosBuffer = mInitMesh.getVertexData(mPosBuf).getBuffer();

            Vector3 vec3 = mVec3;

            for (int i = 0; i < mNumVerticesPerMesh; i++) {
                int now = stride + mPosStride * i;
                // Reads the untransformed source, so each transform replaces the previous one
                // rather than adding to it.
                initPosBuffer.position(offset + mPosStride * i);

                // Positions are three consecutive floats at the entry offset.
                vec3.x = initPosBuffer.getFloat();
                vec3.y = initPosBuffer.getFloat();
                vec3.z = initPosBuffer.getFloat();

                vec3.mul(mat, true);

                posBuffer.position(now);

                posBuffer.putFloat(vec3.x);
                posBuffer.putFloat(vec3.y);
                posBuffer.putFloat(vec3.z);
            }
            newVertexBuffer.setDataDirty();
        }
        if (mNormalBuf != -1) {
            // Copy the upper left 3x3 part of the transform to the normal matrix.
            mat.get3x3(mNormalMatrix);
            // The inverse transpose of the 3x3 part keeps normals perpendicular to surfaces under
            // non-uniform scale.
            mNormalMatrix.invert();
            mNormalMatrix.transpose();

            final int offset = mNormalOffset;
            int stride = offset + meshNr * mNormalStride * mNumVerticesPerMesh;
            VertexBuffer newVertexBuffer = getVertexData(mNormalBuf);
            ByteBuffer normalBuffer = newVertexBuffer.getBuffer();
            ByteBuffer initNormalBuffer = mInitMesh.getVertexData(mNormalBuf).getBuffer();

            Vector3 vec3 = mVec3;

            for (int i = 0; i < mNumVerticesPerMesh; i++) {
                int now = stride + mNormalStride * i;
                // Normals likewise come from the untransformed source.
                initNormalBuffer.position(offset + mNormalStride * i);

                vec3.x = initNormalBuffer.getFloat();
                vec3.y = initNormalBuffer.getFloat();
                vec3.z = initNormalBuffer.getFloat();

                vec3.mul(mNormalMatrix);

                normalBuffer.position(now);

                normalBuffer.putFloat(vec3.x);
                normalBuffer.putFloat(vec3.y);
                normalBuffer.putFloat(vec3.z);
            }
            newVertexBuffer.setDataDirty();
        }
    }

    /**
     * Offsets the texture coordinates of a mesh by the supplied delta offsets and scale.
     *
     * @param meshNr No. of the alloctted mesh whose texture coordinates are changed.
     * @param offsetU The U offset.
     * @param offsetV The V offset.
     * @param scaleU The U scale
     * @param scaleV The V scale
     */
    public void setTextureOffset(int meshNr, float offsetU, float offsetV, float scaleU,
            float scaleV) {

        final int offset = mUvOffset;
        // Byte position of instance meshNr's first texture coordinate.
        int stride = offset + meshNr * mUvStride * mNumVerticesPerMesh;
        VertexBuffer newVertexBuffer = getVertexData(mUvBuf);
        ByteBuffer posBuffer = newVertexBuffer.getBuffer();
        ByteBuffer initUvBuffer = mInitMesh.getVertexData(mUvBuf).getBuffer();

        for (int i = 0; i < mNumVerticesPerMesh; i++) {
            int now = stride + mUvStride * i;
            // Reads the source coordinates, so each call replaces earlier offsets.
            initUvBuffer.position(offset + mUvStride * i);

            float u = initUvBuffer.getFloat();
            float v = initUvBuffer.getFloat();

            posBuffer.position(now);

            // Scale is applied before offset. For example, u 0.5 with scale 0.5 and offset 0.25
            // gives 0.5.
            posBuffer.putFloat(u * scaleU + offsetU);
            posBuffer.putFloat(v * scaleV + offsetV);
        }
        newVertexBuffer.setDataDirty();
    }

    /**
     * @return All allocated meshes.
     */
    public int getNumAllocatedMeshes() {

        return mNumAllocInstances;
    }

    /**
     * Sets drawable indices of this multi mesh. This is set so that draw methods only uses a
     * certain range of the meshes in this multi mesh.
     *
     * @param firstVisibleIndex The first mesh of the multi mesh to draw, inclusive.
     * @param lastVisibleIndex One higher than the last mesh of the multi mesh to draw,
     *            exclusive.
     */
    public void setVisibleRange(int firstVisibleIndex, int lastVisibleIndex) {
        // Each instance spans mNumIndicesPerExtendedMesh indices, join included. Example: with 6
        // indices plus 2 extra, range 1 to 3 draws indices 8 to 24.
        setDrawIndexRange(firstVisibleIndex * mNumIndicesPerExtendedMesh, lastVisibleIndex
                * mNumIndicesPerExtendedMesh);
    }

    /**
     * Sets the visibilty of an alloctted mesh. If not visibly, the mesh is hidden by setting all
     * indices of the mesh to the index of the first position.
     *
     * @param alloctedMesh No. of the alloctted mesh checked for visibility.
     * @param visibility Visibilty of the supplied mesh.
     */
    public void setVisible(int alloctedMesh, boolean visibility) {
        // Uses the source index count; the extra count is worked out as in getNumExtraIndices.
        final ByteBuffer indices = mInitMesh.getIndices().getBuffer();
        final int numIndices = indices.capacity() / 2;

        int extraIndices = 0;

        if (getMeshType() == TYPE_TRIANGLE_STRIP) {
            final int PreviousIndicesInStrip = numIndices - 2;
            final boolean isOdd = ((PreviousIndicesInStrip % 2) != 0);

            extraIndices = isOdd ? 3 : 2;
        }

        if (numIndices > 0) {
            ByteBuffer ib = getIndices().getBuffer();
            // Byte start of this instance's indices, joins of earlier instances included.
            ib.position(2 * (numIndices + extraIndices) * alloctedMesh);
            // Same vertex offset as copyIndexBuffer.
            short offset = (short) (mNumVerticesPerMesh * alloctedMesh);

            // Hiding points every index at the instance's first vertex, so all its triangles have
            // zero area. Vertex data and buffer length are unchanged.
            if (!visibility) {
                indices.position(0);

                short firstIndex = (short) (indices.getShort() + offset);
                ib.putShort(firstIndex);

                for (int i = 1; i < numIndices; i++) {
                    ib.putShort(firstIndex);
                }

                // If an extra index is added take care of last index and next first index.
                if (extraIndices > 0 && (alloctedMesh + 1 < mNumAllocInstances)) {

                    final short nextFirstIndex = (short) (firstIndex + mNumVerticesPerMesh);

                    // The join keeps its length and parity, now starting from the collapsed index.
                    ib.putShort(firstIndex);

                    ib.putShort(nextFirstIndex);
                    if (extraIndices == 3) {
                        ib.putShort(nextFirstIndex);
                    }
                }

            } else {

                // Restores the same indices copyIndexBuffer wrote for this instance.
                indices.position(0);

                short previousIndex = 0;
                short firstIndex = (short) (indices.getShort() + offset);
                ib.putShort(firstIndex);

                for (int i = 1; i < numIndices; i++) {
                    short index = (short) (indices.getShort() + offset);
                    ib.putShort(index);
                    previousIndex = index;
                }

                // If an extra index is added take care of last index and next first index.
                if (extraIndices > 0 && (alloctedMesh + 1 < mNumAllocInstances)) {

                    final short nextFirstIndex = (short) (firstIndex + mNumVerticesPerMesh);
                    ib.putShort(previousIndex);

                    ib.putShort(nextFirstIndex);
                    if (extraIndices == 3) {
                        ib.putShort(nextFirstIndex);
                    }
                }
            }
            getIndices().setDataDirty();
        }
    }

}
