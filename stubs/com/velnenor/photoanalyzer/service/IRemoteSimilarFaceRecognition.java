// Stand-in for the similar face search interface of the phone's photo analyzer service (com.velnenor.photoanalyzer, a system
// app that no registry serves). Only the members the album calls; a Stub works within one process.
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Searches faces similar to confirmed faces.
 */
public interface IRemoteSimilarFaceRecognition extends IInterface {

    /**
     * Starts a search.
     *
     * @param requestId the id the callback reports.
     * @param confirmedFaces ids of the faces to match.
     * @param skipFaces ids of faces to leave out.
     * @param callback told of found faces and of the end.
     * @throws RemoteException if the service is gone.
     */
    void requestSearchSimilarFaces(String requestId, int[] confirmedFaces, int[] skipFaces,
            IRemoteSimilarFaceCallback callback) throws RemoteException;

    /**
     * Cancels a search.
     *
     * @param requestId the id of the search.
     * @throws RemoteException if the service is gone.
     */
    void cancelRequest(String requestId) throws RemoteException;

    /**
     * Local binder of the interface.
     */
    abstract class Stub extends Binder implements IRemoteSimilarFaceRecognition {

        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteSimilarFaceRecognition";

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
        public static IRemoteSimilarFaceRecognition asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteSimilarFaceRecognition ? (IRemoteSimilarFaceRecognition) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
