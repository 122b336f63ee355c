package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

import java.nio.Buffer;
import java.util.ArrayList;

/**
 * Bullet soft/rigid dynamics world implementation.
 * <p>This class is a wrapper for the native Bullet implementation
 * of a dynamics world. It allows you to configure the physics
 * simulation itself by setting up objects, world parameters and
 * so on.
 */
public class SoftRigidDynamicsWorld extends NativeClass {

    public static int ANDROID_LOG_UNKNOWN = 0;
    public static int ANDROID_LOG_DEFAULT = 1;
    public static int ANDROID_LOG_VERBOSE = 2;
    public static int ANDROID_LOG_DEBUG = 3;
    public static int ANDROID_LOG_INFO = 4;
    public static int ANDROID_LOG_WARN = 5;
    public static int ANDROID_LOG_ERROR = 6;
    public static int ANDROID_LOG_FATAL = 7;
    public static int ANDROID_LOG_SILENT = 8;

    static {
        // Loaded when this class is initialized. Native methods in this class, including alloc,
        // throw UnsatisfiedLinkError until the library is loaded.
        System.loadLibrary("bullet");
    }

    /**
     * These lists keep a Java reference to every body and constraint added to the world, so the
     * wrappers stay reachable while the native world holds them.
     */
    private ArrayList<SoftBody> mSoftObjects   = new ArrayList<SoftBody>();
    private ArrayList<RigidBody> mRigidObjects = new ArrayList<RigidBody>();
    private ArrayList<Constraint> mConstraints = new ArrayList<Constraint>();

    /**
     * Defaults: at most 10 substeps of 1/60 s per update. update(0.05f) runs 3 substeps.
     * update(0.5f) would need 30, so it is capped at 10, about 0.167 s of simulated time.
     */
    private int mMaxIter         = 10;
    private float mFixedTimeStep = 1f / 60f;

    /**
     * Construct a Bullet Dynamics World from the given native pointer.
     * @param address Native pointer to a Bullet dynamics world
     */
    protected SoftRigidDynamicsWorld(long address) {
        super(address);
    }

    /**
     * Create a Bullet soft/rigid body dynamics world instance.
     */
    public SoftRigidDynamicsWorld() {
        this(alloc());
    }

    /**
     * Set gravity for the dynamics world.
     *
     * @param x vec X-component.
     * @param y vec Y-component.
     * @param z vec Z-component.
     */
    public void setGravity(float x, float y, float z) {
        _setGravity(x, y, z);
    }

    /**
     * Remove a physics object from the simulation.
     *
     * @param o Physics object to remove.
     * @see #addObject
     */
    public void removeObject(PhysicsObject o) {
        // Objects that are neither a SoftBody nor a RigidBody are ignored without error.
        if (o instanceof SoftBody) {
            SoftBody spo = (SoftBody) o;
            mSoftObjects.remove(spo);
            _removeSoftObject(spo);
        } else if (o instanceof RigidBody) {
            RigidBody brpo = (RigidBody) o;
            mRigidObjects.remove(brpo);
            _removeRigidObject(brpo);
        }
    }

    /**
     * Add a physics object to the simulation.
     *
     * @param o Physics object to add.
     * @see #removeObject
     */
    public void addObject(PhysicsObject o) {
        // Soft bodies are added natively before being recorded in the list, while rigid bodies are
        // recorded first. Objects of any other type are ignored.
        if (o instanceof SoftBody) {
            SoftBody spo = (SoftBody) o;
            _addSoftObject(spo);
            mSoftObjects.add(spo);
        } else if (o instanceof RigidBody) {
            RigidBody brpo = (RigidBody) o;
            mRigidObjects.add(brpo);
            _addRigidObject(brpo);
        }
    }

    /**
     * Add a constraint to the simulation.
     * @param c The constraint to add.
     */
    public void addConstraint(Constraint c) {
        // Constraints created by the factory methods below take part in the simulation only after
        // this call.
        _addConstraint(c);
        mConstraints.add(c);
    }

    /**
     * Remove a constraint from the simulation.
     * @param c The constraint to remove.
     */
    public void removeConstraint(Constraint c) {
        _removeConstraint(c);
        mConstraints.remove(c);
    }

    /**
     * Set the maximum number of iterations per simulation update.
     * @param maxIter Number of maximum iterations.
     */
    public void setMaxIterations(int maxIter) {
        // No range check is made. The value is read on each update call, so a change takes effect
        // on the next update.
        mMaxIter = maxIter;
    }

    /**
     * Set the fixed time step for the simulation. Each call to the update method
     * will keep invoking simulation timesteps (with the time step defined by this
     * variable) until all time has been simulated, limited by the maximum
     * number of iterations.
     *
     * @param fixedTimeStep Time per timestep (seconds). Default is 1f/60f.
     * @see #setMaxIterations
     */
    public void setFixedTimestep(float fixedTimeStep) {
        // No range check is made. Like the iteration limit, it is read on each update call.
        mFixedTimeStep = fixedTimeStep;
    }

    /**
     * Update the Bullet simulation.
     *
     * @param dt Time step in seconds. For proper interaction between actual
     *           real-world time and the simulation, this time step should
     *           be updated to reflect real world time since last frame.
     */
    public void update(float dt) {
        // The current iteration limit and step size are passed on every call rather than stored
        // natively.
        _update(dt, mMaxIter, mFixedTimeStep);
    }

    /**
     * Create a soft-body object.
     *
     * @param vertices Buffer with vertex data.
     * @param vertexXyzOffset Offset to the first X-component in the buffer.
     * @param vertexStride The stride between vertices in the buffer.
     * @param mergePositions Whether vertices with equal positions are merged.
     * @return A SoftBody object.
     */
    public SoftBody createSoftObjectFromVertices(Buffer vertices,
            int vertexXyzOffset,
            int vertexStride,
            boolean mergePositions) {

        // The body is built against this world but is not entered in its lists. addObject is still
        // needed for that.
        SoftBody spo = new SoftBody();
        spo.createFromVertices(vertices, this, vertexXyzOffset, vertexStride, mergePositions);
        return spo;
    }

    /**
     * Create a soft-body object.  Uses the attribute 'a_Position',
     * merges positions and generates node links and faces.  If
     * you want more fine-grained control, please use
     * {@link #createSoftObjectFromMesh(Mesh, String, boolean, boolean, boolean)} directly.
     *
     * @param mesh Mesh that should have an attribute 'a_Position' and indices initialized.
     * @return A SoftBody object.
     */
    public SoftBody createSoftObjectFromMesh(Mesh mesh) {

        // Defaults: read a_Position, merge equal positions, and add both links and faces.
        return createSoftObjectFromMesh(mesh, "a_Position", true, true, true);
    }

    /**
     * Create a soft-body object.  It requires a full mesh with indices.
     *
     * @param mesh Mesh that should have the position attribute and indices initialized.
     * @param xyzAttributeName The attribute name we use to grab XYZ coordinates from the mesh.
     * @param mergePositions Whether vertices with equal positions are merged.
     * @param addLinks If true, node links are generated from the mesh indices.
     * @param addFaces If true, faces are added from the mesh indices.
     * @return A SoftBody object.
     * @throws IllegalArgumentException If links or faces are requested and the mesh
     *         is neither a triangle list nor a triangle strip.
     */
    public SoftBody createSoftObjectFromMesh(Mesh mesh, String xyzAttributeName,
            boolean mergePositions, boolean addLinks, boolean addFaces) {

        SoftBody spo = new SoftBody();

        int bufIdx = mesh.getEntryBufferIndex(xyzAttributeName);
        VertexBuffer vb = mesh.getVertexData(bufIdx);
        int offset = mesh.getEntryOffset(xyzAttributeName);
        int stride = mesh.getStride(bufIdx);

        // Vertices are created before the mesh type is checked, so an unsupported type fails only
        // after this native work has been done.
        spo.createFromVertices(vb.getBuffer(), this, offset, stride, mergePositions);

        // With neither links nor faces requested, the index buffer and mesh type are never
        // consulted, so a mesh of any type is accepted.
        if (addLinks || addFaces) {

            VertexBuffer ib = mesh.getIndices();

            int type = mesh.getMeshType();

            if (type == Mesh.TYPE_TRIANGLE_STRIP) {
                // The mesh type is remapped because TYPE_TRISTRIP is 0 and TYPE_TRILIST is 1,
                // which differ from the mesh type numbers.
                type = SoftBody.TYPE_TRISTRIP;
            } else if (type == Mesh.TYPE_TRIANGLES) {
                type = SoftBody.TYPE_TRILIST;
            } else {
                // The partly built body is discarded here without being returned.
                throw new IllegalArgumentException("Unsupported mesh type.");
            }

            if (addLinks) {
                // Links and faces use the same index buffer and the same index count.
                spo.addTriangleLinks(ib.getBuffer(), mesh.getNumIndices(), type);
            }

            if (addFaces) {
                spo.addTriangleFaces(ib.getBuffer(), mesh.getNumIndices(), type);
            }
        }

        return spo;
    }

    /**
     * Create a rigid Bullet object associated with a shape and a
     * scene node.
     *
     * @param node Scene node that the Bullet node will transform as it
     *             moves around.
     * @param shape Collision shape for the object. This shape will be used
     *              to calculate collisions and interactions in the rigid
     *              body.
     * @param mass Mass for the rigid body.
     * @param lInertia Local inertia of the rigid body.
     *
     * @return A rigid physics object wrapper.
     */
    public RigidBody createRigidObject(SceneNode node, CollisionShape shape, float mass,
                                        Vector3 lInertia) {

        // Like soft bodies, the rigid body is not added to the world here. addObject does that.
        RigidBody rigid = new RigidBody();
        rigid.createRigidBody(node, shape, mass, lInertia);

        return rigid;
    }

    /**
     * Create a sphere collision shape.
     *
     * @param radius The radius.
     * @return A sphere shape.
     */
    public CollisionShape createCollisionSphere(float radius) {
        CollisionShape shp = new CollisionShape();
        shp.setSphere(radius);
        return shp;
    }

    /**
     * Create a box collision shape.
     *
     * @param halfExtent Half the size of the box along each axis.
     * @return A box shape.
     */
    public CollisionShape createCollisionBox(Vector3 halfExtent) {
        CollisionShape shp = new CollisionShape();
        shp.setBox(halfExtent);
        return shp;
    }

    /**
     * Create a capsule collision shape.
     *
     * @param radius The radius of the capsule.
     * @param height The height of the capsule.
     * @return A capsule shape.
     */
    public CollisionShape createCollisionCapsule(float radius, float height) {
        CollisionShape shp = new CollisionShape();
        shp.setCapsule(radius, height);
        return shp;
    }

    /**
     * Create an empty collision shape.
     *
     * @return An empty collision shape.
     */
    public CollisionShape createCollisionEmpty() {
        CollisionShape shp = new CollisionShape();
        shp.setEmpty();
        return shp;
    }

    /**
     * Create a point-to-point constraint for a single rigid body.
     *
     * @param a Rigid body a.
     * @param pivotInA Pivot point in a (local coords).
     * @return A point-to-point constraint.
     */
    public Constraint createPoint2PointConstraint(RigidBody a,
                                                  Vector3 pivotInA) {
        // The returned constraint is inactive until passed to addConstraint.
        return new Point2PointConstraint(a, pivotInA);
    }

    /**
     * Create a point-to-point constraint between two rigid bodies.
     *
     * @param a Rigid body a.
     * @param b Rigid body b.
     * @param pivotInA Pivot point in a (local coords).
     * @param pivotInB Pivot point in b (local coords).
     * @return A point-to-point constraint.
     */
    public Constraint createPoint2PointConstraint(RigidBody a, RigidBody b,
                                                  Vector3 pivotInA, Vector3 pivotInB) {
        return new Point2PointConstraint(a, b, pivotInA, pivotInB);
    }

    /**
     * Create a generic 6DOF spring constraint between two rigid bodies.
     *
     * @param a Rigid body A.
     * @param b Rigid body B.
     * @param frameInA Constraint frame in the coordinate system of body A
     * @param frameInB Constraint frame in the coordinate system of body B
     * @param useLinearReferenceFrameA True to use the reference frame in A.
     * @return 6DOF spring constraint.
     */
    public Constraint createGeneric6DofSpringConstraint(RigidBody a, RigidBody b,
                                                        Matrix4 frameInA, Matrix4 frameInB,
                                                        boolean useLinearReferenceFrameA) {
        Generic6DofSpringConstraint c = new Generic6DofSpringConstraint(a, b,
                frameInA, frameInB, useLinearReferenceFrameA);
        return c;
    }

    private static native long alloc();

    private native void _setGravity(float x, float y, float z);
    private native void _addSoftObject(SoftBody body);
    private native void _addRigidObject(RigidBody body);
    private native void _addConstraint(Constraint constraint);
    private native void _removeRigidObject(RigidBody body);
    private native void _removeConstraint(Constraint constraint);
    private native void _removeSoftObject(SoftBody body);
    private native void _update(float dt, int maxIter, float fixedTimeStep);
}
