package com.sonyericsson.album.debug.permission;

/**
 * Enum class for different protection levels.
 */
public enum ProtectionLevel {
    /**
     * Declaration order is the display order, because the permission list is sorted by ordinal.
     * UNKNOWN therefore stays last.
     */
    NORMAL,
    SIGNATURE,
    SIGNATURE_OR_SYSTEM,
    DANGEROUS,
    UNKNOWN
}
