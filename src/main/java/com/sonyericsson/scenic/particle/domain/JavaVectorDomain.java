/*
 * Exposes a VectorDomain whose vector generation and inside tests run in native code, behind a
 * handle held by NativeClass.
 */
package com.sonyericsson.scenic.particle.domain;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * Base class for Java implementations of VectorDomain.
 */
class JavaVectorDomain extends NativeClass implements VectorDomain {

    protected JavaVectorDomain(long addr) {
        super(addr);
    }

    /**
     * Allocates a new native object and passes its address to NativeClass.
     */
    public JavaVectorDomain() {
        super(alloc());
    }

    private static native long alloc();

    @Override
    public native void genVectors(float[] data, int offset, int len, int count);

    @Override
    public native boolean isInside(float[] data, int offset, int len);

}
