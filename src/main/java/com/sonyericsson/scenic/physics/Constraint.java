package com.sonyericsson.scenic.physics;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * A base class that defines a constraint which keeps a set of rigid bodies in a specific
 * relationship. Only the subclasses should be instantiated directly.
 *
 * @see HingeConstraint
 */
public abstract class Constraint extends NativeClass {
    /**
     * Constructor. Takes a native pointer as a parameter.
     *
     * @param addr Native address to the native object.
     */
    protected Constraint(long addr) {
        // Subclasses pass the address from their own native alloc(). This base class adds no state
        // of its own.
        super(addr);
    }
}
