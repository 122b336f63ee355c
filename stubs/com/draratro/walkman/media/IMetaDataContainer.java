// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): holds one piece of metadata.
package com.draratro.walkman.media;

/**
 * Holds one piece of metadata of a track.
 */
public interface IMetaDataContainer {

    /**
     * @return The metadata as its own interface (e.g. {@link ISubtitleInfo})
     */
    Object asMetaInterface();
}
