/*
 * Supplies fixed key tables that translate between the compat callback constants and the player
 * service's own constants. Each map pairs a PlayerServiceCompat.Callbacks constant with its
 * PlayerCallbacks counterpart, and the constructor hands all four maps to CallbacksBase. The
 * tables are static and filled once when the class loads, so every instance shares the same maps.
 */
package com.velnenor.somcmediarouter.provider.playerservice;

import com.sonyericsson.mediaproxy.playerservice.PlayerCallbacks;

import java.util.LinkedHashMap;

/**
 * Callback keys of the media player proxy's player service ({@link PlayerCallbacks}), used with
 * {@link PlayerServiceCompat.Callbacks}.
 */
class MediaPlayerProxyCallbacksImpl extends PlayerServiceCompat.CallbacksBase {

    /**
     * Keyed by compat action, valued by the player service action.
     */
    private static LinkedHashMap<String, String> sActionFromMap =
            new LinkedHashMap<String, String>();
    /**
     * Holds the same two pairs as sActionFromMap, reversed, so it is keyed by the player service
     * action.
     */
    private static LinkedHashMap<String, String> sActionToMap =
            new LinkedHashMap<String, String>();
    /**
     * Extras have only a compat-to-service table, with eight entries.
     */
    private static LinkedHashMap<String, String> sExtraFromMap =
            new LinkedHashMap<String, String>();
    /**
     * State values have only a service-to-compat table, covering six states from opened to idle.
     */
    private static LinkedHashMap<String, String> sValueToMap =
            new LinkedHashMap<String, String>();

    static {
        sActionFromMap.put(PlayerServiceCompat.Callbacks.ACTION_PLAYER_STATE,
                PlayerCallbacks.ACTION_PLAYER_STATE);
        sActionFromMap.put(PlayerServiceCompat.Callbacks.ACTION_PLAYBACK_INFO,
                PlayerCallbacks.ACTION_PLAYBACK_INFO);

        // A new action has to be added to both action tables so the two stay exact inverses.
        sActionToMap.put(PlayerCallbacks.ACTION_PLAYER_STATE,
                PlayerServiceCompat.Callbacks.ACTION_PLAYER_STATE);
        sActionToMap.put(PlayerCallbacks.ACTION_PLAYBACK_INFO,
                PlayerServiceCompat.Callbacks.ACTION_PLAYBACK_INFO);

        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_PLAYER_ID,
                PlayerCallbacks.EXTRA_PLAYER_ID);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_TRACK_COMPLETED,
                PlayerCallbacks.EXTRA_TRACK_COMPLETED);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_TRACK_URI,
                PlayerCallbacks.EXTRA_TRACK_URI);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_STATE, PlayerCallbacks.EXTRA_STATE);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_ERROR_CODE,
                PlayerCallbacks.EXTRA_ERROR_CODE);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_ERROR_TITLE,
                PlayerCallbacks.EXTRA_ERROR_TITLE);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_ERROR_MESSAGE,
                PlayerCallbacks.EXTRA_ERROR_MESSAGE);
        sExtraFromMap.put(PlayerServiceCompat.Callbacks.EXTRA_PLAYBACK_POSITION_CHANGED,
                PlayerCallbacks.EXTRA_PLAYBACK_POSITION_CHANGED);

        sValueToMap.put(PlayerCallbacks.STATE_OPENED, PlayerServiceCompat.Callbacks.STATE_OPENED);
        sValueToMap.put(PlayerCallbacks.STATE_PLAYING, PlayerServiceCompat.Callbacks.STATE_PLAYING);
        sValueToMap.put(PlayerCallbacks.STATE_PAUSED, PlayerServiceCompat.Callbacks.STATE_PAUSED);
        sValueToMap.put(PlayerCallbacks.STATE_RELEASED,
                PlayerServiceCompat.Callbacks.STATE_RELEASED);
        sValueToMap.put(PlayerCallbacks.STATE_ERROR, PlayerServiceCompat.Callbacks.STATE_ERROR);
        sValueToMap.put(PlayerCallbacks.STATE_IDLE, PlayerServiceCompat.Callbacks.STATE_IDLE);
    }

    MediaPlayerProxyCallbacksImpl() {
        // The four tables are passed in the order the CallbacksBase constructor takes them: action
        // from, action to, extra from, value to.
        super(sActionFromMap, sActionToMap, sExtraFromMap, sValueToMap);
    }
}
