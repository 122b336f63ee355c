// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Sound-analysis data of a track, kept as its raw bytes.
 */
public class Smfmf {

    private final byte[] mData;

    Smfmf(byte[] data) {
        mData = data;
    }

    /**
     * @return The raw bytes
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData == null ? new byte[0] : mData);
    }

    /**
     * Merges older data into this one: this data wins, the older data fills in when this one is
     * empty.
     * @param older The data stored before
     * @return The merged data
     */
    public Smfmf merge(Smfmf older) {
        if ((mData == null || mData.length == 0) && older != null) {
            return older;
        }
        return this;
    }
}
