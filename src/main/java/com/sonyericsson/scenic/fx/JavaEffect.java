package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * An effect implemented in Java. Please see the Effect interface for details.
 */
public class JavaEffect extends NativeClass implements Effect {

    /**
     * Constructors are private and reached only through JNI. The native pointer ties this object
     * to its native effect, and onRender runs in native code.
     */
    @SuppressWarnings("unused")
    private JavaEffect() {
        // Not used, only needed for JNI.
    }

    @SuppressWarnings("unused")
    private JavaEffect(long nativePointer) {
        super(nativePointer);
    }
    @Override
    public native void onRender(Camera camera, GeometryNode geometryNode, Mesh mesh, Material material,
            RenderState renderState);

}
