package com.sonyericsson.album.playon;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.playon.PlayOnUtils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * A availability checker class for PlayOn casting support.
 * For support of other PlayOn-similar types the developer must first add a
 * entry to the PlayOnApi enum and then lastly add a if-else statement in
 * the method whatApi(Context) below.
 */
public class PlayOnAvailabilityManager {

    /**
     * The modes of PlayOn.
     */
    public enum PlayOnApi {
        /** A DLNA device */
        DLNA,
        /** A Play Anywhere API device */
        PLAY_ANYWHERE_V1,
        /** A update to support more features */
        PLAY_ANYWHERE_V2,
        /** A further update to support more features */
        PLAY_ANYWHERE_V3,
        /** For devices where no ability is found */
        NOT_AVAILABLE
    }

    /** Saved detected API */
    private static PlayOnApi sApi;

    /**
     * Finds out what PlayOn Api is supported. The result is detected once and
     * then cached; a user selected Api overrides the detected one.
     *
     * @param context for dependency checks
     * @return the PlayOnApi in use
     */
    public static PlayOnApi whatApi(Context context) {
        // Detection and the user override are read only on the first call. Later changes to either
        // take effect only in a new process.
        if (sApi != null) {
            return sApi;
        }

        // Versions are checked newest first, so the highest available one wins. Detection never
        // yields DLNA; only an override can select it.
        if(DependencyManager.isAvailable(context, AlbumDependency.PLAY_ANYWHERE_V3)) {
            sApi = PlayOnApi.PLAY_ANYWHERE_V3;
        } else if (DependencyManager.isAvailable(context, AlbumDependency.PLAY_ANYWHERE_V2)) {
            sApi = PlayOnApi.PLAY_ANYWHERE_V2;
        } else if (DependencyManager.isAvailable(context, AlbumDependency.PLAY_ANYWHERE_V1)) {
            sApi = PlayOnApi.PLAY_ANYWHERE_V1;
        } else {
            sApi = PlayOnApi.NOT_AVAILABLE;
        }

        Logger.d(LogCat.PLAY_ON, "Detected PlayOn Api " + sApi);

        // The override replaces the detected value in the cache too.
        PlayOnApi overrides = PlayOnUtils.getUserSelectedApi(context);
        if (overrides != null) {
            Logger.d(LogCat.PLAY_ON, "Overriding PlayOn Api with " + overrides);
            sApi = overrides;
        }

        return sApi;
    }

    /**
     * Return if any API of PlayOn is available.
     * @param context any context.
     * @return true if some PlayOn Api is available, false otherwise
     */
    public static boolean isPlayOnAvailable(Context context) {
        // DLNA counts as available, as does every other value except NOT_AVAILABLE.
        return whatApi(context) != PlayOnApi.NOT_AVAILABLE;
    }

}
