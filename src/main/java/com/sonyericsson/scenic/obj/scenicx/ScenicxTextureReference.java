/*
 * Records a texture that lives elsewhere by its name, root path and url. It never creates a
 * texture, since createTextureInstance returns null, and it marks itself as a reference so those
 * three strings are what identify it.
 */
package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;
import com.sonyericsson.scenic.texture.Texture;

/**
 * This class holds a reference to a scenicx texture.
 */
public class ScenicxTextureReference implements ScenicxTextureDefinition {

    private String mName;
    private String mUrl;
    private String mUrlPath;

    /**
     * The first argument becomes the name that getName returns.
     */
    public ScenicxTextureReference(String lib, String urlPath, String url) {
        mName = lib;
        mUrlPath = urlPath;
        mUrl = url;
    }

    @Override
    public Texture createTextureInstance(ResourceLibrary parentLibrary) {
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
