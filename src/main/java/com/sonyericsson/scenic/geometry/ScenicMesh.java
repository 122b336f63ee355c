package com.sonyericsson.scenic.geometry;

/**
 * Extends mesh with a material index variable for vertex based models.
 */
public class ScenicMesh extends Mesh {
    /**
     * Stays 0 until setMaterialIndex is called. No range is checked.
     */
    private int mMaterialIndex;
    private String mName;

    public ScenicMesh(String name) {
        mName = name;
    }

    public ScenicMesh() {
    }

    public void setMaterialIndex(int idx) {
        mMaterialIndex = idx;
    }

    public int getMaterialIndex() {
        return mMaterialIndex;
    }

    /**
     * Null when the mesh was built with the no-argument constructor.
     */
    public String getName() {
        return mName;
    }
}
