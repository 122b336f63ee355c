package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * The implementation of a Traverser that traverses a scenegraph. The actual "traversal" part is done
 * in the native implementation, this object only provides hooks to set parameters and retrieve a
 * list of GeometryNodes after the traversal is done.
 *
 * @hide
 */
public class DefaultTraverser extends NativeClass implements Traverser {
    // Flags for setEnabled().
    public static final int DEPTH_SORT = 1 << 0;
    /**
     * The flags are distinct bits, so they can be combined: DEPTH_SORT | FRUSTUM_CULL is 3 and
     * addresses both.
     */
    public static final int FRUSTUM_CULL = 1 << 1;

    protected DefaultTraverser(long ptr) {
        super(ptr);
    }

    public DefaultTraverser() {
        this(alloc());
    }

    private static native long alloc();

    /**
     * Result items come from a traversal; read them only after traverse() has run.
     */
    @Override
    public native int getNumResultItems();

    @Override
    public native GeometryNode getResultItem(int idx);

    /**
     * flags is a mask of the bits above, and enable applies to every bit set in it.
     */
    public native void setEnabled(int flags, boolean enable);

    @Override
    public native void traverse(SceneNode startNode, Camera camera);
}
