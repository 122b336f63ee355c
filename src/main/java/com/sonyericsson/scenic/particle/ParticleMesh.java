package com.sonyericsson.scenic.particle;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeBuffer;

import java.nio.ByteBuffer;

/**
 * Extension of {@link Mesh} for use with {@link ParticleSystem}. A ParticleMesh contains
 * properties unique to particles such as particle count and built-in attributes for e.g. position
 * and velocity.
 */
public class ParticleMesh extends Mesh {

    /**
     * Creates the native peer. Every public constructor passes this handle to Mesh through
     * this(alloc()) before calling init.
     */
    private static native long alloc();

    /**
     * The color of each particle.
     */
    public static final String AttributeNameColor = "a_Color";

    /**
     * The time left of each particle.
     */
    public static final String AttributeNameTimeLeft = "a_ParticleTimeLeft";

    /**
     * The current velocity of each particle.
     */
    public static final String AttributeNameVelocity = "a_ParticleVelocity";

    /**
     * The current acceleration of each particle.
     */
    public static final String AttributeNameAcceleration = "a_ParticleAcceleration";

    /**
     * The width and height of each particle.
     */
    public static final String AttributeNameWidthHeight = "a_ParticleWidthHeight";

    /**
     * The uv position and size for each particle.
     */
    public static final String AttributeNameUV = "a_TexCoord0";

    /**
     * Creates a particle mesh with room for 100 particles.
     */
    public ParticleMesh() {
        // A capacity of 100 is only the starting allocation. addParticle and addParticles can grow
        // past it.
        this(100);
    }

    /**
     * initial num of vertices that the mesh can handle.
     * */
    public ParticleMesh(int initialNumVertices) {
        // Java requires this(...) to be the first statement, so alloc() runs as its argument. The
        // peer must exist before the native init below can size its buffers.
        this(alloc());
        // initialNumVertices sets how many particles fit before the first reallocation, as
        // reported by getNumAllocatedParticles.
        init(initialNumVertices);
    }

    /**
     * Creates a particle mesh which
     * reuses the incoming data buffer.
     * @param nbuffer The data buffer to use.
     * @param initialNumParticles The initial number of particles to allocate room for.
     * More particles can still be allocated in the future.
     */
    public ParticleMesh(NativeBuffer nbuffer, int initialNumParticles) {
        // The particle data is stored in the given buffer instead of a new one. Other code holding
        // nbuffer therefore sees the same memory.
        this(alloc());
        // Because this constructor and the ByteBuffer one take the same number of arguments, a
        // bare null first argument does not compile. A typed variable must be passed.
        init(nbuffer, initialNumParticles);
    }

    /**
     *  This constructor allows us to init a buffer of specific data type.
     */
    public ParticleMesh(ByteBuffer javaBuffer, int initialNumParticles) {
        // The peer is allocated the same way as in the other constructors. Only the init overload
        // differs, and it is chosen by the static type of javaBuffer.
        this(alloc());
        // The ByteBuffer overload of init is used, so the data keeps whatever element layout the
        // caller gave the buffer.
        init(javaBuffer, initialNumParticles);
    }

    /**
     * This wraps an existing native handle and never calls init. Whoever supplies the peer must
     * have initialized it already. The public constructors reach this only after alloc().
     */
    protected ParticleMesh(long peer) {
        // The Mesh superclass keeps the peer, and every native method of this class works on it.
        super(peer);
    }

    /**
     * Allocates internal storage for the given number of particles. It runs once, right after
     * alloc() in the matching constructor.
     */
    private native void init(int initialNumVertices);

    /**
     * Uses the NativeBuffer as particle storage. ParticleSystem's default constructor passes a
     * TYPE_FLOAT_ARRAY buffer with room for 100 particles.
     */
    private native void init(NativeBuffer javaBuffer, int initialNumParticles);

    /**
     * This is the ByteBuffer variant of init. It is only reached through the public ByteBuffer
     * constructor.
     */
    private native void init(ByteBuffer javaBuffer, int initialNumParticles);

    /**
     * Gets the number of particles in this mesh.
     * @return The number of particles in this mesh.
     */
    public native int getNumParticles();

    /**
     * Get the number of currently allocated particles.
     * This value indicates the number of particles that can be added before a
     * reallocation happens. This method is of little practical use.
     * @return The number of currently allocated particles.
     */
    public native int getNumAllocatedParticles();

    /**
     * Adds a particles to this mesh.
     * @param initialPosition The initial position of the new particle.
     * @return The position in {@link #getVertexData(int)} of the new particle or
     * <tt>-1</tt> if it failed.
     */
    public native int addParticle(Vector3 initialPosition);

    /**
     * Adds a particles to this mesh.
     * @param numParticles The number of particles to add.
     * @return The position in {@link #getVertexData(int)} of the first new particle or
     * <tt>-1</tt> if it failed.
     */
    public native int addParticles(int numParticles);

    /**
     * Removes a particle from this mesh.
     * @param particleIndex The index of the particle to remove.
     * @return <tt>true</tt> if this mesh changed.
     */
    public native boolean removeParticle(int particleIndex);

    /**
     * Calculates the velocity for each particle.
     * @param dt The delta time of the calculation.
     */
    public native void calculateVelocity(float dt);

    /**
     * Calculates the position of each particle.
     * @param dt The delta time to use.
     */
    public native void calculatePosition(float dt);

    /**
     * Calculates the velocity and the position of each particle.
     * @param dt The delta time of the calculation.
     */
    public native void calculateVelocityAndPosition(float dt);

    /**
     * Gets the the current position of each particle.
     * @return The the current position of each particle.
     */
    public native NativeBuffer getPositionData();

    /**
     * Sets that position data has been changed.
     * This method need not be called in for example drivers.
     */
    public native void setPositionDataDirty();

    /**
     * Gets the the current velocity of each particle.
     * @return The the current velocity of each particle or <tt>null</tt>
     * if no data has been added.
     */
    public native NativeBuffer getVelocityData();

    /**
     * Adds the current velocity attribute for the particles in this mesh.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addVelocityData(boolean dirty);

    /**
     * Adds the current velocity attribute for the particles in this mesh.
     * @param nbuffer A reference to a buffer with
     * data. The size or length of the buffer must be the same as
     * {@link #getNumAllocatedParticles()}.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addVelocityData(NativeBuffer nbuffer, boolean dirty);

    /**
     * Sets that velocity data has been changed.
     */
    public native void setVelocityDataDirty();

    /**
     * Gets the the current acceleration of each particle.
     * @return The the current acceleration of each particle or <tt>null</tt>
     * if no data has been added.
     */
    public native NativeBuffer getAccelerationData();

    /**
     * Adds the current acceleration attribute for the particles in this mesh.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addAccelerationData(boolean dirty);

    /**
     * Adds the current acceleration attribute for the particles in this mesh.
     * @param nbuffer A reference to a buffer with
     * data. The size or length of the buffer must be the same as
     * {@link #getNumAllocatedParticles()}.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addAccelerationData(NativeBuffer nbuffer, boolean dirty);

    /**
     * Sets that acceleration data has been changed.
     */
    public native void setAccelerationDataDirty();

    /**
     * Gets the the current color of each particle.
     * @return The the current color of each particle or <tt>null</tt>
     * if no data has been added.
     */
    public native NativeBuffer getColorData();

    /**
     * Adds the current color attribute for the particles in this mesh.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addColorData(boolean dirty);

    /**
     * Adds the current color attribute for the particles in this mesh.
     * @param nbuffer A reference to a buffer with
     * data. The size or length of the buffer must be the same as
     * {@link #getNumAllocatedParticles()}.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addColorData(NativeBuffer nbuffer, boolean dirty);

    /**
     * Sets that color data has been changed.
     */
    public native void setColorDataDirty();

    /**
     * Gets the the current time left of each particle.
     * @return The the current time left of each particle or <tt>null</tt>
     * if no data has been added.
     */
    public native NativeBuffer getTimeLeftData();

    /**
     * Adds the current time left attribute for the particles in this mesh.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addTimeLeftData(boolean dirty);

    /**
     * Adds the current time left attribute for the particles in this mesh.
     * @param nbuffer A reference to a buffer with
     * data. The size or length of the buffer must be the same as
     * {@link #getNumAllocatedParticles()}.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addTimeLeftData(NativeBuffer nbuffer, boolean dirty);

    /**
     * Sets that time left data has been changed.
     */
    public native void setTimeLeftDataDirty();

    /**
     * Gets the the current width and height of each particle.
     * @return The the current width and height of each particle or <tt>null</tt>
     * if no data has been added.
     */
    public native NativeBuffer getWidthHeightData();

    /**
     * Adds the width and height attribute for the particles in this mesh.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addWidthHeightData(boolean dirty);

    /**
     * Adds the width and height attribute for the particles in this mesh.
     * @param nbuffer A reference to a buffer with
     * data. The size or length of the buffer must be the same as
     * {@link #getNumAllocatedParticles()}.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addWidthHeightData(NativeBuffer nbuffer, boolean dirty);

    /**
     * Sets that width and height data has been changed.
     */
    public native void setWidthHeightDataDirty();

    /**
     * Gets the current UV position and size data of each particle. It is the read side of
     * addUvData and setUvDataDirty.
     */
    public native NativeBuffer getUvData();

    /**
     * Adds the UV and size attribute for the particles in this mesh.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addUvData(boolean dirty);

    /**
     * Adds the UV and size attribute for the particles in this mesh.
     * @param nbuffer A reference to a buffer with
     * data. The size or length of the buffer must be the same as
     * {@link #getNumAllocatedParticles()}.
     * @param dirty <tt>true</tt> if the added data array changes during run-time.
     */
    public native void addUvData(NativeBuffer nbuffer, boolean dirty);

    /**
     * Sets that UV data has been changed.
     */
    public native void setUvDataDirty();

    /**
     * Gets a buffer with the largest size in bytes
     * which will ever be used for the custom buffer
     * with index <tt>customIndex</tt>.
     * @param customIndex The index of the buffer to get.
     * @return The buffer or <tt>null</tt> if <tt>customIndex</tt> is invalid.
     */
    public native NativeBuffer getCustomData(int customIndex);

    /**
     * Add a custom particle attribute or buffer which is updated somewhere outside
     * of the {@link ParticleMesh} and can be affected by removal of particles.
     * @param buffer A reference to a buffer. The buffer must have a length in bytes
     * which is higher or equal to (<tt>elementsPerParticle</tt> * {@link #getNumParticles()})
     * however a size of (<tt>elementsPerParticle</tt> * {@link #getNumAllocatedParticles()})
     * is strongly recommended.
     * @param elementsPerParticle The number of elements per particle.
     * @return The index of the custom data if successful and <tt>-1</tt> otherwise. This index
     * can be used using {@link #getCustomData(int)}.
     */
    public native int addCustomData(NativeBuffer buffer, int elementsPerParticle);

    /**
     * Add a custom particle attribute or buffer.
     * @param buffer A reference to a buffer. The buffer must have a length in bytes
     * which is higher or equal to (<tt>vertexSize</tt> * {@link #getNumParticles()})
     * however a size of (<tt>vertexSize</tt> * {@link #getNumAllocatedParticles()})
     * is strongly recommended.
     * @param name The name of the attribute
     * @param numComponents The number of components to this attribute. For example, a 3D position
     * normally have the value "3".
     * @param vertexStride The number of elements in each particle (for bookkeeping during removal).
     * @return The index of the custom attribute if successful and <tt>-1</tt> otherwise. This index
     * can be used using {@link #getCustomData(int)} or {@link #getVertexData(int)}.
     */
    public native int addCustomAttribute(NativeBuffer buffer, String name,
            int numComponents, int vertexStride);

    /**
     * Add a custom particle attribute or buffer.
     * @param name The name of the attribute
     * @param numComponents The number of components to this attribute. For example, a 3D position
     * normally have the value "3".
     * @param vertexStride The number of elements in each particle (for bookkeeping during removal).
     * @return The index of the custom attribute if successful and <tt>-1</tt> otherwise. This index
     * can be used using {@link #getVertexData(int)}.
     */
    public native int addCustomAttribute(String name,
            int numComponents, int vertexStride);

    /**
     * Helper method for getting the buffer of the vertex data
     * at the given index.
     * @param customIndex The index of the data.
     * @return The data for a specific attribute.
     */
    public NativeBuffer getCustomAttribute(int customIndex) {
        // The index refers to the mesh vertex data, not to the custom buffers used by
        // getCustomData. Pass the value addCustomAttribute returned. The result of getVertexData
        // is used without a null check.
        return getVertexData(customIndex).getNativeBuffer();
    }

    /**
     * Copies the custom data and returns this as a float array. If no
     * data exists, the return value will be <tt>null</tt>.
     * @param customIndex The custom data to retrieve.
     * @return The custom data.
     */
    public float[] getCustomFloatData(int customIndex) {
        // getCustomData returns null for an invalid index. This method passes that null on instead
        // of throwing.
        NativeBuffer nbuf = getCustomData(customIndex);
        // The float array is a snapshot. Later changes to the native buffer do not show up in it.
        return (nbuf != null)
                ? nbuf.getFloatArray()
                : null;
    }
}
