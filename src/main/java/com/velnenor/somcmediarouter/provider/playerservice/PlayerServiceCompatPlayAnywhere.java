/*
 * Supplies the player service variant that PlayerServiceCompat.getFactory tries first, but only
 * when the caller asks for Type.PLAYANYWHERE and this check passes. The availability probe and the
 * later binding share the one intent from FactoryImpl, so the probe tests exactly what will be
 * bound.
 */
package com.velnenor.somcmediarouter.provider.playerservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.somcmediarouter.provider.utils.ClassChecker;

/**
 * Implementation of a Play Anywhere compatibility class for the PlayerService.
 */
public class PlayerServiceCompatPlayAnywhere extends PlayerServiceCompat {
    private static final String SERVICE_INTENT_ACTION =
            "com.velnenor.playanywhere.intent.action.PLAYANYWHERE_PLAYER_SERVICE";
    private static final String PACKAGE_NAME = "com.velnenor.playanywhere";

    /**
     * Implementation of the Factory interface for Play Anywhere.
     */
    public static class FactoryImpl implements Factory {

        @Override
        public Intent getPlayerServiceIntent() {
            // Setting the package as well as the action makes the intent explicit, so only the
            // service in that one package can match it.
            final Intent intent = new Intent(SERVICE_INTENT_ACTION);
            intent.setPackage(PACKAGE_NAME);
            return intent;
        }

        @Override
        public Player getPlayer(final IBinder binder) {
            return new MediaPlayerProxyPlayerImpl(binder);
        }

        @Override
        public Callbacks getCallbacks() {
            return new MediaPlayerProxyCallbacksImpl();
        }
    }

    /**
     * Implementation of the Availability interface for Play Anywhere.
     */
    public static class AvailabilityImpl implements Availability {

        @Override
        public boolean isAvailable(final Context context) {
            // Builds a throwaway FactoryImpl so the probe uses the same intent
            // getPlayerServiceIntent returns; false here makes getFactory fall back to the
            // versioned services.
            return ClassChecker.isServiceActionAvailable(context,
                    new FactoryImpl().getPlayerServiceIntent(),
                    PACKAGE_NAME);
        }
    }
}
