package com.velnenor.somcmediarouter.provider.playerservice;

/**
 * Dlna necessary information is provided by {@link DlnaCompat}.
 */
public interface DlnaCompat {
    /** Key name for udn (device identifier). */
    String EXTRA_DEVICE_UDN = "com.sonyericsson.dlna.intent.extra.DEVICE_UDN";

    /** Key name for friendly name (device name). */
    String EXTRA_DEVICE_FRIENDLY_NAME = "com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME";

    /** Key name for Boolean value indicating whether this player's 
     * performance is preferred or not. */
    String EXTRA_PERFORMANCE_PREFERRED = 
            "com.sonyericsson.dlna.intent.extra.PERFORMANCE_PREFERRED";
}
