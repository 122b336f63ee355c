package com.sonyericsson.scenic.graphicsdata.texture;

import com.sonyericsson.scenic.util.NativeClass;

/**
 * A texture data object whose loading is implemented in native code.
 * <p>
 * NOTE: This class can not be constructed from the Java side!
 * </p>
 */
public class JavaTextureData extends NativeClass implements TextureData {

    /**
     * Constructs a JavaTextureData object. NOTE: Should not be used manually!
     */
    private JavaTextureData() {
    }

    /**
     * Constructs a JavaTextureData object from the given native pointer. NOTE: Should not be used
     * manually!
     */
    private JavaTextureData(long nativePointer) {
        // Wraps an existing native object. Both constructors are private, so instances come only
        // from this class or from native code.
        super(nativePointer);
    }

    /** {@inheritDoc} */
    @Override
    public native void loadTextureData(TextureLoaderContext textureData);

}
