/*
 * Mutable width-height pair compared by value and printed like 640x480.
 */
package com.velnenor.picnic.util;

public class Size {

    public int mWidth;
    public int mHeight;

    /**
     * Leaves both dimensions 0.
     */
    public Size() {
    }

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void set(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Size) {
            Size t = (Size)o;
            return mWidth == t.mWidth && mHeight == t.mHeight;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes; swapped dimensions such as 3x4 and 4x3 also collide, both
        // hashing to 7.
        return mWidth + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
