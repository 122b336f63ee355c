/*
 * Provides the last fallback in PlayerServiceCompat.getFactory, tried only after the version 6 and
 * version 5 checks report unavailable; if this check also fails, getFactory returns null. Binding
 * uses an explicit intent built from this action and package. The player and callbacks it hands
 * back are the same proxy classes that the Type.PLAYANYWHERE variant uses.
 */
package com.velnenor.somcmediarouter.provider.playerservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.somcmediarouter.provider.utils.ClassChecker;
import com.velnenor.somcmediarouter.provider.utils.Log;

/**
 * Implementation of the Player Service Compatibility classes for PlayerService version 1.
 */
class PlayerServiceCompatV1 extends PlayerServiceCompat {
    private static final String TAG = PlayerServiceCompatV1.class.getSimpleName();
    private static final String ACTION_NAME = "com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE";
    private static final String PACKAGE_NAME = "com.sonyericsson.dlna";

    /**
     * The actual FactoryImpl for use {@link PlayerServiceCompat}.
     */
    static class FactoryImpl implements Factory {
        @Override
        public Intent getPlayerServiceIntent() {
            // The debug call runs only when Log.LOG_ENABLE is set, so it costs nothing otherwise.
            if (Log.LOG_ENABLE)
                Log.d(TAG, "FactoryImpl: getPlayerServiceIntent()");

            Intent intent =  new Intent();
            intent.setPackage(PACKAGE_NAME);
            intent.setAction(ACTION_NAME);
            return intent;
        }

        @Override
        public Player getPlayer(IBinder binder) {
            if (Log.LOG_ENABLE)
                Log.d(TAG, "FactoryImpl: getPlayer()");

            return new MediaPlayerProxyPlayerImpl(binder);
        }

        @Override
        public Callbacks getCallbacks() {
            return new MediaPlayerProxyCallbacksImpl();
        }
    }

    /**
     * The actual AvailabilityImpl for use {@link PlayerServiceCompat}.
     */
    static class AvailabilityImpl implements Availability {
        @Override
        public boolean isAvailable(Context context) {
            // Probes with the intent getPlayerServiceIntent builds, so each availability check
            // also writes that method's debug line when logging is on.
            return ClassChecker.isServiceActionAvailable(context,
                    new FactoryImpl().getPlayerServiceIntent(), PACKAGE_NAME);
        }
    }

}
