// Stand-in for the phone's scalable-display library (com.velnenor.graphics.scalabledisplay, not
// served by any registry): the physical panel resolution is the resolution the platform reports.
package com.velnenor.graphics.scalabledisplay;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Capabilities of the display panel.
 */
public final class DisplayPanelCapability {

    private DisplayPanelCapability() {
    }

    /**
     * Gets the physical resolution of a display, in its natural (portrait) orientation.
     *
     * @param displayId the display id.
     * @param outSize receives the width and height in pixels.
     */
    public static void getResolution(int displayId, Point outSize) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        outSize.set(width, height);
    }
}
