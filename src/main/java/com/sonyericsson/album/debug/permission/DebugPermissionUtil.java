package com.sonyericsson.album.debug.permission;

import android.content.pm.PermissionInfo;
import android.graphics.Color;

/**
 * Utility class for permissions.
 */
public final class DebugPermissionUtil {

    /**
     * Private default constructor to prevent instantiation of utility class.
     */
    private DebugPermissionUtil() {
    }

    /**
     * Gets the color for the specified protection level.
     *
     * @param protectionLevel The protection level.
     * @return The color.
     */
    public static int getColor(ProtectionLevel protectionLevel) {
        // Any level not listed, including UNKNOWN, is shown in cyan. A null level makes this
        // switch throw a NullPointerException.
        switch (protectionLevel) {
            case DANGEROUS:
                return Color.LTGRAY;
            case NORMAL:
                return Color.BLACK;
            case SIGNATURE:
                return Color.DKGRAY;
            case SIGNATURE_OR_SYSTEM:
                return Color.YELLOW;
            default:
                return Color.CYAN;
        }
    }

    /**
     * Gets the protection level as a string.
     *
     * @param protectionLevel The protection level.
     * @return The protection level as a string.
     */
    public static String getProtectionLevelString(ProtectionLevel protectionLevel) {
        // UNKNOWN falls to the default and reads "Permission not found: UNKNOWN".
        switch (protectionLevel) {
            case DANGEROUS:
                return "Dangerous";
            case NORMAL:
                return "Normal";
            case SIGNATURE:
                return "Signature";
            case SIGNATURE_OR_SYSTEM:
                return "SignareOrSystem";
            default:
                return "Permission not found: " + protectionLevel;
        }
    }

    /**
     * Converts an int representing a protection level to a ProtectionLevel.
     *
     * @param protectionIntLevel The int representing a protection level.
     * @return The protection level.
     */
    public static ProtectionLevel convertToProtectionLevel(final int protectionIntLevel) {
        // Only the base levels and the two extra values below are recognised. Any other value,
        // including a base level combined with other bits, is shown as NORMAL. UNKNOWN is never
        // returned from here.
        switch (protectionIntLevel) {
            case PermissionInfo.PROTECTION_NORMAL:
                return ProtectionLevel.NORMAL;
            case PermissionInfo.PROTECTION_DANGEROUS:
                return ProtectionLevel.DANGEROUS;
            case PermissionInfo.PROTECTION_SIGNATURE:
                return ProtectionLevel.SIGNATURE;
            case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
            // These raw values are kept as they stand and count as SIGNATURE_OR_SYSTEM.
            case 0x12:
            case 0x32:
                return ProtectionLevel.SIGNATURE_OR_SYSTEM;
            default:
                return ProtectionLevel.NORMAL;
        }
    }
}
