package com.velnenor.somcmediarouter.provider.dlna.playanywhereservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A helper class for communication with Play anywhere app. API version is chose here.
 */
public class PlayanywhereServiceCompat {
    /**
     * a Interface of factory.
     */
    public interface Factory {

        /**
         * return a component to start the Playanywhere.
         */
        public Intent getPlayanywhereServiceIntent();

        /**
         * return a flag of Connect with Play anywhere.
         */
        public boolean isConnectPlayanywhere();

        /**
         * @param service
         * returns if connected playanywhere in service.
         */
        public boolean isConnectPlayanywhere(IBinder service);
    }

    /**
     * availability of playanywhere service.
     */
    public interface Availability {

        /**
         * return whether playanywhere is available.
         */
        public boolean isAvailable(Context context);
    }

    /**
     * return suitable factory.
     */
    public static Factory getFactory(Context context) {
        // The V3 service is preferred and V1 is the fallback. Returns null when neither is
        // available, so callers must check for null before use.
        if (new PlayanywhereServiceCompatV3.AvailabilityImpl().isAvailable(context)) {
            return new PlayanywhereServiceCompatV3.FactoryImpl();
        }
        if (new PlayanywhereServiceCompatV1.AvailabilityImpl().isAvailable(context)) {
            return new PlayanywhereServiceCompatV1.FactoryImpl();
        }
        return null;
    }
}
