// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * Builds rich metadata to store in the media database.
 */
public final class RichMetadataFactory {

    private RichMetadataFactory() {
    }

    /**
     * @param data The encoded image
     * @return The cover art
     */
    public static CoverArt createCoverArt(byte[] data) {
        return new CoverArt(data, null);
    }

    /**
     * @param url Where the image comes from
     * @return The cover art
     */
    public static CoverArt createCoverArt(String url) {
        return new CoverArt(null, url);
    }

    /**
     * @param data The raw bytes
     * @return The sound-analysis data
     */
    public static Smfmf createSmfmf(byte[] data) {
        return new Smfmf(data);
    }
}
