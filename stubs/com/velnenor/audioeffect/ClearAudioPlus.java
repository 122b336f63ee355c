// Stand-in for the phone's ClearAudio+ audio effect service (com.velnenor.audioeffect, not served by any
// registry): only the members the player calls; it answers as a phone without the effect would.
package com.velnenor.audioeffect;

import android.content.Context;

/**
 * Stand-in for the phone's ClearAudio+ sound effect setting.
 */
public class ClearAudioPlus {

    /**
     * @param context a context
     */
    public ClearAudioPlus(Context context) {
    }

    /**
     * @return whether the user turned ClearAudio+ on for the whole phone; never, since the effect
     *         is not present here
     */
    public boolean isGlobalSetting() {
        return false;
    }
}
