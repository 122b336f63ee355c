// Stand-in for the phone's illumination (LED) settings library (com.velnenor.settings.illumination,
// not served by any registry). Only the contract constant the album reads; no provider answers
// the URI on this device, so the album finds the setting unavailable.
package com.velnenor.settings.illumination;

import android.net.Uri;

/**
 * Contract of the illumination settings provider.
 */
public final class Illumination {

    /** Authority of the illumination settings provider. */
    public static final String AUTHORITY = "com.velnenor.settings.illumination";

    /** URI of the album's illumination setting (column "state", "ON" or "OFF"). */
    public static final Uri ALBUM_URI = Uri.parse("content://" + AUTHORITY + "/album");

    private Illumination() {
    }
}
