package com.sonyericsson.scenic.obj.loader;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of DataReference providing access to a file on the file system.
 */
public class DataFileReference implements DataReference {

    private final File mFile;
    private final String mUrl;
    /**
     * At most one stream is held; reopening closes the previous one. The XML parser reads from it.
     */
    private InputStream mInputStream;

    /**
     * The constructor.
     *
     * @param file the file to read
     * @param url the url the file was found under, optionally with a "#parameter"
     */
    public DataFileReference(File file, String url) {
        mFile = file;
        mUrl = url;
    }

    @Override
    public DataReference copy() {
        return new DataFileReference(mFile, mUrl);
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
        return mFile.length();
    }

    @Override
    public InputStream openRaw() {
        close();
        try {
            mInputStream = new FileInputStream(mFile);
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
     * Resolves a path relative to the directory of this file. "./" is dropped; a path starting
     * with "/" is already absolute.
     *
     * @param relpath the relative path
     * @return the absolute file path
     */
    @Override
    public String getAbsolutePath(String relpath) {
        if (relpath == null || relpath.startsWith("/")) {
            return relpath;
        }
        if (relpath.startsWith("./")) {
            relpath = relpath.substring(2);
        }
        File dir = mFile.getParentFile();
        return dir == null ? relpath : new File(dir, relpath).getAbsolutePath();
    }

    @Override
    public DataReference getAbsoluteReference(String relpath) {
        String fullpath = getAbsolutePath(relpath);
        if (fullpath == null) {
            return null;
        }
        File file = new File(ResourceLoader.parseUrlItem(fullpath));
        return file.exists() ? new DataFileReference(file, fullpath) : null;
    }

    @Override
    public int compareTo(DataReference other) {
        // Same order as DataResourceReference: by url, descending.
        return other.getUrl().compareTo(getUrl());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataFileReference && compareTo((DataFileReference) other) == 0;
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
