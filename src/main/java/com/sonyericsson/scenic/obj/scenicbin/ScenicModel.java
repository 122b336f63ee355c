package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;

import java.util.ArrayList;

/**
 * A 3D model data type.
 */
public class ScenicModel extends SceneNode {

    private ArrayList<GeometryNode> mGeometries = new ArrayList<GeometryNode>();

    /**
     * Constructor.
     * @param name the name of the model instance.
     */
    public ScenicModel(String name) {
        super(name);
    }

    /**
     * Add a geometry to the model, so it can later be retrieved.
     * @param geometry the geometry to add.
     */
    public void addGeometry(GeometryNode geometry) {
        mGeometries.add(geometry);
    }

    /**
     * Get a geometry by index.
     * @return the geometry at the given index.
     */
    public GeometryNode getGeometry(int i) {
        return mGeometries.get(i);
    }

    /**
     * Linear search that returns the first geometry with this name, or null. name must not be
     * null.
     */
    public GeometryNode getGeometry(String name) {
        for (int i = 0; i < mGeometries.size(); i++) {
            if (name.equals(mGeometries.get(i).getName())) {
                return mGeometries.get(i);
            }
        }
        return null;
    }
}
