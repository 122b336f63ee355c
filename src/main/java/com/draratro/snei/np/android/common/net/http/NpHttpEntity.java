package com.draratro.snei.np.android.common.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entity of HTTP message.
 */
public abstract class NpHttpEntity {

    /** Content type. */
    private String mContentType = null;

    /**
     * Specifies Content type.
     * 
     * @param type Content type.
     */
    public void setContentType(final String type) {
        // This may stay null. NpHttpRequest then passes null as the Content-Type value.
        mContentType = type;
    }

    /**
     * Returns Content type.
     * Type comes from {@link #setContentType(String)}.
     * 
     * @return Content type.
     */
    public String getContentType() {
        // This is null until setContentType is called.
        return mContentType;
    }

    /**
     * Returns a input stream of content.
     * 
     * @return A content stream.
     */
    public abstract InputStream getContent();

    /**
     * Gets the content length value.
     * 
     * @return a content length.
     */
    public abstract long getContentLength();

    /**
     * Writes content of this entity to the given stream.
     * 
     * @param outstream OutputStream writes content to.
     * @throws IOException if an I/O exception occurs.
     */
    public abstract void writeTo(OutputStream outstream) throws IOException;
}
