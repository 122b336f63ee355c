// Stand-in for the phone's DLNA player service (com.sonyericsson.dlna, not served by any registry):
// the intent a client binds to reach the player service.
package com.sonyericsson.dlna.playerservice;

import android.content.Intent;

/**
 * Gives the intents that bind the DLNA player service.
 */
public final class PlayerServiceFactory {

    private PlayerServiceFactory() {
    }

    /**
     * @return the intent that binds the version 6 player service
     */
    public static Intent getPlayerServiceV6() {
        return new Intent(IPlayerServiceV6.class.getName()).setPackage("com.sonyericsson.dlna");
    }
}
