package com.sonyericsson.scenic.obj.loader;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * DataReference is an interface which specifies APIs needed for loading files, assets, resources.
 */
public interface DataReference extends Comparable<DataReference> {

    /**
     * Used for getting/creating a deep copy of a DataReference.
     * 
     * @return A cloned object of this object.
     */
    public DataReference copy();

    /**
     * Clean up and close on-going read-streams.
     */
    public void close();

    /**
     * Get resource url.
     * 
     * @return the url
     */
    public String getUrl();

    /**
     * The size of the file if known.
     * 
     * @return the size of the file
     */
    public long getSize();

    /**
     * Opens an input stream to any raw resource.
     * 
     * @return a new instance of an InputStream.
     */
    public InputStream openRaw();

    /**
     * Opens an input stream to any XML resource.
     * 
     * @return a new instance of XmlPullParser.
     */
    public XmlPullParser openXml();

    /**
     * Retrieves the absolute resource path for a certain file path, relative to this DataReference.
     * 
     * @param relpath The file path.
     * @return The absolute path.
     */
    public String getAbsolutePath(String relpath);

    /**
     * Retrieves the absolute resource reference for a certain file path, relative to this
     * DataReference.
     * 
     * @param relpath The file path.
     * @return The absolute resource reference.
     */
    public DataReference getAbsoluteReference(String relpath);
}
