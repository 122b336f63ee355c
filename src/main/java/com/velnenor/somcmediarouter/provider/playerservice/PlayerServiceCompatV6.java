/*
 * Adapts version 6 of the player service to the Availability, Factory and Player abstractions that
 * this class inherits from PlayerServiceCompat. AvailabilityImpl gets the service intent from
 * FactoryImpl and asks ClassChecker whether a service in one fixed package resolves it. When the
 * V6 factory method or class is missing at runtime, that intent is null, so availability is false.
 * After binding, FactoryImpl.getPlayer wraps the returned IBinder in a PlayerImpl, which forwards
 * each call to an IPlayerServiceV6 proxy and logs some calls when Log.LOG_ENABLE is set.
 */
package com.velnenor.somcmediarouter.provider.playerservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.dlna.playerservice.IPlayerServiceV6;
import com.sonyericsson.dlna.playerservice.PlayerServiceFactory;
import com.velnenor.somcmediarouter.provider.utils.ClassChecker;
import com.velnenor.somcmediarouter.provider.utils.Log;

/**
 * This class handles Player Service V6 specific invocations.
 */
public class PlayerServiceCompatV6 extends PlayerServiceCompat {

    /**
     * Passed to Log, so messages from this class appear as "[PlayerServiceCompatV6] ..." under the
     * shared log tag.
     */
    private static final String TAG = PlayerServiceCompatV6.class.getSimpleName();

    /**
     * A service that resolves the intent but belongs to any other package does not make V6 count
     * as available.
     */
    private static final String PACKAGE_NAME = "com.velnenor.dlna";

    /**
     * This class provides availability for Player Service V6.
     */
    static class AvailabilityImpl implements Availability {

        /**
         * Checks if the Player Service V6 is available, i.e. if the required
         * package and service, is available.
         * 
         * @param context The application context.
         * @return True, if available, false if not.
         */
        @Override
        public boolean isAvailable(Context context) {
            // A fresh FactoryImpl is used only to get the intent; when it is null, ClassChecker
            // returns false without querying the PackageManager.
            Intent intent = new FactoryImpl().getPlayerServiceIntent();
            return ClassChecker.isServiceActionAvailable(context, intent,
                    PACKAGE_NAME);
        }
    }

    /**
     * This class implements the Factory where all invocations to the Player
     * Service V6 are done.
     */
    static class FactoryImpl implements Factory {

        /**
         * Gets the Intent to start the Player Service V6.
         * 
         * @return The intent used for starting the Service.
         */
        @Override
        public Intent getPlayerServiceIntent() {
            // Both catches handle linkage errors raised at call time when the installed library
            // lacks getPlayerServiceV6 or the V6 classes, and turn them into a null intent instead
            // of a crash.
            try {
                return PlayerServiceFactory.getPlayerServiceV6();
            } catch (NoSuchMethodError e) {
                // PlayerServiceFactory does not have getPlayerServiceV6(),
                // which indicates that V6 is not available.
                return null;
            }
            catch (NoClassDefFoundError e) {
                // The IPlayerServiceV6 class cannot be found, which
                // indicates that V6 is not available.
                return null;
            }
        }

        /**
         * Expects the binder delivered by binding with the intent from getPlayerServiceIntent.
         */
        @Override
        public Player getPlayer(IBinder service) {
            return new PlayerImpl(service);
        }

        @Override
        public Callbacks getCallbacks() {
            // V6 reuses the V5 callbacks implementation; no V6-specific callbacks type exists
            // here.
            return new PlayerServiceCompatV5.CallbacksImpl();
        }
    }

    /**
     * The implementation of the player interface for Player Service V6.
     */
    static class PlayerImpl implements Player {
        /**
         * Created once per PlayerImpl, and every method below goes through it.
         */
        private final IPlayerServiceV6 mService;

        private PlayerImpl(IBinder service) {
            // asInterface gives the local implementation when the binder lives in the same
            // process, and a binder proxy otherwise.
            mService = IPlayerServiceV6.Stub.asInterface(service);
        }

        @Override
        public void init() throws RemoteException {
            // Not logged; a RemoteException from the service reaches the caller.
            mService.init();
        }

        @Override
        public String getPlayerId() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "getPlayerId");
            }
            return mService.getPlayerId();
        }

        @Override
        public void setPlayerId(String playerId) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "setPlayerId ID=" + playerId);
            }
            // The RemoteException is caught so this method declares no checked exception; if the
            // remote call fails, the caller gets no signal.
            try {
                mService.setPlayerId(playerId);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void release() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "release");
            }

            mService.release();
        }

        @Override
        public void open(Uri uri, int itemsTotal, int currentItem, boolean
                playOnOpened, Bundle params) throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "open");
            }
            // itemsTotal, currentItem and params go to the service as given, with no range or null
            // check here.
            mService.open(uri, itemsTotal, currentItem, playOnOpened, params);

        }

        @Override
        public void play() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "play");
            }

            mService.play();
        }

        /**
         * pause through getDuration forward without logging, and a RemoteException reaches the
         * caller.
         */
        @Override
        public void pause() throws RemoteException {
            mService.pause();
        }

        @Override
        public void next() throws RemoteException {
            mService.next();
        }

        @Override
        public void previous() throws RemoteException {
            mService.previous();
        }

        @Override
        public void playQueueUpdated(int updateType) throws RemoteException {
            mService.playQueueUpdated(updateType);
        }

        @Override
        public void setPlaybackPosition(int posMsec) throws RemoteException {
            mService.setPlaybackPosition(posMsec);
        }

        @Override
        public void setPlayQueuePosition(int positionType, boolean fastSeek)
                throws RemoteException {
            mService.setPlayQueuePosition(positionType, fastSeek);
        }

        @Override
        public int getState() throws RemoteException {
            return mService.getState();
        }

        @Override
        public int getDuration() throws RemoteException {
            return mService.getDuration();
        }

        @Override
        public int getPlaybackPosition() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "getPlaybackPosition");
            }
            return mService.getPlaybackPosition();
        }

        @Override
        public int getPlayQueuePosition() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "getPlayQueuePosition");
            }
            return mService.getPlayQueuePosition();
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "getRepeatMode");
            }
            return mService.getRepeatMode();
        }

        @Override
        public Uri getTrackUri() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "getTrackUri");
            }
            return mService.getTrackUri();
        }

        /**
         * The message does not include the repeat value, unlike setPlayerId, which logs its
         * argument.
         */
        @Override
        public void setRepeatMode(int repeat) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "setRepeatMode");
            }
            // setRepeatMode, startWinding, stopWinding and setVolume each catch RemoteException
            // like setPlayerId, and return normally when the remote call fails.
            try {
                mService.setRepeatMode(repeat);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void startWinding(boolean next) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "startWinding");
            }
            try {
                mService.startWinding(next);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void stopWinding() {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "stopWinding");
            }
            try {
                mService.stopWinding();
            } catch (RemoteException e) {
            }
        }

        /**
         * The percent value is not clamped or checked here before it is forwarded.
         */
        @Override
        public void setVolume(int percent) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "setVolume");
            }
            try {
                mService.setVolume(percent);
            } catch (RemoteException e) {
            }
        }

        /**
         * Unlike setVolume, this getter lets a RemoteException reach the caller, because it has no
         * value to return on failure.
         */
        @Override
        public int getVolume() throws RemoteException {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "getVolume");
            }
            return mService.getVolume();
        }
    }
}
