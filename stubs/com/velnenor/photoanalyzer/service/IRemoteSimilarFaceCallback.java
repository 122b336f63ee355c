// Stand-in for the similar face search callback of the phone's photo analyzer service (com.velnenor.photoanalyzer, a system
// app that no registry serves). Only the members the album calls; a Stub works within one process.
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told of the results of a similar face search.
 */
public interface IRemoteSimilarFaceCallback extends IInterface {

    /**
     * Called when the search ends.
     *
     * @param requestId the id of the search.
     * @param result 1 on success.
     * @throws RemoteException if the caller is gone.
     */
    void onComplete(String requestId, int result) throws RemoteException;

    /**
     * Called with faces found.
     *
     * @param requestId the id of the search.
     * @param faceIds the ids of the faces.
     * @throws RemoteException if the caller is gone.
     */
    void onUpdate(String requestId, int[] faceIds) throws RemoteException;

    /**
     * Local binder of the interface.
     */
    abstract class Stub extends Binder implements IRemoteSimilarFaceCallback {

        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteSimilarFaceCallback";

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
        public static IRemoteSimilarFaceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteSimilarFaceCallback ? (IRemoteSimilarFaceCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
