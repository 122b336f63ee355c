package com.sonyericsson.scenic.obj.loader;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of DataReference providing access to a file in the application's assets. The
 * url may carry a '#' parameter, which is not part of the asset name.
 */
public class DataAssetReference implements DataReference {

    private final String mUrl;
    private final AssetManager mAssets;
    /**
     * At most one stream is held; reopening closes the previous one. The XML parser reads from it.
     */
    private InputStream mInputStream;

    /**
     * The constructor.
     *
     * @param url the asset path, optionally followed by "#parameter"
     * @param assets the asset manager to read from
     */
    public DataAssetReference(String url, AssetManager assets) {
        mUrl = url;
        mAssets = assets;
    }

    @Override
    public DataReference copy() {
        return new DataAssetReference(mUrl, mAssets);
    }

    @Override
    public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public long getSize() {
        try {
            AssetFileDescriptor fd = mAssets.openFd(ResourceLoader.parseUrlItem(mUrl));
            try {
                return fd.getLength();
            } finally {
                try {
                    fd.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Compressed assets have no file descriptor, so their size is not known.
            return 0;
        }
    }

    @Override
    public InputStream openRaw() {
        close();
        try {
            mInputStream = mAssets.open(ResourceLoader.parseUrlItem(mUrl));
        } catch (IOException e) {
            mInputStream = null;
        }
        return mInputStream;
    }

    @Override
    public XmlPullParser openXml() {
        InputStream stream = openRaw();
        if (stream == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            return parser;
        } catch (XmlPullParserException e) {
            close();
            return null;
        }
    }

    /**
     * Resolves a path relative to the directory of this asset. "./" and a leading "/" are
     * dropped, so "scenes/main.xml" with "./textures/wood.png" gives "scenes/textures/wood.png".
     *
     * @param relpath the relative path
     * @return the asset path
     */
    @Override
    public String getAbsolutePath(String relpath) {
        if (mUrl == null || relpath == null) {
            return relpath;
        }
        if (relpath.startsWith("./")) {
            relpath = relpath.substring(2);
        } else if (relpath.startsWith("/")) {
            relpath = relpath.substring(1);
        }
        String item = ResourceLoader.parseUrlItem(mUrl);
        int slashindex = item.lastIndexOf('/');
        return slashindex == -1 ? relpath : item.substring(0, slashindex + 1) + relpath;
    }

    @Override
    public DataReference getAbsoluteReference(String relpath) {
        String fullpath = getAbsolutePath(relpath);
        if (fullpath == null) {
            return null;
        }
        try {
            InputStream stream = mAssets.open(ResourceLoader.parseUrlItem(fullpath));
            stream.close();
            return new DataAssetReference(fullpath, mAssets);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int compareTo(DataReference other) {
        // Same order as DataResourceReference: by url, descending.
        return other.getUrl().compareTo(getUrl());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataAssetReference && compareTo((DataAssetReference) other) == 0;
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
