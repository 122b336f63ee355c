// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the settings of a player.
package com.draratro.walkman.media;

/**
 * Settings of a player.
 */
public class PlayerConfig {

    private boolean mHandlingAudioFocusOn = true;
    private boolean mPauseOnHeadPhoneRemoval = true;

    /**
     * @param on Whether the player handles audio focus itself
     */
    public void setHandlingAudioFocusOn(boolean on) {
        mHandlingAudioFocusOn = on;
    }

    /**
     * @param pause Whether the player pauses when headphones are removed
     */
    public void setPauseOnHeadPhoneRemoval(boolean pause) {
        mPauseOnHeadPhoneRemoval = pause;
    }
}
