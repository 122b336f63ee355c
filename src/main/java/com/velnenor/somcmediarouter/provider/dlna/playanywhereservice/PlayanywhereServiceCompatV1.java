/*
 * Connects to the first version of the Play anywhere sink-controller service in the fixed package.
 * AvailabilityImpl asks ClassChecker whether that package offers a service for the intent that
 * FactoryImpl builds. FactoryImpl turns a bound binder into the controller proxy and asks whether
 * the current output sink uses the connection method the code calls bluetooth.
 * isConnectPlayanywhere(IBinder) has to run first, because the no-argument form returns false
 * while no proxy is stored.
 */
package com.velnenor.somcmediarouter.provider.dlna.playanywhereservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnenor.playanywhere.IPlayAnywhereSinkController;
import com.velnenor.somcmediarouter.provider.utils.ClassChecker;

/**
 * Compat for the IPlayAnywhereSinkController service of Playanywhere.
 */
public class PlayanywhereServiceCompatV1 extends PlayanywhereServiceCompat {
    /**
     * define the name of Playanywhere.
     */
    private static final String PACKAGE_NAME = "com.velnenor.playanywhere";

    /**
     * Class checking play anywhere app.
     */
    static class AvailabilityImpl implements Availability {
        @Override
        public boolean isAvailable(Context context) {
            // A FactoryImpl is built only to reuse its intent, so the check looks for the same
            // action that binding uses.
            FactoryImpl f = new FactoryImpl();
            return ClassChecker.isServiceActionAvailable(
                    context, f.getPlayanywhereServiceIntent(), PACKAGE_NAME);
        }
    }

    /**
     * Implementation of Factory.
     */
    static class FactoryImpl implements Factory {
        /**
         * IPlayAnywhereSinkController it is proxy for binder.
         */
        private IPlayAnywhereSinkController mPaService;

        @Override
        public Intent getPlayanywhereServiceIntent() {
            Intent intent = new Intent("com.velnenor.playanywhere.IPlayAnywhereSinkController");
            intent.setPackage(PACKAGE_NAME);
            return intent;
        }

        @Override
        public boolean isConnectPlayanywhere(IBinder service) {
            mPaService = IPlayAnywhereSinkController.Stub.asInterface(service);
            return isConnectPlayanywhere();
        }

        @Override
        public boolean isConnectPlayanywhere() {
            final int bluetooth = 2;
            if (mPaService == null) {
                return false;
            }
            int connectionMethods = 0;
            try {
                // The output sink is fetched and then passed back to get its connection methods. A
                // RemoteException from either call leaves the value at 0.
                connectionMethods = mPaService.getSinkConnectionMethods(mPaService.getOutputSink());
            } catch (RemoteException e) {
                /* Fallthrough. */
            }

            // Only an exact 2 counts; any other value, including 0 after a failed call, gives
            // false.
            if (connectionMethods == bluetooth) {
                return true;
            } else {
                return false;
            }
        }
    }

}
