package com.sonyericsson.album.nfc;

import android.content.Intent;

/**
 * Helper class for creating intents to NFC Handover Service.
 */
public class HandoverServiceCommand {
    private static final String HANDOVER_SERVICE_PACKAGE_NAME = "com.sonyericsson.nfc";
    /**
     * The class name comes out as the package followed by ".handover.HandoverService".
     */
    private static final String HANDOVER_SERVICE_CLASS_NAME = HANDOVER_SERVICE_PACKAGE_NAME + ".handover."
            + "HandoverService";

    /**
     * Returns {@link Intent} for starting the Handover Service.
     * @return {@link Intent} without any mime type or intent data - just class name
     */
    public static Intent getServiceIntent() {
        // An explicit intent by package and class; it resolves only where that package is
        // installed.
        return new Intent().setClassName(HANDOVER_SERVICE_PACKAGE_NAME, HANDOVER_SERVICE_CLASS_NAME);
    }
}
