package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition;

/**
 * The ScenicxMeshReference class is a concrete implementation of the ScenicxMeshDefinition interface
 */
public class ScenicxMeshReference implements ScenicxMeshDefinition {
    /**
     * Names a mesh by root path and URL only. createMeshInstance always returns null and
     * isReference returns true.
     */
    private String mName;
    private String mUrlPath;
    private String mUrl;

    /**
     * @param name The mesh name
     * @param path The mesh path
     * @param url The mesh URL
     */
    public ScenicxMeshReference(String name, String path, String url) {
        // The second argument is the root path and the third the URL.
        mName = name;
        mUrl = url;
        mUrlPath = path;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mUrlPath;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public Mesh createMeshInstance(ResourceLibrary library) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }
}
