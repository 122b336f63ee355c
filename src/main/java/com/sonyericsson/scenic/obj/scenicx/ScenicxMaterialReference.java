package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition;

/**
 * The ScenicxMaterialReference class is a concrete implementation of the ScenicxMaterialDefinition interface
 */
public class ScenicxMaterialReference implements ScenicxMaterialDefinition {
    /**
     * Names a material by root path and URL only. createMaterialInstance always returns null and
     * isReference returns true.
     */
    private String mUrlPath;
    private String mName;
    private String mUrl;

    /**
     * @param name The material name
     * @param path The material path
     * @param url The material URL
     */
    public ScenicxMaterialReference(String name, String path, String url) {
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
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mUrlPath;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public Material createMaterialInstance(ResourceLibrary library) {
        return null;
    }
}
