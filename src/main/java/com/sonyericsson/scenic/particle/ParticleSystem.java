package com.sonyericsson.scenic.particle;

import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.util.NativeBuffer;

import java.util.ArrayList;

/**
 * A {@code ParticleSystem} maintains a set of particle emitters and drivers
 * and updates them so that they can create and change a dynamic set of particles.
 */
public class ParticleSystem implements NodeController {

    private ArrayList<ParticleDriver> mDrivers = new ArrayList<ParticleDriver>();

    private ArrayList<ParticleEmitter> mEmitters = new ArrayList<ParticleEmitter>();

    private ArrayList<ParticleSink> mSinks = new ArrayList<ParticleSink>();

    // Used for initialization of new drivers / emitters.
    private ArrayList<ParticleDriver> mDriverInit = new ArrayList<ParticleDriver>();

    private ArrayList<ParticleEmitter> mEmitterInit = new ArrayList<ParticleEmitter>();

    private boolean mCalculateAABB = false;

    private ParticleMesh mMesh;

    /**
     * Constructs a new particle system with a ParticleMesh backed by a float array buffer
     * with room for 100 particles.
     */
    public ParticleSystem() {
        mMesh = new ParticleMesh(new NativeBuffer(NativeBuffer.TYPE_FLOAT_ARRAY), 100);
        AABB all = new AABB();
        // The bounding volume covers all float space, so it contains every particle even when
        // setCalculateAABB is off and no AABB is recalculated.
        all.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        mMesh.setBoundingVolume(all);
    }

    /**
     * Construct a new particle system with a specific pre-allocated mesh.
     * This mesh can contain data that is propagated to the OpenGL.
     * @param mesh The mesh to use. If it has no BV, an unbounded one is attached.
     */
    public ParticleSystem(ParticleMesh mesh) {
        mMesh = mesh;
        // A bounding volume that the mesh already has is kept. Only a mesh without one gets the
        // unbounded AABB.
        if (mMesh.getBoundingVolume() == null) {
            AABB all = new AABB();
            all.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                    Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
            mMesh.setBoundingVolume(all);
        }
    }

    /**
     * Setting if the AABB should be calculated every frame
     * or not.
     * Set this to <tt>true</tt> to enable the automatic AABB
     * calculation.
     * Default is <tt>false</tt>.
     * @param calculateAABB <tt>true</tt> to enable the calculation.
     */
    public void setCalculateAABB(boolean calculateAABB) {
        mCalculateAABB = calculateAABB;
    }

    /**
     * Gets the particle mesh of this particle system.
     *
     * @return the particle mesh of this particle system.
     */
    public ParticleMesh getMesh() {
        return mMesh;
    }

    /**
     * Adds a particle emitter to this particle system.
     * @param emitter An emitter to add
     */
    public void addEmitter(ParticleEmitter emitter) {
        // The emitter is queued so initParticles runs once on the next update, before its first
        // emitParticles call.
        mEmitterInit.add(emitter);
        mEmitters.add(emitter);
    }

    /**
     * Gets the number of particle emitters from this particle system.
     *
     * @return the number of particle emitters from this particle system.
     */
    public int getNumEmitters() {
        return mEmitters.size();
    }

    /**
     * Gets a specific ParticleEmitter from this particle system.
     *
     * @param index The index of the emitter to get.
     * @return the particle emitter at position index.
     */
    public ParticleEmitter getEmitter(int index) {
        return mEmitters.get(index);
    }

    /**
     * Removes a particle emitter from this particle system.
     * @param emitter An emitter to remove
     */
    public void removeEmitter(ParticleEmitter emitter) {
        // Removing the emitter before the next update also drops its pending initialization, so
        // initParticles is never called for it.
        mEmitterInit.remove(emitter);
        mEmitters.remove(emitter);
    }

    /**
     * Adds a particle driver to this particle system.
     * @param driver A driver to add
     */
    public void addDriver(ParticleDriver driver) {
        mDriverInit.add(driver);
        mDrivers.add(driver);
    }

    /**
     * Gets the number of particle drivers.
     *
     * @return the number of particle drivers.
     */
    public int getNumDrivers() {
        return mDrivers.size();
    }

    /**
     * Gets a specific particle driver.
     *
     * @param index The index of the driver to get.
     * @return the particle driver at position index.
     */
    public ParticleDriver getDriver(int index) {
        return mDrivers.get(index);
    }

    /**
     * Removes a particle driver.
     * @param driver A driver to remove
     */
    public void removeDriver(ParticleDriver driver) {
        mDriverInit.remove(driver);
        mDrivers.remove(driver);
    }

    /**
     * Adds a particle sink to this particle system.
     * @param sink A sink to add
     */
    public void addSink(ParticleSink sink) {
        // Sinks have no init queue. They take part from the next update on.
        mSinks.add(sink);
    }

    /**
     * Gets the number of particle sinks.
     * @return the number of particle sinks.
     */
    public int getNumSinks() {
        return mSinks.size();
    }


    /**
     * Gets a specific particle sink.
     *
     * @param index The index of the sink to get.
     * @return the particle sink at position index.
     */
    public ParticleSink getSink(int index) {
        return mSinks.get(index);
    }

    /**
     * Removes a particle sink.
     * @param sink A sink to remove
     */
    public void removeSink(ParticleSink sink) {
        mSinks.remove(sink);
    }

    @Override
    public boolean update(SceneNode node, long absoluteTime, float deltaTime) {
        updateParticles(deltaTime);
        // Always returns true, so the particle system stays attached to its node.
        return true;
    }
    /**
     * Updates this particle system and the particles it operates upon.
     * The particle operations are performed in the following order:
     * <dl>
     * <dt>Initializers
     * <dd>(new emitters and drivers initialize the mesh)
     * <dt>Drivers
     * <dd>(update the particles)
     * <dt>Sinks
     * <dd>(allowed to remove particles)
     * <dt>Emitter
     * <dd>(allowed to add particles)
     * </dl>
     * The AABB of the mesh is only recalculated if enabled with
     * {@link #setCalculateAABB(boolean)}.
     * @param deltaTime The delta time to update with. Should be the same as the difference between
     * the most recent value and the previous value provided to a relevant node controller
     * update().
     */
    public void updateParticles(float deltaTime) {

        // Emitters are initialized before drivers, and both before any updating. A driver can
        // therefore rely on attributes an emitter created.
        if (!mEmitterInit.isEmpty()) {
            for (int i = 0; i < mEmitterInit.size(); i++) {
                mEmitterInit.get(i).initParticles(mMesh);
            }
            // Clearing the queue ensures each emitter is initialized only once.
            mEmitterInit.clear();
        }

        if (!mDriverInit.isEmpty()) {
            for (int i = 0; i < mDriverInit.size(); i++) {
                mDriverInit.get(i).initParticles(mMesh);
            }
            mDriverInit.clear();
        }

        {   // Steady-State.
            int numDrivers = mDrivers.size();
            for (int i = 0; i < numDrivers; i++) {
                // Removal happens during the loop. Decrementing i and numDrivers revisits the
                // index that the next driver shifted into. For example, if B in [A,B,C] returns
                // false, the list becomes [A,C] and C is still updated in this pass.
                if (!mDrivers.get(i).updateParticles(deltaTime, mMesh)) {
                    // remove(int) removes by position, not by object. mDriverInit was already
                    // cleared above, so it needs no change.
                    mDrivers.remove(i);
                    numDrivers--;
                    i--;
                }
            }
        }

        {   // Sink / Removal.
            int numParticles = mMesh.getNumParticles();
            // Sinks are skipped on an empty mesh, so a sink that would return false stays until
            // particles exist.
            if (numParticles > 0) {
                int numSinks = mSinks.size();
                for (int i = 0; i < numSinks; i++) {
                    if (!mSinks.get(i).sinkParticles(mMesh)) {
                        mSinks.remove(i);
                        numSinks--;
                        i--;
                    }
                }

                int newNumParticles = mMesh.getNumParticles();
                // Only a net drop in particles is reported. Drivers get the range from
                // newNumParticles to the old count. For example, 10 particles dropping to 7 gives
                // start 7 and count 3.
                int diffParticles = numParticles - newNumParticles;
                if (diffParticles > 0) {
                    for (int i = 0; i < mDrivers.size(); i++) {
                        mDrivers.get(i).onRemovedParticles(mMesh, newNumParticles, diffParticles);
                    }
                }
            }
        }

        {   // Emitter / Add-buffer
            // start is read after the sinks have run, so new particles follow the survivors. For
            // example, 7 particles plus 5 emitted gives onNewParticles(mesh, 7, 5).
            int start = mMesh.getNumParticles();
            int numEmitters = mEmitters.size();
            for (int i = 0; i < numEmitters; i++) {
                if (!mEmitters.get(i).emitParticles(deltaTime, mMesh)) {
                    mEmitters.remove(i);
                    numEmitters--;
                    i--;
                }
            }

            // Drivers removed earlier in this update do not receive this notification.
            int numNewParticles = mMesh.getNumParticles() - start;
            if (numNewParticles > 0) {
                int numDrivers = mDrivers.size();
                for (int i = 0; i < numDrivers; i++) {
                    mDrivers.get(i).onNewParticles(mMesh, start, numNewParticles);
                }
            }

        }

        // The AABB is recalculated last, so it includes this frame's emitted particles and
        // excludes removed ones.
        if (mCalculateAABB) {
            mMesh.calculateAABB();
        }
    }
}
