package com.sonyericsson.album.debug.monkey;

/**
 * Enum for monkey settings.
 */
public enum MonkeySetting {
    /** Disable ability to create shortcut. */
    CREATE_SHORTCUTS,
    /** Delete option. */
    DELETE,
    /** Service disconnection. */
    DISCONNECT_SERVICE
}
