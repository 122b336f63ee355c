package com.sonyericsson.album.fastview;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Implementation of IFastViewService.Stub is defined here.
 */
public class FastViewService extends Service {
    // binder instance
    private final IFastViewService.Stub mBinder = new IFastViewService.Stub() {

        @Override
        public void prepare(Uri uri) throws RemoteException {
            // Decodes the picture with a no-cache request and force-closes the album cache
            // afterwards, so the bitmap is dropped and nothing is kept for the viewer.
            new FastViewManagerImpl().getBitmap(getApplicationContext(), uri);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The same stub instance is returned for every bind.
        return mBinder;
    }
}
