package com.sonyericsson.scenic;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * A scene graph node containing geometry and material. Must not share Material
 * instances among several geometry node instances.
 */
public class GeometryNode extends SceneNode {
    /**
     * Java references to the mesh and material last passed to setMesh and setMaterial. getMesh()
     * and getMaterial() read from native, not from these fields. Both fields are set to null when
     * the node is released.
     */
    protected Material mMaterial;
    protected Mesh mMesh;

    /**
     * @param handle The native handle
     */
    private GeometryNode(long handle) {
        // Wraps an existing native node without setting a name, mesh or material. It is private,
        // so no code outside this class can use it.
        super(handle);
    }

    /**
     * Creates an empty geometry node
     */
    public GeometryNode() {
        this("", null, null);
    }

    /**
     * Creates a geometry node with a mesh and a material without setting a name
     * @param mesh The mesh to use
     * @param material The material to use
     */
    public GeometryNode(Mesh mesh, Material material) {
        this("", mesh, material);
    }

    /**
     * Creates an empty geometry node with given name
     * @param name The name
     */
    public GeometryNode(String name) {
        this(name, null, null);
    }

    /**
     * Creates a geometry node with a name and a mesh
     * @param name Name of the node
     * @param mesh The mesh to use
     */
    public GeometryNode(String name, Mesh mesh) {
        this(name, mesh, null);
    }

    /**
     * Creates a geometry node with name, mesh and material
     * @param name The node's name
     * @param mesh The mesh to use
     * @param material The material to use
     */
    public GeometryNode(String name, Mesh mesh, Material material) {
        // The native node is allocated first because the setters that follow are native calls on
        // it. A null mesh or material is passed straight to the setters, which is how the shorter
        // constructors build an empty node.
        this(alloc());
        setName(name);
        setMesh(mesh);
        setMaterial(material);
    }

    private native static long alloc();

    private native void _setMaterial(Material material);

    private native void _setMesh(Mesh mesh);

    /**
     * Sets the mesh to use for this Geometry
     * @param mesh the mesh
     */
    public void setMesh(Mesh mesh) {
        // The field is set first, then the native side, so both refer to the same mesh once this
        // returns normally.
        mMesh = mesh;
        _setMesh(mesh);
    }

    /**
     * Sets the material to use for this Geometry node
     * @param material the material
     */
    public void setMaterial(Material material) {
        mMaterial = material;
        _setMaterial(material);
    }

    /**
     * Returns the mesh used for this Geometry node
     * @return The mesh for this geometry node
     */
    public native Mesh getMesh();

    /**
     * Returns the material for this Geometry node
     * @return The material for this geometry node
     */
    public native Material getMaterial();

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.SceneNode#releaseNode()
     */
    @Override
    public void releaseNode() {
        // remove references to mesh and material
        if (!isReleased()) {
            setMesh(null);
            setMaterial(null);
        }
        // The mesh and material are cleared above, before this call, because super.releaseNode()
        // ends by calling release() on this node. The base class then releases the children before
        // this node.
        super.releaseNode();
    }

    /**
     * Returns the custom uniform specified at index. Will create it if not existing
     * @param index the index of the uniform, 0 - n-1 for n uniforms
     * @return the custom uniform, or if not found throws an exception
     */
    public native CustomUniform getCustomUniform(int index);

    /**
     * Returns the custom uniform specified by the given index. If 'create' is set to true, a new custom
     * uniform will be added if there is no current uniform for the given index.
     * @param index the index of the uniform, 0 - n-1 for n uniforms
     * @param create Whether to create a uniform if there is no current uniform at the given index
     * @return The custom uniform at the given index. If 'create' is false, then null will be returned if no custom
     * uniform exists at the given index.
     */
    public native CustomUniform getCustomUniform(int index, boolean create);

    /**
     * Returns the custom uniform specified by the given index.
     * @param index the index of the uniform, 0 - n-1 for n uniforms
     * @return The custom uniform at the given index, or null if no custom
     * uniform exists at the given index.
     */
    public native CustomUniform getCustomUniformByIndex(int index);

    /**
     * Returns the custom uniform with the given name. Will create it if not existing
     * @param name the name of the uniform
     * @return the custom uniform, or if not found throws an exception
     */
    public native CustomUniform getCustomUniform(String name);

    /**
     * Returns the custom uniform with the given name. If 'create' is set to true, a new custom
     * uniform will be added if there is no current uniform for the given name.
     * @param name The name of the uniform
     * @param create Whether to create a uniform if there is no current uniform with the given name
     * @return The custom uniform with the given name. If 'create' is false, then null will be returned if no custom
     * uniform exists with the given name.
     */
    public native CustomUniform getCustomUniform(String name, boolean create);

    /**
     * Fetches the number of custom uniforms for this Geometry node
     * @return The number of custom uniforms for this geometry node
     */
    public native int getNumCustomUniforms();

    @Override
    public String toString() {
        return super.toString() + "\n" + "Material: " + getMaterial() + "\n" + "Mesh: " + getMesh();
    }

}
