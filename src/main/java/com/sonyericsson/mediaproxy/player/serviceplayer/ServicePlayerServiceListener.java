package com.sonyericsson.mediaproxy.player.serviceplayer;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

/**
 * Listener for player service events.
 */
interface ServicePlayerServiceListener {

    /**
     * Call when player service is disconnected.
     *
     * @param playerService
     *            player service.
     */
    void onPlayerDisconnected(IPlayerService playerService);
}
