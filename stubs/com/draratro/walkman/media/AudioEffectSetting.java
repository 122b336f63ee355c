// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the audio effect setting of the output.
package com.draratro.walkman.media;

/**
 * The audio effect setting of the output.
 */
public class AudioEffectSetting {
}
