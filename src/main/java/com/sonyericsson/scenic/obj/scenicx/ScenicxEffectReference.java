package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.fx.Effect;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition;

/**
 * The ScenicxEffectReference class is a concrete implementation of the ScenicxEffectDefinition interface
 */
public class ScenicxEffectReference implements ScenicxEffectDefinition {

    /**
     * Names an effect by root path and URL only. createEffectInstance always returns null and
     * isReference returns true.
     */
    private String mName;
    private String mPath;
    private String mUrl;

    /**
     * @param name The effect name
     * @param path The effect path
     * @param url The effect URL
     */
    public ScenicxEffectReference(String name, String path, String url) {
        // The second argument is the root path and the third the URL.
        mName = name;
        mPath = path;
        mUrl = url;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mPath;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public Effect createEffectInstance(ResourceLibrary library) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }
}
