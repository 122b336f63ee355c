/*
 * Wraps a rectangle held in native memory and given by four corner points. The native methods
 * store the corners and compute directions, width, height and center z. The no-argument getters
 * copy native results into vectors owned by this instance and return them, so each call to the
 * same getter overwrites the vector an earlier call returned.
 */
package com.sonyericsson.scenic.math;

import com.sonyericsson.scenic.util.NativeClass;

public class Rectangle extends NativeClass {
    private Vector3 mTl = new Vector3();
    private Vector3 mTr = new Vector3();
    private Vector3 mBr = new Vector3();
    private Vector3 mBl = new Vector3();
    private Vector3 mRight = new Vector3();
    private Vector3 mDown = new Vector3();

    protected Rectangle(long address) {
        super(address);
    }

    /**
     * Allocates the native rectangle through this() before set writes the four corners into it.
     */
    public Rectangle(Vector3 tl, Vector3 tr, Vector3 br, Vector3 bl) {
        this();
        set(tl, tr, br, bl);
    }

    public Rectangle() {
        this(alloc());
    }

    private static native long alloc();

    /**
     * Reads the other rectangle's corners through its own reused vectors and passes them in the
     * same top-left, top-right, bottom-right, bottom-left order that the native set expects.
     */
    public void set(Rectangle other) {
        set(other.getTopLeft(), other.getTopRight(), other.getBottomRight(), other.getBottomLeft());
    }

    public native float getCenterZ();

    public native float getHeight();

    public native float getWidth();

    public native void getRightDir(Vector3 result);

    public native void getDownDir(Vector3 result);

    public native void getTopLeft(Vector3 result);

    public native void getTopRight(Vector3 result);

    public native void getBottomRight(Vector3 result);

    public native void getBottomLeft(Vector3 result);

    public native void set(Vector3 tl, Vector3 tr, Vector3 br, Vector3 bl);

    public Vector3 getRightDir() {
        getRightDir(mRight);
        return mRight;
    }

    public Vector3 getDownDir() {
        getDownDir(mDown);
        return mDown;
    }

    public Vector3 getTopLeft() {
        getTopLeft(mTl);
        return mTl;
    }

    public Vector3 getTopRight() {
        getTopRight(mTr);
        return mTr;
    }

    public Vector3 getBottomRight() {
        getBottomRight(mBr);
        return mBr;
    }

    public Vector3 getBottomLeft() {
        getBottomLeft(mBl);
        return mBl;
    }

    @Override
    public String toString() {
        // Lists the bottom corners left first, unlike the corner order that set takes.
        return "TL: " + getTopLeft() + " TR: " + getTopRight() + " BL: " + getBottomLeft()
                + " BR: " + getBottomRight() + " CZ: " + getCenterZ() + " + WH: ("
                + getWidth() + " x " + getHeight() + ")";
    }

}
