/*
 * Holds the name, root path and url of a shader defined elsewhere, for use inside a material. It
 * builds no program itself: createShaderInstance returns null, isReference reports true, and only
 * the name, url and root path describe it.
 */
package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * This class holds a reference to a scenicx shader.
 */
public class ScenicxShaderReference implements ScenicxShaderDefinition {

    private String mName;
    private String mUrl;
    private String mUrlPath;

    /**
     * With this constructor the root path stays null, so getRootPath returns null.
     */
    public ScenicxShaderReference(String name, String url) {
        mName = name;
        mUrl = url;
    }

    public ScenicxShaderReference(String name, String rootPath, String url) {
        mName = name;
        mUrlPath = rootPath;
        mUrl = url;
    }

    @Override
    public ShaderProgram createShaderInstance(ResourceLibrary parentLibrary) {
        return null;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getRootPath() {
        return mUrlPath;
    }
}
