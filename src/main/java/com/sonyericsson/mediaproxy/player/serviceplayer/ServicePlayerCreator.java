/*
 * Builds players backed by an external player service, passing each new ServicePlayer the context,
 * the caller's bundle, and the fixed action, package and class name that identify that service.
 */
package com.sonyericsson.mediaproxy.player.serviceplayer;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreator;

/**
 * PlayerCreator implementation that acts as a pass-through to the default
 * service based implementation.
 *
 */
public class ServicePlayerCreator implements PlayerCreator {

    /**
     * Intent action, package and class below together name the one service every player from this
     * creator targets.
     */
    private static final String PA_SERVICE_INTENT_ACTION =
            "com.velnenor.playanywhere.intent.action.PLAYANYWHERE_PLAYER_SERVICE";
    private static final String PA_SERVICE_PACKAGE_NAME = "com.velnenor.playanywhere";
    private static final String PA_SERVICE_CLASS_NAME =
            "com.velnenor.playanywhere.player.PlayAnywherePlayerService";

    /**
     * {@inheritDoc}
     */
    @Override
    public IPlayer create(Context context, Bundle data) {
        // Each call constructs a fresh ServicePlayer; nothing is cached here.
        return new ServicePlayer(context, data, PA_SERVICE_INTENT_ACTION, PA_SERVICE_PACKAGE_NAME,
                PA_SERVICE_CLASS_NAME);
    }

}
