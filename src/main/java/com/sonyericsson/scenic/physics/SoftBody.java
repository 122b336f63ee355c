package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

import java.nio.Buffer;
import java.util.ArrayList;

/**
 * A soft-body physics object backed by a native implementation.
 */
public class SoftBody extends NativeClass implements PhysicsObject {

    /** Collision flag: cluster collision between rigid and soft bodies. */
    public static final int CL_RS = 2;
    /** Collision flag: cluster self collision. */
    public static final int CL_SELF = 64;
    /** Collision flag: cluster collision between soft bodies. */
    public static final int CL_SS = 32;
    /** Collision flag: signed distance field collision between rigid and soft bodies. */
    public static final int SDF_RS = 1;
    /** Collision flag: vertex/face collision between soft bodies. */
    public static final int VF_SS = 16;


    /**
     * Link Type: Tri list
     * Indices are interpreted as list of triangles.
     */
    public static final int TYPE_TRILIST = 1;

    /**
     * Link Type: Tri strip
     * Indices are interpreted as list of tri-strips.
     */
    public static final int TYPE_TRISTRIP = 0;

    /**
     * Cached vertex count, set only by createFromVertices. It stays 0 until then, so every
     * Java-side size and index check is measured against this value rather than asking the native
     * side.
     */
    private int _numVertices;
    private String mName;
    /**
     * Listeners run in insertion order. The same listener may be added more than once and is then
     * called once per add.
     */
    private ArrayList<TimestepListener> mListeners = new ArrayList<TimestepListener>();

    /**
     * Interface for listeners of per-timestep events of a soft-body.
     */
    public interface TimestepListener {

        /**
         * Called once every simulation step for the listening soft-body.
         * @param softBody The soft-body that the listener is listening to.
         * @param dt Time for the timestep (seconds).
         */
        public void onPhysicsTimestep(SoftBody softBody, float dt);
    }

    /**
     * Create a reference to a native version of the C++ SoftBody class.
     * @param address A pointer to a native SoftBody instance.
     */
    protected SoftBody(long address) {
        super(address);
    }

    /**
     * Create a SoftBody.
     */
    public SoftBody() {
        // alloc() creates the native instance, and its address becomes the handle held by
        // NativeClass.
        this(alloc());
    }

    /**
     * Get the name of this SoftBody, if it has one.
     * @return Returns the name of the SoftBody. null is returned if no
     * name has been set.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the name of this SoftBody.
     * @param name The name.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Copy the vertex positions of the SoftBody into a buffer.
     *
     * @param vertices Buffer that receives the vertex positions.
     * @param xyzOffset Offset to the first X-component in the buffer.
     * @param stride The stride between vertices (e.g. if there is interleaved data)
     *               in the buffer.
     * @param convertToLocal Whether to convert from world space to local
     * space (the inverse of the SoftBody world matrix is applied to compute the local position(s)).
     * @throws IllegalArgumentException If the buffer cannot hold all vertices.
     */
    public void getPositions(Buffer vertices, int xyzOffset, int stride, boolean convertToLocal) {
        // Integer division gives the number of whole strides the buffer holds. For example,
        // capacity 30 with stride 8 gives 3, so at most 3 vertices fit. Capacity counts elements
        // of the buffer's own type. A stride of 0 throws ArithmeticException here.
        if (vertices.capacity() / stride < _numVertices) {
            throw new IllegalArgumentException("Buffer too small,");
        }
        // Reached only after the size check, so the native copy never sees a buffer with fewer
        // stride slots than vertices.
        _getPositions(vertices, xyzOffset, stride, convertToLocal);
    }

    /**
     * Copy the vertex normals of the SoftBody into a buffer.
     *
     * @param vertices Buffer that receives the normals.
     * @param xyzOffset Offset to the first X-component in the buffer.
     * @param stride The stride between vertices (e.g. if there is interleaved data) in the buffer.
     * @param convertToLocal Whether to convert from world space to local
     * space (the inverse of the SoftBody world matrix is applied to compute the normal(s)).
     * @throws IllegalArgumentException If the buffer cannot hold all vertices.
     */
    public void getNormals(Buffer vertices, int xyzOffset, int stride, boolean convertToLocal) {
        // Same whole-stride rule as getPositions. For example, capacity 30 with stride 8 holds 3
        // normals.
        if (vertices.capacity() / stride < _numVertices) {
            throw new IllegalArgumentException("Buffer too small,");
        }
        _getNormals(vertices, xyzOffset, stride, convertToLocal);
    }

    /**
     * Compute tangents and bitangents of the SoftBody into buffers, using the
     * given UV-coordinates.
     *
     * @throws IllegalArgumentException If any of the buffers cannot hold all vertices.
     */
    public void getTangentsBitangents(Buffer uvBuffer, int uvOffset, int uvStride,
                                      Buffer tangentBuffer, int tangentOffset, int tangentStride,
                                      Buffer bitangentBuffer, int bitangentOffset, int bitangentStride,
                                      boolean convertToLocal) {

        // All three buffers are checked before anything is written, so a failure leaves every
        // buffer untouched. Checks run tangent, then bitangent, then UV, and the first one that
        // fails decides the message.
        if (tangentBuffer.capacity() / tangentStride < _numVertices) {
            throw new IllegalArgumentException("Tangent buffer too small,");
        }

        if (bitangentBuffer.capacity() / bitangentStride < _numVertices) {
            throw new IllegalArgumentException("Bitangent buffer too small,");
        }

        if (uvBuffer.capacity() / uvStride < _numVertices) {
            throw new IllegalArgumentException("UV buffer too small,");
        }

        // The UV buffer is passed as input. Tangents and bitangents are written into their own
        // buffers.
        _getTangentsBitangents(uvBuffer, uvOffset, uvStride,
                tangentBuffer, tangentOffset, tangentStride, bitangentBuffer, bitangentOffset,
                bitangentStride, convertToLocal);
    }

    /**
     * Get the number of faces in this SoftBody.
     * @return Number of faces (triangles) in the SoftBody representation.
     */
    public int getNumFaces() {
        return _getNumFaces();
    }

    /**
     * Retrieve mesh vertex data from the SoftBody given a Mesh object.
     *
     * @param m mesh which should be a Mesh constructed from the same source which this
     *          SoftBody was created from.
     * @param convertToLocal Whether to convert from world space to local
     * space (the inverse of the SoftBody world matrix is applied to compute the local position(s)).
     */
    public void getMeshPositions(Mesh m, boolean convertToLocal) {
        // -1 means the mesh has no a_Position entry, and the method then does nothing.
        int posBufIdx = m.getEntryBufferIndex("a_Position");
        if (posBufIdx != -1) {
            int offset = m.getEntryOffset("a_Position");
            int stride = m.getStride(posBufIdx);
            VertexBuffer vb = m.getVertexData(posBufIdx);
            // Throws IllegalArgumentException when the mesh buffer has fewer stride slots than
            // this body has vertices.
            getPositions(vb.getBuffer(), offset, stride, convertToLocal);
            // The buffer contents were changed by native code behind VertexBuffer's back, so it is
            // flagged as modified.
            vb.setDataDirty();
        }
    }

    /**
     * Retrieve mesh normal data from the SoftBody given a Mesh object.
     *
     * @param m mesh which should be a Mesh constructed from the same source which this
     *          SoftBody was created from.
     * @param convertToLocal Whether to convert from world space to local
     * space (the inverse of the SoftBody world matrix is applied to compute the normal(s)).
     */
    public void getMeshNormals(Mesh m, boolean convertToLocal) {
        // A mesh without a_Normal is left alone.
        int normalBufIdx = m.getEntryBufferIndex("a_Normal");
        if (normalBufIdx != -1) {
            int normalOffset = m.getEntryOffset("a_Normal");
            int normalStride = m.getStride(normalBufIdx);
            VertexBuffer vb = m.getVertexData(normalBufIdx);
            getNormals(vb.getBuffer(), normalOffset, normalStride, convertToLocal);
            vb.setDataDirty();
        }
    }

    /**
     * Retrieve tangents and bitangents from the SoftBody, given a Mesh object.
     *
     * @param m mesh which should be a Mesh constructed from the same source which this
     *          SoftBody was created from. Nothing is done unless the Mesh has
     *          a_Tangent, a_Bitangent and a_TexCoord0 attributes.
     * @param convertToLocal Whether to convert from world space to local
     * space (the inverse of the SoftBody world matrix is applied to compute the normal(s)).
     */
    public void getMeshTangentsBitangents(Mesh m, boolean convertToLocal) {
        int tangentBufIdx = m.getEntryBufferIndex("a_Tangent");
        int bitangentBufIdx = m.getEntryBufferIndex("a_Bitangent");
        int uvBufIdx = m.getEntryBufferIndex("a_TexCoord0");

        // All three attributes must exist. If any one is missing, nothing is read or written.
        if (tangentBufIdx != -1 && bitangentBufIdx != -1 && uvBufIdx != -1) {

            int to = m.getEntryOffset("a_Tangent");
            int ts = m.getStride(tangentBufIdx);
            VertexBuffer tvb = m.getVertexData(tangentBufIdx);

            int bo = m.getEntryOffset("a_Bitangent");
            int bs = m.getStride(bitangentBufIdx);
            VertexBuffer bvb = m.getVertexData(bitangentBufIdx);

            int uvo = m.getEntryOffset("a_TexCoord0");
            int uvs = m.getStride(uvBufIdx);
            VertexBuffer uvvb = m.getVertexData(uvBufIdx);

            getTangentsBitangents(uvvb.getBuffer(), uvo, uvs,
                    tvb.getBuffer(), to, ts,
                    bvb.getBuffer(), bo, bs, convertToLocal);
            // Only the tangent and bitangent buffers are flagged. The UV buffer is only read.
            tvb.setDataDirty();
            bvb.setDataDirty();
        }
    }

    /**
     * Called by SoftRigidDynamicsWorld when it builds a body. Note the native call takes the world
     * as its first argument.
     */
    protected void createFromVertices(Buffer vertices, SoftRigidDynamicsWorld world,
            int vertexXyzOffset, int vertexStride, boolean mergePositions) {

        _createFromVertices(world, vertices, vertexXyzOffset, vertexStride, mergePositions);
        // The count is read back from native rather than derived from the buffer, because merging
        // equal positions can leave fewer vertices than the input held.
        _numVertices = _getNumVertices();
    }

    /**
     * Add soft-body links from triangle indices.
     *
     * <p>Soft-body links define which particles interact with each other.
     *
     * @param indices Index buffer, a set of vertex indices.
     * @param numIndices Number of indices (not triangles!) in the buffer.
     * @param type Link type. One of the TYPE_* constants defined in this class:
     *             {@link SoftBody#TYPE_TRILIST} or {@link SoftBody#TYPE_TRISTRIP}.
     */
    public void addTriangleLinks(Buffer indices, int numIndices, int type) {
        // numIndices counts indices, not triangles. For example, a list of 4 triangles passes 12.
        _addTriangleLinks(indices, numIndices, type);
    }

    /**
     * Add soft-body faces from triangle indices.
     *
     * @param indices Index buffer, a set of vertex indices.
     * @param numIndices Number of indices (not triangles!) in the buffer.
     * @param type Face type. One of the TYPE_* constants defined in this class:
     *             {@link SoftBody#TYPE_TRILIST} or {@link SoftBody#TYPE_TRISTRIP}.
     */
    public void addTriangleFaces(Buffer indices, int numIndices, int type) {
        // Same counting rule as addTriangleLinks: 4 list triangles means 12 indices.
        _addTriangleFaces(indices, numIndices, type);
    }

    public void transform(Transform t) {
        // Delegates to the native Matrix4 overload.
        transform(t.getMatrix());
    }

    /**
     * Test the SoftBody vertex nodes against a ray. The method will find a
     * SoftBody node which intersects (within a threshold) the ray. If several
     * SoftBody nodes intersect the ray, the node which is closest to the ray's
     * origin will be returned.
     *
     * @param rox X-component of the ray origin.
     * @param roy Y-component of the ray origin.
     * @param roz Z-component of the ray origin.
     * @param rdx X-component of the ray end point.
     * @param rdy Y-component of the ray end point.
     * @param rdz Z-component of the ray end point.
     * @return Returns the index of the node that is closest to the ray origin. If no
     *         node is found within a certain threshold, -1 is returned.
     */
    public int hitTestVertex(float rox, float roy, float roz, float rdx, float rdy, float rdz) {
        return _hitTestVertex(rox, roy, roz, rdx, rdy, rdz);
    }

    /**
     * Test the SoftBody vertex nodes against a ray. The method will find a
     * SoftBody node which intersects (within a threshold) the vector [rayOrigin,
     * rayEndPoint]. If several SoftBody nodes intersect the vector, the node
     * which is closest to the ray's origin will be returned.
     *
     * @param rayOrigin Ray origin (world coordinates).
     * @param rayEndPoint End point for the ray (world coordinates).
     * @return Returns the index of the node that is closest to rayOrigin on the
     *         vector [rayOrigin, rayEndPoint]. If no node is found within a certain
     *         threshold, -1 is returned.
     */
    public int hitTestVertex(Vector3 rayOrigin, Vector3 rayEndPoint) {
        // Passes the vector components, so the native side never receives the Vector3 objects
        // themselves.
        return _hitTestVertex(rayOrigin.x, rayOrigin.y, rayOrigin.z,
                rayEndPoint.x, rayEndPoint.y, rayEndPoint.z);
    }

    /**
     * Test the SoftBody vertex nodes against a ray. The method will find a
     * SoftBody node which intersects (within a threshold) the ray. If several
     * SoftBody nodes intersect the ray, the node which is closest to the ray's
     * origin will be returned.
     *
     * @param ray The ray.
     * @return Returns the index of the node that is closest to the ray origin. If no
     *         node is found within a certain threshold, -1 is returned.
     */
    public int hitTestVertex(Ray ray) {
        return _hitTestVertex(ray);
    }


    /**
     * Test the raycast collision detection of the SoftBody object. Given a ray
     * and a result object, ray/object intersections are computed. If an intersection
     * is found, the result object is filled with collision data, and the method
     * will return true.
     *
     * @param ray The ray.
     * @param result The result buffer to be filled with collision data.
     * @return Returns true if an intersection was found; otherwise false.
     */
    public boolean hitTestFace(Ray ray, RayCastResult result) {
        // The result's arrays are filled in place. Their values are meaningful only when this
        // returns true.
        return _hitTestFace(ray, result.mIntValues, result.mFloatValues);
    }

    /**
     * Test the raycast collision detection of the SoftBody object. Given a ray
     * and a result object, ray/object intersections are computed. If an intersection
     * is found, the result object is filled with collision data, and the method
     * will return true.
     *
     * @param rayOrigin Ray origin (world coordinates).
     * @param rayEndPoint End point for the ray (world coordinates).
     * @param result The result buffer to be filled with collision data.
     * @return Returns true if an intersection was found; otherwise false.
     */
    public boolean hitTestFace(Vector3 rayOrigin, Vector3 rayEndPoint,
            RayCastResult result) {
        return _hitTestFace(rayOrigin, rayEndPoint, result.mIntValues, result.mFloatValues);
    }

    /**
     * Set the velocity of an individual vertex.
     *
     * @param index Vertex index.
     * @param vx Velocity as a vector (X-component).
     * @param vy Velocity as a vector (Y-component).
     * @param vz Velocity as a vector (Z-component).
     */
    public void setVertexVelocity(int index, float vx, float vy, float vz) {
        _setVertexVelocity(index, vx, vy, vz);
    }

    /**
     * Set the mass of an individual vertex.
     *
     * @param index Vertex index.
     * @param mass The mass.
     */
    public void setVertexMass(int index, float mass) {
        _setVertexMass(index, mass);
    }

    /**
     * Get the velocity of an individual vertex. The velocity is
     * transferred in the out-parameter of the method.
     *
     * @param index Vertex index.
     * @param xyz Result buffer. The velocity will be written to this array
     *            at index 0, 1 and 2. The given array must be at least 3 elements long.
     */
    public void getVertexVelocity(int index, float[] xyz) {
        // Throws before the native call when xyz cannot hold three values or index is negative or
        // at or past the cached vertex count.
        if (xyz.length < 3 || index >= _numVertices || index < 0) {
            throw new IndexOutOfBoundsException();
        }

        _getVertexVelocity(index, xyz);
    }

    /**
     * Get the mass of an individual vertex.
     *
     * @param index Vertex index.
     */
    public float getVertexMass(int index) {
        // Valid indices are 0 to getNumVertices()-1. Before the body is created the count is 0, so
        // every index throws.
        if (index >= _numVertices || index < 0) {
            throw new IndexOutOfBoundsException();
        }
        return _getVertexMass(index);
    }

    /**
     * Get the total number of vertices in this SoftBody.
     * @return The total number of vertices in the SoftBody representation.
     */
    public int getNumVertices() {
        // Returns the cached count with no native call. It is 0 before creation.
        return _numVertices;
    }

    /**
     * Gets the position of a certain node.
     *
     * <p>Nodes are essentially vertices. The position of the node (vertex)
     * is returned in the out-parameter.
     *
     * @param index Node index.
     * @param xyz Output position vector. The given array must be at least 3
     *            elements long.
     */
    public void getVertexPosition(int index, float[] xyz) {
        // Index and array length are handed to native code without Java-side checks, unlike
        // getVertexVelocity.
        _getVertexPosition(index, xyz);
    }

    /**
     * Set the local position of a certain vertex.
     *
     * @param index Node index.
     * @param x X-component of the position (object local coordinates).
     * @param y Y-component of the position (object local coordinates).
     * @param z Z-component of the position (object local coordinates).
     */
    public void setVertexPosition(int index, float x, float y, float z) {
        // The position is given in object-local coordinates.
        _setVertexPosition(index, x, y, z);
    }

    /**
     * Called when a simulation timestep has been taken for this SoftBody.
     * Every registered SoftBody.TimestepListener is notified via its
     * onPhysicsTimestep method.
     * @param dt Delta time of the timestep step.
     */
    void onTimestep(float dt) {
        // The size is read once before the loop, so the listener list must not be changed from
        // inside onPhysicsTimestep.
        final int ls = mListeners.size();
        for (int i = 0; i < ls; i++) {
            mListeners.get(i).onPhysicsTimestep(this, dt);
        }
    }

    /**
     * Add a timestep listener to receive events whenever a
     * physics step update has been made to this SoftBody. For every timestep,
     * every listener's SoftBody.TimestepListener.onPhysicsTimestep
     * method is called.
     * @param tsl The listener to add.
     */
    public void addTimestepListener(TimestepListener tsl) {
        // No duplicate check is made. Adding the same listener twice makes it run twice per step.
        mListeners.add(tsl);
    }

    /**
     * Remove a timestep listener from receiving events whenever a
     * physics step update has been made to this SoftBody.
     * @param tsl The listener to remove.
     */
    public void removeTimestepListener(TimestepListener tsl) {
        // Removes one occurrence. A listener that was never added is ignored.
        mListeners.remove(tsl);
    }

    /**
     * Transform the object by a matrix.
     *
     * @param matrix The transformation matrix.
     * @see Matrix4
     */
    public native void transform(Matrix4 matrix);

    /**
     * Randomize the constraints of the SoftBody.
     */
    public native void randomizeConstraints();

    /**
     * Set the total mass of the SoftBody.
     *
     * @param mass The mass.
     * @param fromfaces True, uniformly distribute this mass over all faces?
     */
    public native void setTotalMass(float mass, boolean fromfaces);

    /**
     * Set the pose of the SoftBody used for pose matching.
     *
     * @param bFrame Adjust frame of reference.
     * @param bPose Adjust current pose.
     */
    public native void setPose(boolean bFrame, boolean bPose);

    /**
     * Generate clusters for cluster collision.
     * @param k Number of clusters.
     */
    public native void generateClusters(int k);

    /**
     * Activate the SoftBody.
     * @param value Whether activation is forced.
     */
    public native void activate(boolean value);

    /**
     * Add a force vector to all vertices in the SoftBody representation.
     *
     * @param fx Force vector (X-component).
     * @param fy Force vector (Y-component).
     * @param fz Force vector (Z-component).
     */
    public native void addForce(float fx, float fy, float fz);

    /**
     * Add a force vector to a specific vertex.
     *
     * @param index Index of the particle that the force should be added to.
     * @param fx Force vector (X-component).
     * @param fy Force vector (Y-component).
     * @param fz Force vector (Z-component).
     */
    public native void addVertexForce(int index, float fx, float fy, float fz);

    /**
     * Get the bounding box that encloses the object.
     *
     * @param result The result bounding box.
     * @param convertToLocal Whether to return the bounding box in local space.
     * @see AABB
     */
    public native void getAABB(AABB result, boolean convertToLocal);

    /**
     * Retrieve the total mass of the SoftBody.
     *
     * @return The total mass of the SoftBody.
     */
    public native float getTotalMass();

    /**
     * Set the point masses of the SoftBody from its volume so that they yield a certain mass.
     * @param mass The mass of the SoftBody.
     */
    public native void setVolumeMass(float mass);

    /**
     * Set the point masses of the SoftBody from its volume and a density.
     * @param density The density.
     */
    public native void setVolumeDensity(float density);

    /**
     * Set the point masses of the SoftBody from a total density.
     * @param totalDensity The density.
     */
    public native void setTotalDensity(float totalDensity);

    /**
     * Returns the address of a new native instance for the protected constructor.
     */
    private static native long alloc();

    private native void _getPositions(Buffer vertices, int xyzOffset, int stride,
            boolean convertToLocal);
    private native void _getNormals(Buffer vertices, int xyzOffset, int stride,
            boolean convertToLocal);
    private native void _getTangentsBitangents(Buffer uvBuffer,
                                               int uvOffset, int uvStride,
                                               Buffer tangentBuffer, int tangentOffset, int tangentStride,
                                               Buffer bitangentBuffer, int bitangentOffset, int bitangentStride,
                                               boolean convertToLocal);
    private native int _getNumFaces();
    /**
     * World comes first here, unlike the Java-side createFromVertices, which takes the buffer
     * first.
     */
    private native void _createFromVertices(SoftRigidDynamicsWorld world,
            Buffer vertices,
            int vertexXyzOffset,
            int vertexStride,
            boolean mergePositions);
    private native void _addTriangleLinks(Buffer indices, int numIndices, int type);
    private native void _addTriangleFaces(Buffer indices, int numIndices, int type);

    /**
     * This class provides ray/mesh cast result information.
     */
    public static class RayCastResult {
        /** No hit. */
        public static int FEATURE_NONE = 0;
        /** A hit on a node (point) in the soft-body. */
        public static int FEATURE_NODE = 1;
        /** A hit on a link between particles in the SoftBody. */
        public static int FEATURE_LINK = 2;
        /** A hit on a face in the SoftBody. */
        public static int FEATURE_FACE = 3;
        // Filled by the native hit test: index and feature
        private int[] mIntValues = new int[2];
        // Filled by the native hit test: fraction
        private float[] mFloatValues = new float[1];

        /**
         * Get the intersected feature. What part of the SoftBody did the
         * ray hit?
         * @return The feature that was hit. One of the FEATURE_* constants
         * in this class.
         */
        public int getFeature() {
            // The int array layout is [0] = feature index, [1] = feature kind.
            return mIntValues[1];
        }

        /**
         * Get the fraction (0..1) along the ray where the hit occurred.
         * To compute the intersection point, use
         * origin+(endpoint-origin)*fraction.
         * @return The fraction.
         */
        public float getFraction() {
            // Example: origin (0,0,0), end (10,0,0), fraction 0.25 puts the hit at (2.5,0,0).
            return mFloatValues[0];
        }

        /**
         * Get the index of the feature that was hit. This is the
         * point, link or triangle index of the hit object. See the
         * {@link #getFeature()} method for the kind of feature.
         * @return The feature index.
         */
        public int getIndex() {
            // The meaning of this index depends on getFeature(): a node, a link or a face index.
            return mIntValues[0];
        }
    }

    /**
     * Find SoftBody node (vertex) intersection for a ray cast.
     *
     * @param ray The ray.
     *
     * @return Returns the index of the node that is closest to the ray origin.
     *         If no node is found within a certain threshold, -1 is returned.
     */
    private native int _hitTestVertex(Ray ray);

    /**
     * Find SoftBody node (vertex) intersection for a ray cast.
     *
     * @param rox origin of the ray
     * @param roy origin of the ray
     * @param roz origin of the ray
     * @param rdx end point of the ray
     * @param rdy end point of the ray
     * @param rdz end point of the ray
     *
     * @return Returns the index of the node that is closest to the ray origin.
     *         If no node is found within a certain threshold, -1 is returned.
     */
    private native int _hitTestVertex(float rox, float roy, float roz,
                                      float rdx, float rdy, float rdz);

    /**
     * Find SoftBody triangle face intersection for a ray cast.
     *
     * @param ray The ray.
     * @param vals Out-parameter for ray hit result values (ints).
     * @param fraction Out-parameter for ray hit result values (floats).
     *
     * @return True if an intersection is found, otherwise false. If an intersection
     * was found, the "vals" and "fraction" arrays will hold valid information.
     */
    private native boolean _hitTestFace(Ray ray, int[] vals, float[] fraction);

    /**
     * Find SoftBody triangle face intersection for a ray cast.
     *
     * @param rayOrigin Ray origin (world coordinates).
     * @param rayEndPoint End point for the ray (world coordinates).
     * @param vals Out-parameter for ray hit result values (ints).
     * @param fraction Out-parameter for ray hit result values (floats).
     *
     * @return True if an intersection is found, otherwise false. If an intersection
     * was found, the "vals" and "fraction" arrays will hold valid information.
     */
    private native boolean _hitTestFace(Vector3 rayOrigin, Vector3 rayEndPoint, int[] vals, float[] fraction);

    /**
     * Set the velocity of an individual vertex.
     *
     * @param index Vertex index.
     * @param vx Velocity as a vector (X-component).
     * @param vy Velocity as a vector (Y-component).
     * @param vz Velocity as a vector (Z-component).
     */
    private native void _setVertexVelocity(int index, float vx, float vy, float vz);

    /**
     * Set the mass of an individual vertex.
     *
     * @param index Vertex index.
     * @param mass The mass.
     */
    private native void _setVertexMass(int index, float mass);

    /**
     * Get the velocity of an individual vertex. The velocity is
     * transferred in the out-parameter of the method.
     *
     * @param index Vertex index.
     * @param out Result buffer. The velocity will be written to this array
     *            at index 0, 1 and 2. The given array must be at least 3 elements long.
     */
    private native void _getVertexVelocity(int index, float[] out);

    /**
     * Get the mass of an individual vertex.
     *
     * @param index Vertex index.
     */
    private native float _getVertexMass(int index);

    /**
     * Get the number of vertices in this soft-body.
     * @return The number of vertices.
     */
    private native int _getNumVertices();

    /**
     * Gets the position of a certain node.
     *
     * @param index Node index.
     * @param out Output position vector. The given array must be at least 3
     *            elements long.
     */
    private native void _getVertexPosition(int index, float[] out);

    /**
     * Set the local position of a certain vertex.
     *
     * @param index Node index.
     * @param x X-component of the position (object local coordinates).
     * @param y Y-component of the position (object local coordinates).
     * @param z Z-component of the position (object local coordinates).
     */
    private native void _setVertexPosition(int index, float x, float y, float z);

    /**
     * Get the SoftBody configuration object. The SoftBodyConfig object
     * holds constraint parameters and other properties.
     *
     * @param result The result.
     * @see SoftBodyConfig
     */
    public void getSoftBodyConfig(SoftBodyConfig result) {
        _getSoftBodyConfig(result);
    }

    /**
     * Set the SoftBody configuration object. The SoftBodyConfig object
     * holds constraint parameters and other properties.
     *
     * @param config The SoftBody configuration.
     * @see SoftBodyConfig
     */
    public void setSoftBodyConfig(SoftBodyConfig config) {
        _setSoftBodyConfig(config);
    }

    /**
     * Set the current default material for this SoftBody.
     *
     * @param material The material.
     */
    public void setDefaultMaterial(SoftBodyMaterial material) {
        _setDefaultMaterial(material);
    }

    /**
     * Append a soft-body material.
     *
     * @param material The material.
     */
    public void appendMaterial(SoftBodyMaterial material) {
        _appendMaterial(material);
    }

    /**
     * Add a link between two nodes in the soft-body.
     *
     * @param body0 Node A.
     * @param body1 Node B.
     */
    public void addLink(int body0, int body1) {
        // Both arguments are node (vertex) indices, not link indices.
        _addLink(body0, body1);
    }

    /**
     * Cuts the link with a certain index.
     *
     * @param index The index of the link to cut.
     */
    public void cutLink(int index) {
        // index is a link index, ranging from 0 to getNumLinks()-1.
        _cutLink(index);
    }

    /**
     * Get indices from a specific link.
     *
     * @param index The index of the link.
     * @param outNodeIndices A 2 element array that will hold the first and second node (vertex) indices that this link relates to.
     */
    public void getLink(int index, int[] outNodeIndices) {
        // outNodeIndices receives two node indices: [0] is the first end and [1] the second.
        _getLink(index, outNodeIndices);
    }

    /**
     * Get the number of links in this SoftBody.
     * @return The total number of links.
     */
    public int getNumLinks() {
        return _getNumLinks();
    }

    /**
     * Get the number of links terminating/originating at a node (vertex).
     *
     * @param vi the vertex index to get the links for
     * @return The total number of links for this vertex.
     */
    public int getNumVertexLinks(int vi) {
        // Valid vertex indices are 0 to getNumVertices()-1. Before creation every index throws.
        if (vi >= _numVertices || vi < 0) {
            throw new IndexOutOfBoundsException();
        }
        return _getNumVertexLinks(vi);
    }

    /**
     * Get the links terminating/originating at a node (vertex).
     *
     * @param vi the vertex index to get the links for
     * @param out the indices of the links
     * @return The total number of links for this vertex.
     */
    public int getVertexLinks(int vi, int[] out) {
        // Only vi is checked here. How many entries out can take is left to the native side.
        if (vi >= _numVertices || vi < 0) {
            throw new IndexOutOfBoundsException();
        }
        return _getVertexLinks(vi, out);
    }

    private native void _getSoftBodyConfig(SoftBodyConfig result);
    private native void _setSoftBodyConfig(SoftBodyConfig config);
    private native void _setDefaultMaterial(SoftBodyMaterial material);
    private native void _appendMaterial(SoftBodyMaterial material);
    private native void _addLink(int body0, int body1);
    private native void _cutLink(int index);
    private native void _getLink(int index, int[] outNodeIndices);
    private native int _getNumLinks();
    private native int _getNumVertexLinks(int vi);
    private native int _getVertexLinks(int vi, int[] out);
}
