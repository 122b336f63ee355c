package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parser for Mesh objects in scenic binary files.
 *
 */
public class MeshBinary implements ReadableChunk {

    private int mSharedGeometryId;
    private GeometryBinary mSharedGeometry;
    private int mSubmeshesId;
    private SubMeshesBinary mSubMeshes;
    private int mSkeletonId;
    private SkeletonBinary mSkeleton;
    private int mBoneAssignmentsId;
    private BoneAssignmentsBinary mBoneAssignments;
    private int mSubmeshNamesId;
    private ReadableChunk mSubMeshNames;

    private int mNameId;
    private String mName;

    /**
     * Reads the Mesh metadata.
     */
    @Override
    public void read(final ChunkHeader header, final DataInputStream is) throws IOException {
        // The five ids are read in file order: shared geometry, submeshes, submesh names,
        // skeleton, bone assignments. Changing this order misreads the chunk.
        mSharedGeometryId = is.readInt();
        mSubmeshesId = is.readInt();
        mSubmeshNamesId = is.readInt();
        mSkeletonId = is.readInt();
        mBoneAssignmentsId = is.readInt();
    }

    /**
     * Turns the stored ids into chunk objects. Each cast throws ClassCastException if an id points
     * at a chunk of a different type.
     */
    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        mSharedGeometry = (GeometryBinary) reader.getChunkById(mSharedGeometryId);
        mSubMeshes = (SubMeshesBinary) reader.getChunkById(mSubmeshesId);
        // Stored as a plain ReadableChunk but still cast, so the id must name a
        // SubMeshNamesBinary.
        mSubMeshNames = (SubMeshNamesBinary) reader.getChunkById(mSubmeshNamesId);
        mSkeleton = (SkeletonBinary) reader.getChunkById(mSkeletonId);
        mBoneAssignments = (BoneAssignmentsBinary) reader.getChunkById(mBoneAssignmentsId);
    }

    /**
     * Gets the vertex buffer shared between sub meshes.
     *
     * @return A geometry buffer for this mesh
     */
    public GeometryBinary getSharedGeometry() {
        // Null until readDependencies has run. The same holds for the other getters here.
        return mSharedGeometry;
    }

    /**
     * Gets the submeshes for this mesh.
     *
     * @return The collection of submeshes.
     */
    public SubMeshesBinary getSubMeshes() {
        return mSubMeshes;
    }

    /**
     * Gets the skeleton for this mesh.
     * @return The SkeletonBinary.
     */
    public SkeletonBinary getSkeleton() {
        return mSkeleton;
    }

    /**
     * Gets the BoneAssignmentsBinary for this mesh.
     * @return The BoneAssignmentsBinary.
     */
    public BoneAssignmentsBinary getBoneAssignments() {
        return mBoneAssignments;
    }
}
