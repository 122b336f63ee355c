package com.sonyericsson.scenic.particle.util;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * This class can be used when performing particle to particle interactions. Particles are
 * sorted in a 3D grid, so a particle can ask a question like "what particles are close to me".
 * A 3D range has to be set up describing the size of the particle system. Then for each particle
 * in the mesh, use add() to map it to a spot in the "grid"
 *
 */
public class LocalityQuery extends NativeClass {

    /**
     * Set up a big enough 3D (hash) space, to map particles to a grid.
     *
     * @param origin the corner for the grid.
     * @param sizes the size of the grid.
     * @param divx number of bins in the x direction.
     * @param divy number of bins in the y direction.
     * @param divz number of bins in the z direction.
     */
    public LocalityQuery(Vector3 origin, Vector3 sizes, int divx, int divy, int divz) {
        // Allocation comes before init, so the grid is set up on an existing native object.
        this(alloc());
        // The grid's bounds and bin counts are fixed here; points are added afterwards with add().
        init(origin, sizes, divx, divy, divz);
    }

    /**
     * Construct using a handle. Used when interpreting native data.
     *
     * @param addr native handle.
     */
    protected LocalityQuery(long addr) {
        // Wraps existing native data; init is not called, so the grid keeps whatever setup it
        // already has.
        super(addr);
    }

    /**
     * Returns the handle for a new native grid, which is passed to NativeClass.
     */
    private static native long alloc();

    /**
     * Origin is one corner and sizes the extent, split into divx by divy by divz bins. For
     * example, a size of 10 along x with divx 5 gives bins 2 units wide.
     */
    private native void init(Vector3 origin, Vector3 sizes, int divx, int divy, int divz);

    /**
     * Adds a point, e.g. a new particle, with a unique id.
     *
     * @param xyz the position as 3 floats
     * @return the number of points (including the new one)
     */
    public native int add(Vector3 xyz);

    /**
     * Adds a point, e.g. a new particle, with a unique id.
     *
     * @param xyz the position as 3 floats
     * @return the number of points (including the new one)
     */
    public native int add(float[] xyz, int offset, int count);

    /**
     * Updates the position of a point (particle).
     *
     * @param xyz the position (vector3) to update to.
     * @param idx the index to update.
     */
    public native void set(float[] xyz, int offset, int idx);

    /**
     * Remove an item, as well as place a new index at their old position.
     *
     * @param indexTo index in data to place their index.
     * @param indexFrom index of removed index.
     */
    public native void remove(int indexTo, int indexFrom);

    /**
     * Get the size of the locality grid.
     *
     * @return the number of points.
     */
    public native int getSize();

    /**
     * Find all the points (particles), within a radius.
     *
     * @param xyz from this point.
     * @param radius within this radius.
     * @param resultIndices array where to place the result (the index found).
     * @return the number of particles found
     */
    public int findInRadius(Vector3 xyz, float radius, int[] resultIndices) {
        // Delegates to the float array version, reading the vector's three floats from offset 0.
        // The return value is the number of indices written to resultIndices.
        return findInRadius(xyz.getVector(), 0, radius, resultIndices);
    }

    /**
     * Find all the points (particles), within a radius.
     *
     * @param xyz from this point.
     * @param radius within this radius.
     * @param resultIndex array where to place the result (the index found).
     * @return the number of particles found
     */
    public native int findInRadius(float[] xyz, int offset, float radius, int[] resultIndex);

    /**
     * This grid knows nothing about particles*, so for better performance, given an index etc.
     * the correct query can be done.
     *
     * @param pos the position.
     */
    public int findNearestNeighbor(Vector3 pos, float limit) {
        // Delegates to the float array version at offset 0, passing limit as the search radius.
        return findNearestNeighbor(pos.getVector(), 0, limit);
    }

    /**
     * This grid knows nothing about particles*, so for better performance, given an index etc.
     * the correct query can be done.
     *
     * @param xyz the position as 3 floats
     */
    public native int findNearestNeighbor(float[] xyz, int offset, float radius);

    /**
     * This grid knows nothing about particles*, so for better performance, given an index etc.
     * the correct query can be done.
     *
     * @param index Index of the data, i.e. the order in data where each item is added.
     */
    public native int findNearestNeighbor(int index, float radius);
}
