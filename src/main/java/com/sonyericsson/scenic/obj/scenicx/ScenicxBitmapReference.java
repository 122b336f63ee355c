package com.sonyericsson.scenic.obj.scenicx;

import android.graphics.Bitmap;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition;

/**
 * The ScenicxBitmapReference class is a concrete implementation of the ScenicxBitmapDefinition interface
 */
public class ScenicxBitmapReference implements ScenicxBitmapDefinition {

    /**
     * Names a bitmap by root path and URL only. createBitmapInstance always returns null and
     * isReference returns true.
     */
    private String mName;
    private String mUrl;
    private String mUrlPath;

    /**
     * @param name The name of the bitmap
     * @param urlPath The URL path
     * @param url The URL
     */
    public ScenicxBitmapReference(String name, String urlPath, String url) {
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
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return mUrlPath;
    }

    @Override
    public Bitmap createBitmapInstance(ResourceLibrary library) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return true;
    }
}
