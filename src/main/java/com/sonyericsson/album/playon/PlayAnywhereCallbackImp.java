/*
 * Binder callback that receives events from the remote service. Connection and device-found events
 * are only logged. Only high-quality push availability reaches the DeviceServiceListerner, through
 * on4KoutputAvailable.
 */
package com.sonyericsson.album.playon;

import android.net.Uri;
import android.os.RemoteException;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.velnenor.playanywhere.IPlayAnywhereCallback;

public class PlayAnywhereCallbackImp extends IPlayAnywhereCallback.Stub {

    private final DeviceServiceListerner mListener;

    public PlayAnywhereCallbackImp(DeviceServiceListerner listener) {
        mListener = listener;
    }

    /**
     * Only logs; no state changes here, so connection tracking does not depend on this callback.
     */
    @Override
    public void onDeviceConnection(int sinkId, int status, boolean isLocal)
            throws RemoteException {
        Logger.d(LogCat.PLAY_ON, "onDeviceConnection :  sinkId : " + sinkId
                + " status : " + status + " local : " + isLocal);

    }

    @Override
    public void onDeviceFound(boolean isFound) throws RemoteException {
        Logger.d(LogCat.PLAY_ON, "onDeviceFound : " + isFound);
    }

    @Override
    public void onHqPushAvailable(boolean available, Uri uri, int playlistPosition)
            throws RemoteException {
        Logger.d(LogCat.PLAY_ON, "onHqPushAvailable : " + available + " uri : "
                + uri + " playlistpos : " + playlistPosition);
        // Only the availability flag is forwarded; the uri and playlist position are only logged.
        mListener.on4KoutputAvailable(available);
    }
}
