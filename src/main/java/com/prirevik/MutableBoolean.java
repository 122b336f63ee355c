/*
 * Holds one boolean that can be changed after construction, false by default; loaders take it as a
 * cancellation flag.
 */
package com.prirevik;

/**
 * A mutable boolean value implementation.
 */
public class MutableBoolean {
    
    private boolean mValue;
    
    public MutableBoolean() {
        mValue = false;
    }
    
    public MutableBoolean(boolean value) {
        mValue = value;
    }
    
    public void set(boolean value) {
        mValue = value;
    }
    
    public boolean value() {
        return mValue;
    }

}
