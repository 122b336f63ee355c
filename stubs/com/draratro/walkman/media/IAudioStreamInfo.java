// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the audio streams of a track.
package com.draratro.walkman.media;

/**
 * Audio streams of a track.
 */
public interface IAudioStreamInfo {

    /**
     * @return The number of streams
     */
    int getNumOfStream();

    /**
     * @param index The stream
     * @return Its language code
     */
    char[] getStreamLanguage(int index);
}
