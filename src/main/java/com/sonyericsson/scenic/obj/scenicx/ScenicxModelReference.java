package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition;

/**
 * The ScenicxModelReference class is a concrete implementation of the ScenicxModelDefinition interface
 */
public class ScenicxModelReference implements ScenicxModelDefinition {
    /**
     * Names a model by root path and URL only. createModelInstance always returns null and
     * isReference returns true.
     */
    private String mName;
    private String mUrlPath;
    private String mUrl;

    /**
     * @param name The name of the model
     * @param urlPath The url path of the model
     * @param url The url of the model
     */
    public ScenicxModelReference(String name, String urlPath, String url) {
        // The second argument is the root path and the third the URL.
        mName = name;
        mUrl = url;
        mUrlPath = urlPath;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mUrlPath;
    }

    @Override
    public ScenicxObject createModelInstance(ResourceLibrary library) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }
}
