// Stand-in for the analysis service interface of the phone's photo analyzer service (com.velnenor.photoanalyzer, a system
// app that no registry serves). Only the members the album calls; a Stub works within one process.
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The analysis service, followed by observers.
 */
public interface IRemotePhotoAnalyzer extends IInterface {

    /**
     * Registers an observer of the analysis progress.
     *
     * @param observer the observer.
     * @throws RemoteException if the service is gone.
     */
    void registerObserver(IRemoteAnalysisProgressObserver observer) throws RemoteException;

    /**
     * Local binder of the interface.
     */
    abstract class Stub extends Binder implements IRemotePhotoAnalyzer {

        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemotePhotoAnalyzer";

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
        public static IRemotePhotoAnalyzer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemotePhotoAnalyzer ? (IRemotePhotoAnalyzer) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
