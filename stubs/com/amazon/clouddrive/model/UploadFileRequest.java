// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks to store a file
package com.amazon.clouddrive.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks to store a file read from a stream.
 */
public class UploadFileRequest {

    private String mName;
    private final InputStream mInputStream;
    private final long mContentLength;
    private List<String> mParents = new ArrayList<>();
    private Map<String, Map<String, String>> mProperties;
    private Suppress mSuppress;

    /**
     * @param name the file name
     * @param inputStream the content
     * @param contentLength the length of the content in bytes
     */
    public UploadFileRequest(String name, InputStream inputStream, long contentLength) {
        mName = name;
        mInputStream = inputStream;
        mContentLength = contentLength;
    }

    /** @return the file name */
    public String getName() {
        return mName;
    }

    /** @param name the file name */
    public void setName(String name) {
        mName = name;
    }

    /** @return the content */
    public InputStream getInputStream() {
        return mInputStream;
    }

    /** @return the length of the content */
    public long getContentLength() {
        return mContentLength;
    }

    /** @return ids of the parent folders */
    public List<String> getParents() {
        return mParents;
    }

    /** @param parents ids of the parent folders */
    public void setParents(List<String> parents) {
        mParents = parents;
    }

    /** @return client properties, grouped by client name */
    public Map<String, Map<String, String>> getProperties() {
        return mProperties;
    }

    /** @param properties client properties, grouped by client name */
    public void setProperties(Map<String, Map<String, String>> properties) {
        mProperties = properties;
    }

    /** @return the check to skip, or null */
    public Suppress getSuppress() {
        return mSuppress;
    }

    /** @param suppress the check to skip */
    public void setSuppress(Suppress suppress) {
        mSuppress = suppress;
    }
}
