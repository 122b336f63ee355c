package com.sonyericsson.scenic.particle.domain;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Box for use in a ParticleSource.
 */
public class BoxDomain extends NativeClass implements VectorDomain {

    /**
     * Create a new BoxDomain instance.
     * @param pt Center of the box
     * @param halfLengths Half the extent of the box along each axis
     */
    public BoxDomain(Vector3 pt, Vector3 halfLengths) {
        // Java requires super(alloc()) first; init then passes the center and half lengths to the
        // new native object.
        super(alloc());
        init(pt, halfLengths);
    }

    /**
     * Wraps an existing native address; init is not called.
     */
    protected BoxDomain(long addr) {
        super(addr);
    }

    private static native long alloc();

    private native void init(Vector3 p, Vector3 c);

    @Override
    public native void genVectors(float[] data, int offset, int len, int count);

    @Override
    public native boolean isInside(float[] data, int offset, int len);
}
