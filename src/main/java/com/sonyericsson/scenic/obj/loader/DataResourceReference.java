package com.sonyericsson.scenic.obj.loader;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * An implementation of DataReference providing access to resources.
 */

public class DataResourceReference implements DataReference {

    private Resources mR;
    private int mRid;
    /**
     * At most one raw stream and one XML parser are held. Reopening either closes the previous
     * one.
     */
    private InputStream mInputStream;
    private XmlResourceParser mXmlParser;
    private String mUrl;
    private String mPckg;

    /**
     * The constructor.
     * 
     * @param url Url of the resource.
     * @param pckg Package name for the resource.
     * @param r Resources of the resource.
     * @param id Resource id
     */
    public DataResourceReference(String url, String pckg, Resources r, int id) {
        mUrl = url;
        mR = r;
        mRid = id;
        mPckg = pckg;
    }

    /**
     * The constructor.
     * 
     * @param r Resource
     * @param id Resource id
     */
    public DataResourceReference(Resources r, int id) {
        mUrl = "";
        mR = r;
        mRid = id;
        mPckg = "";
    }

    /**
     * The resources connected to this object.
     * 
     * @return The resources connected to this object.
     */
    public Resources getResources() {
        return mR;
    }

    /**
     * The resource id connected to this object.
     * 
     * @return The resource id connected to this object as an int.
     */
    public int getResourceId() {
        return mRid;
    }

    /**
     * Used for getting/creating a deep copy of a DataResourceReference.
     * 
     * @return A cloned object of this object.
     */
    @Override
    public DataReference copy() {
        // Carries url, package, resources and id but no open stream or parser, so the copy starts
        // with nothing open.
        return new DataResourceReference(mUrl, mPckg, mR, mRid);
    }

    /**
     * Cleans up connections to resource.
     */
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

        if (mXmlParser != null) {
            mXmlParser.close();
            mXmlParser = null;
        }
    }

    /**
     * Get resource url.
     * 
     * @return the url as a String
     */
    @Override
    public String getUrl() {
        return mUrl;
    }

    /**
     * Open a stream for the raw resource data.
     * 
     * @return InputStream for the resource.
     */
    @Override
    public InputStream openRaw() {
        // Callers must stop using a stream from an earlier openRaw call once this runs, because
        // that stream gets closed here.
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mInputStream = mR.openRawResource(mRid);
        return mInputStream;
    }

    /**
     * Open a parser for XML resources.
     * 
     * @return Parser for the resource.
     */
    @Override
    public XmlPullParser openXml() {
        // Same rule as openRaw: an earlier parser is closed before a new one is handed out.
        if (mXmlParser != null) {
            mXmlParser.close();
        }

        mXmlParser = mR.getXml(mRid);
        return mXmlParser;
    }

    @Override
    public long getSize() {
        // The size is never known for resources; always 0.
        return 0;
    }

    /**
     * Gets the resource path relative to your resource.
     * 
     * @param relpath the relative path.
     * @return The absolute path.
     */
    @Override
    public String getAbsolutePath(String relpath) {
        // Used to get path relative to this reference
        if (mUrl != null && relpath != null) {
            // Example: url "scenes/main.xml" with "./textures/wood.png" gives "textures/wood.png",
            // then "textures/wood", then "scenes/textures/wood".
            if (relpath.startsWith("./")) {
                relpath = relpath.substring(2);
            } else if (relpath.startsWith("/")) {
                relpath = relpath.substring(1);
            }

            // Cuts at the first dot, not the last, so "a.b.png" becomes "a".
            int dotindex = relpath.indexOf('.');
            if (dotindex != -1) {
                relpath = relpath.substring(0, dotindex);
            }

            // A url without a slash has no directory, so the trimmed relpath is returned alone.
            int slashindex = mUrl.lastIndexOf('/');
            if (slashindex == -1) {
                return relpath;
            } else {
                return mUrl.substring(0, slashindex + 1) + relpath;
            }
        }

        // A null url or null relpath returns relpath as given, possibly null.
        return relpath;
    }

    /**
     * Get absolute reference for a relative path, within the resources.
     * 
     * @param relpath The relative path
     * @return The absolute reference
     */
    @Override
    public DataReference getAbsoluteReference(String relpath) {
        String fullpath = getAbsolutePath(relpath);
        // With a null default type the name must carry its type, as in "drawable/wood". Zero means
        // no such resource.
        int id = mR.getIdentifier(fullpath, null, mPckg);
        if (id != 0) {
            return new DataResourceReference(relpath, mPckg, mR, id);
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(DataReference other) {
        // Order is by url alone, with the arguments reversed, so it sorts descending. A null url
        // throws.
        return other.getUrl().compareTo(getUrl());
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DataResourceReference) {
            DataResourceReference fr = (DataResourceReference) other;
            return compareTo(fr) == 0;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also compares urls only.
        return getUrl().hashCode();
    }
}
