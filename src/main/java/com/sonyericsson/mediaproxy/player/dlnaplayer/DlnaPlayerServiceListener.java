package com.sonyericsson.mediaproxy.player.dlnaplayer;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

/**
 * Interface for notifying the end user that a connection to DLNA player has been deactivated
 */
interface DlnaPlayerServiceListener {

    /**
     * Notify end user that a DLNA player is disconnected
     * once DLNA player service is down.
     *
     * @param playerService The disconnected player service, may be null.
     */
    void onPlayerDisconnected(IPlayerService playerService);
}
