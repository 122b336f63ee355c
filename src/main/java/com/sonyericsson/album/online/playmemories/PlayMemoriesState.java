package com.sonyericsson.album.online.playmemories;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.status.PlayMemoriesServiceStatus;
import com.sonyericsson.album.util.PlayMemoriesAvailability;

/**
 * Enum class representing the state of PlayMemories Online.
 */
public enum PlayMemoriesState {
    /**
     * The user is signed out of PlayMemories Online.
     */
    @SuppressWarnings("hiding")
    SIGNED_OUT,

    /**
     * The user is signed in to PlayMemories Online and can use all of its features.
     */
    @SuppressWarnings("hiding")
    SIGNED_IN,

    /**
     * The user is signed in but the reauthorization has failed.
     */
    @SuppressWarnings("hiding")
    SIGNED_IN_UNAUTHORIZED,

    /**
     * The service status for PlayMemories Online has been "forced" to offline mode.
     */
    @SuppressWarnings("hiding")
    OFFLINE,

    /**
     * PlayMemories Online is currently unavailable.
     */
    @SuppressWarnings("hiding")
    UNAVAILABLE;

    /**
     * Checks what state PlayMemories Online currently has.
     *
     * @param context The context.
     * @return The state of PlayMemories Online.
     */
    public static PlayMemoriesState getState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PlayMemoriesState state;
        // Checked first and only for a signed-in user. When signed out, a forced offline status
        // falls through to the availability checks.
        if (PlayMemoriesServiceStatus.isOffline(context) && TokenStore.INSTANCE.isPlayMemoriesEnabled(context)) {
            // isOffline() is only taken into account if the user has signed in to PlayMemories Online.
            state = PlayMemoriesState.OFFLINE;
        } else if (isAvailableAndEnabled(context)) {
            // The reauthorization-failed flag matters only while signed in. It defaults to false
            // when unset.
            boolean npamReauthorizeFailRequest = prefs.getBoolean(
                    context.getString(R.string.prefs_npam_reauthorize_failed), false);
            if (npamReauthorizeFailRequest) {
                state = PlayMemoriesState.SIGNED_IN_UNAUTHORIZED;
            } else {
                state = PlayMemoriesState.SIGNED_IN;
            }
        } else if (PlayMemoriesAvailability.isAvailable(context)) {
            state = PlayMemoriesState.SIGNED_OUT;
        } else {
            state = PlayMemoriesState.UNAVAILABLE;
        }
        return state;
    }

    /**
     * Returns whether the state of PMO is 'Signed in', this include signed in but unauthorized.
     * @param context The context.
     * @return True if PMO is 'Signed in', otherwise false.
     */
    public static boolean isSignedInToPmo(Context context) {
        PlayMemoriesState state = getState(context);
        // OFFLINE counts as not signed in here, even though it requires PlayMemories to be
        // enabled.
        if (state == SIGNED_IN || state == SIGNED_IN_UNAUTHORIZED) {
            return true;
        }
        return false;
    }

    private static boolean isAvailableAndEnabled(Context context) {
        return PlayMemoriesAvailability.isAvailable(context) && TokenStore.INSTANCE.isPlayMemoriesEnabled(context);
    }
}
