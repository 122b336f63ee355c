package com.sonyericsson.scenic.util;

/**
 * Representation of Native Object.
 *
 * This class encapsulate an object on native side. When the object is
 * dereferenced from java side, and finalized the native object it points
 * to will be deleted.
 *
 * Classes inheriting from this MUST provide an interface allowing them to
 * be constructed with a long that contains an address to a native object.
 * This can be a private constructor. This constructor MUST call
 * {@link NativeClass#NativeClass(long)}.
 */
public class NativeClass {

    /** Long that represents native object */
    private long mNativeAddress = 0;

    /**
     * Constructs an empty NativeClass pointing to an invalid native resource.
     */
    public NativeClass() {
    }

    /**
     * Maps a class to a native resource, addressed by
     * <code>nativeAddress</code>.
     *
     * PRECONDITIONS:
     * <code>nativeAddress</code> should be a valid pointer.
     *
     * @param nativeAddress The address to the native resource this object
     *            represents.
     */
    public NativeClass(long nativeAddress) {
        // The address must be stored before init(), which runs natively against this object.
        mNativeAddress = nativeAddress;
        init();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // After release(), this call gets address 0.
        free(mNativeAddress);
        mNativeAddress = 0;
    }

    /**
     * Fetch the java-to-native Address.
     *
     * @return The address of the mapped native resource.
     */
    public long getNativeAddress() {
        return mNativeAddress;
    }

    /**
     * @return true if the native object has been released, or was never
     *         mapped.
     */
    public boolean isReleased() {
        // Also true for objects built with the no-argument constructor.
        return mNativeAddress == 0;
    }

    /**
     * Deletes native object. This method is equivalent to calling
     * finalize. As such, SHOULD NOT be used under normal circumstances.
     */
    public void release() {
        // Clears the address so isReleased() reports true afterwards.
        free(mNativeAddress);
        mNativeAddress = 0;
    }

    /**
     * Initializes native class.
     */
    private native void init();

    /**
     * Cleans up resources used by specified object.
     *
     * @param nativeAddress The address of the resource to free.
     */
    private native static void free(long nativeAddress);

}
