package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition;

/**
 * The ScenicxAnimationReference class is a concrete implementation of the ScenicxAnimationDefinition interface
 */
public class ScenicxAnimationReference implements ScenicxAnimationDefinition {
    /**
     * Names an animation by root path and URL only. It holds no keyframes, so
     * createAnimationInstance always returns null and isReference returns true.
     */
    private String mName;
    private String mUrl;
    private String mUrlPath;

    /**
     * @param name The name of the animation
     * @param urlPath The URL path
     * @param url The URL
     */
    public ScenicxAnimationReference(String name, String urlPath, String url) {
        // The second argument is the root path and the third the URL.
        mName = name;
        mUrl = url;
        mUrlPath = urlPath;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public TransformationPath createAnimationInstance(ResourceLibrary library) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mUrlPath;
    }
}
