package com.prirevik.album;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface that can be implemented by a Uri to enable efficient stream access to the Uri.
 */
public interface StreamDataResource {

    /**
     * Locks the underlying stream and returns the InputStream. After the BitmapLoader is done
     * decoding the stream (and does not wish to access it again) it unlocks it by calling
     * {@link #unlock()}.
     * 
     * @return The InputStream that is used to read this resource.
     * @throws IOException
     */
    public InputStream lock() throws IOException;

    /**
     * Unlocks the underlying stream and make the Uri available for content providers.
     */
    public void unlock();

}
