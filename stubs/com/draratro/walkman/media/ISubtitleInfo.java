// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the subtitle streams of a track.
package com.draratro.walkman.media;

/**
 * Subtitle streams of a track.
 */
public interface ISubtitleInfo {

    /**
     * @return The number of streams
     */
    int getNumOfStream();

    /**
     * @param index The stream
     * @return Its language code
     */
    char[] getLanguageCode(int index);
}
