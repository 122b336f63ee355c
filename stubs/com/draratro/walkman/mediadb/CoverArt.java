// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An image (cover art or artist image) kept as its encoded bytes, or as the URL it comes from.
 */
public class CoverArt {

    private final byte[] mData;
    private final String mUrl;

    CoverArt(byte[] data, String url) {
        mData = data;
        mUrl = url;
    }

    /**
     * @return The encoded image bytes, or null for an image known only by its URL
     */
    public InputStream getRawDataInputStream() {
        return mData == null ? null : new ByteArrayInputStream(mData);
    }
}
