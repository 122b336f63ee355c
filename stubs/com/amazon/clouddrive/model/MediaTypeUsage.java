// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): bytes and count of one media type
package com.amazon.clouddrive.model;

/**
 * Bytes and number of files of one media type.
 */
public class MediaTypeUsage {

    private long mBytes;
    private long mCount;

    /** @return bytes used */
    public long getBytes() {
        return mBytes;
    }

    /** @param bytes bytes used */
    public void setBytes(long bytes) {
        mBytes = bytes;
    }

    /** @return number of files */
    public long getCount() {
        return mCount;
    }

    /** @param count number of files */
    public void setCount(long count) {
        mCount = count;
    }
}
