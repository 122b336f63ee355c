// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the repeat setting of a player.
package com.draratro.walkman.media;

/**
 * Sets how a player repeats.
 */
public interface IRepeater {

    /**
     * Repeat modes.
     */
    enum RepeatMode {
        /** Play the track once. */
        ONE,
        /** Repeat the track. */
        ONE_REPEAT
    }

    /**
     * @param mode The repeat mode
     */
    void setRepeatMode(RepeatMode mode);
}
