package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition;

/**
 * The ScenicxNodeReference class is a concrete implementation of the ScenicxNodeDefinition interface
 */
public class ScenicxNodeReference implements ScenicxNodeDefinition {
    /**
     * Names a node by root path and URL only. createNodeInstance always returns null and
     * isReference returns true.
     */
    private String mUrlPath;
    private String mName;
    private String mUrl;

    /**
     * @param name The node name
     * @param path The node path
     * @param url The node URL
     */
    public ScenicxNodeReference(String name, String path, String url) {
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
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mUrlPath;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public ScenicxObject createNodeInstance(ResourceLibrary library) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }
}
