/*
 * Bound service that only drives the lifecycle of the shared PlayOnManager. Creating it initiates
 * the manager's server side, and destroying it releases that side.
 */
package com.sonyericsson.album.playon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

/**
 * Vaguely Android Service to use PlayOnManager class
 */
public class PlayOnManagerService extends Service {

    @Override
    public void onCreate() {
        Logger.d(LogCat.PLAY_ON, "creating...");
        super.onCreate();
        PlayOnManager playOnManager = PlayOnManager.getInstance(this);
        playOnManager.onServerInitiate();
    }

    @Override
    public void onDestroy() {
        PlayOnManager playOnManager = PlayOnManager.getInstance(this);
        playOnManager.onServerRelease();
        super.onDestroy();
        Logger.d(LogCat.PLAY_ON, "...destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // With a null binder, clients get no interface, only the lifetime of the binding.
        return null;
    }
}
