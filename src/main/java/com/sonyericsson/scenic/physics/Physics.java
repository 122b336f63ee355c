package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;

import java.nio.ByteBuffer;

/**
 * This is a static helper class which has a method for creating a
 * {@link com.sonyericsson.scenic.physics.SoftBody} object from a
 * {@link com.sonyericsson.scenic.geometry.Mesh} object.
 *
 */
public class Physics {

    /**
     * Creates a {@link com.sonyericsson.scenic.physics.SoftBody} object from the specified mesh.
     *
     * @param world
     *            The world to which the softbody is made for.
     * @param mesh
     *            The mesh to create a SoftBody from.
     * @param addEdgesAsLinks
     *            Add mesh edges as links. This might increase link detection accuracy but the
     *            number of links might get large in high-poly meshes, which of course could strain
     *            performance.
     * @return The created SoftBody object or null if the mesh has an unsupported mesh type.
     */
    public static SoftBody createSoftObjectFromMesh(SoftRigidDynamicsWorld world, Mesh mesh,
            boolean addEdgesAsLinks) {
        // Vertices are read from byte offset 0, with the mesh stride between consecutive vertex
        // records.
        VertexBuffer vb = mesh.getVertexData();
        ByteBuffer vert = vb.getBuffer();
        int stride = mesh.getStride();
        SoftBody obj = world.createSoftObjectFromVertices(vert, 0, stride, true);

        ByteBuffer indices = mesh.getIndices().getBuffer();
        VertexBuffer.Precision p = mesh.getIndices().getPrecision();
        // Index width in bytes: 2 for short precision, 4 for any other precision.
        int indexSize = p == VertexBuffer.Precision.Short ? 2 : 4;
        int type;
        int mtype = mesh.getMeshType();
        // Map the mesh type to the soft body face type
        if (mtype == Mesh.TYPE_TRIANGLE_STRIP) {
            type = SoftBody.TYPE_TRISTRIP;
        } else if (mtype == Mesh.TYPE_TRIANGLES) {
            type = SoftBody.TYPE_TRILIST;
        } else {
            // Unsupported mesh type
            return null;
        }
        // The count uses capacity, not limit, so every index in the buffer is used. Example: a
        // 600-byte short buffer gives 300 indices.
        obj.addTriangleFaces(indices, indices.capacity() / indexSize, type);

        if (addEdgesAsLinks) {
            // Uses the same index count and face type as the faces, so the links follow the same
            // triangles.
            obj.addTriangleLinks(indices, indices.capacity() / indexSize, type);
        }

        return obj;
    }

    /**
     * Set the vertex positions from physical world transform.
     *
     * @param obj
     *            The softbody to update vertex positions from.
     * @param mesh
     *            The mesh to update vertex positions in.
     */
    public static void updateMeshVertexPositions(SoftBody obj, Mesh mesh) {
        // Uses the same offset 0 and mesh stride as creation, so the positions land in the vertex
        // records they were read from.
        obj.getPositions(mesh.getVertexData().getBuffer(), 0, mesh.getStride(), false);
    }
}
