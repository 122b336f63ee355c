/*
 * Holds PlayOn debug settings as static members of a class that cannot be instantiated. The render
 * capability lives only in a static field, so it starts as DEFAULT in each process, and
 * hasUserForced4KTV reports whether it equals FORCE_4K.
 */
package com.sonyericsson.album.debug.playon;

import android.content.Context;

import com.sonyericsson.album.playon.PlayOnAvailabilityManager;

/**
 * Utility class for user made PlayOn debug settings.
 */
public final class PlayOnUtils {

    private PlayOnUtils() {

    }

    /**
     * Read by both getUserSelectedRenderCapability and hasUserForced4KTV, so the two always agree.
     */
    private static RenderCapability sRenderCapabilities = RenderCapability.DEFAULT;

    private static String KEY_PLAY_ON_API = "play_on_api";

    private static int UNDEFINED = -1;

    static void persistApi(PlayOnAvailabilityManager.PlayOnApi customApi, Context applicationContext) {
    }

    public static PlayOnAvailabilityManager.PlayOnApi getUserSelectedApi(Context context) {
        return null;
    }

    static void setRenderCapability(RenderCapability renderCapability) {
    }

    /**
     * @return if the user invoked 4K option
     */
    public static boolean hasUserForced4KTV() {
        return sRenderCapabilities == RenderCapability.FORCE_4K;
    }

    static RenderCapability getUserSelectedRenderCapability() {
        return sRenderCapabilities;
    }
}
