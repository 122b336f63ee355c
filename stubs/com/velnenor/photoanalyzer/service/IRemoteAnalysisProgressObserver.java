// Stand-in for the analysis progress observer of the phone's photo analyzer service (com.velnenor.photoanalyzer, a system
// app that no registry serves). Only the members the album calls; a Stub works within one process.
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told of the analysis progress.
 */
public interface IRemoteAnalysisProgressObserver extends IInterface {

    /**
     * Called when the progress changes.
     *
     * @param status the progress.
     * @throws RemoteException if the caller is gone.
     */
    void onChange(RemoteAnalysisProgress status) throws RemoteException;

    /**
     * Local binder of the interface.
     */
    abstract class Stub extends Binder implements IRemoteAnalysisProgressObserver {

        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteAnalysisProgressObserver";

        /**
         * Creates the binder.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the interface behind a binder of this process, or null.
         *
         * @param binder the binder.
         * @return the interface.
         */
        public static IRemoteAnalysisProgressObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteAnalysisProgressObserver ? (IRemoteAnalysisProgressObserver) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
