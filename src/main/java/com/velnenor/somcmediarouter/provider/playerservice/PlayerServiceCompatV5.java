/*
 * Adapts version 5 of the player service AIDL interface, IPlayerService, to the version-neutral
 * Player and Callbacks types. PlayerServiceCompat.getFactory tries it second, after version 6.
 * FactoryImpl builds the explicit bind intent and turns the bound binder into a PlayerImpl. It
 * also hands out a CallbacksImpl whose tables translate this service's broadcast actions, extra
 * keys and state values into the neutral Callbacks constants. AvailabilityImpl probes for the
 * service with that same intent before any of this is used.
 */
package com.velnenor.somcmediarouter.provider.playerservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.dlna.playerservice.IPlayerService;
import com.velnenor.somcmediarouter.provider.utils.ClassChecker;

import java.util.LinkedHashMap;

/**
 * Implementation of the Player Service Compatibility classes for PlayerService version 5
 * also see {@link IPlayerService}.
 */
public class PlayerServiceCompatV5 extends PlayerServiceCompat {
    // Player Service Version 5 intent information
    private static final String TAG = PlayerServiceCompatV5.class.getSimpleName();
    private static final String ACTION_NAME =
            "com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE_V5";
    private static final String PACKAGE_NAME = "com.velnenor.dlna";

    /**
     * The actual Player implementation which utilize version 5 interface
     * {@link IPlayerService}.
     */
    static class PlayerImpl implements Player {
        /**
         * Each Player call is forwarded one to one to this interface; PlayerImpl keeps no playback
         * state of its own, so every getter returns the service's answer directly.
         */
        private final IPlayerService mService;

        /**
         * Create a Player object from binder.
         *
         * @param binder the binder to extract a player proxy from
         */
        private PlayerImpl(final IBinder binder) {
            // Stub.asInterface returns the local object when the binder lives in this process and
            // an IPC proxy otherwise; the constructor is private, so outside this class instances
            // come only through FactoryImpl.getPlayer.
            mService = IPlayerService.Stub.asInterface(binder);
        }

        @Override
        public void init() throws RemoteException {
            mService.init();
        }

        @Override
        public String getPlayerId() throws RemoteException {
            return mService.getPlayerId();
        }

        @Override
        public void setPlayerId(final String playerId) {
            // Unlike the getters and commands that rethrow, a failed remote call here is
            // swallowed, so the caller cannot tell whether the player id reached the service.
            try {
                mService.setPlayerId(playerId);
            } catch (RemoteException e) {
                //Ignore since this is a void function
            }
        }

        @Override
        public void release() throws RemoteException {
            mService.release();
        }

        @Override
        public void open(final Uri trackUri,
                         final int playQueuePosition,
                         final int setPlaybackPosition,
                         final boolean autoPlay,
                         final Bundle mediaMetaData) throws RemoteException {
            mService.open(trackUri,
                    playQueuePosition,
                    setPlaybackPosition,
                    autoPlay,
                    mediaMetaData);
        }

        @Override
        public void play() throws RemoteException {
            mService.play();
        }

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
        public void playQueueUpdated(final int selectedIndex) throws RemoteException {
            mService.playQueueUpdated(selectedIndex);
        }

        @Override
        public void setPlaybackPosition(final int playbackPosition) throws RemoteException {
            mService.setPlaybackPosition(playbackPosition);
        }

        @Override
        public void setPlayQueuePosition(final int playQueuePosition, final boolean autoPlay)
                throws RemoteException {
            mService.setPlayQueuePosition(playQueuePosition, autoPlay);
        }

        @Override
        public int getState() throws RemoteException {
            // The raw integer is returned unchanged; PlayerServiceCompat.States.valueOf can render
            // such a value as a name, and anything outside 1 to 7 gives UNKNOWN.
            return mService.getState();
        }

        @Override
        public int getDuration() throws RemoteException {
            return mService.getDuration();
        }

        @Override
        public int getPlaybackPosition() throws RemoteException {
            return mService.getPlaybackPosition();
        }

        @Override
        public int getPlayQueuePosition() throws RemoteException {
            return mService.getPlayQueuePosition();
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return mService.getRepeatMode();
        }

        @Override
        public Uri getTrackUri() throws RemoteException {
            return mService.getTrackUri();
        }

        @Override
        public void setRepeatMode(final int mode) {
            // setRepeatMode, startWinding, stopWinding and setVolume are declared without
            // RemoteException in Player, so a failed remote call has to be caught here and is
            // dropped without notice.
            try {
                mService.setRepeatMode(mode);
            } catch (RemoteException e) {
                // no return type, ignore
            }
        }

        @Override
        public void startWinding(final boolean forward) {
            try {
                mService.startWinding(forward);
            } catch (RemoteException e) {
                // no return type, ignore
            }
        }

        @Override
        public void stopWinding() {
            try {
                mService.stopWinding();
            } catch (RemoteException e) {
                // no return type, ignore
            }
        }

        @Override
        public void setVolume(final int volume) {
            try {
                mService.setVolume(volume);
            } catch (RemoteException e) {
                // no return type, ignore
            }
        }

        @Override
        public int getVolume() throws RemoteException {
            return mService.getVolume();
        }
    }

    /**
     * Callback keys for version 5 interface {@link IPlayerService}.
     * Used with {@link Callbacks}
     */
    static class CallbacksImpl extends CallbacksBase {

        /**
         * The four tables are static and filled once by the static block below, before any
         * constructor runs; CallbacksBase keeps the references rather than copies, so every
         * CallbacksImpl instance shares these same maps.
         */
        private static LinkedHashMap<String, String> sActionFromMap =
                new LinkedHashMap<String, String>();
        private static LinkedHashMap<String, String> sActionToMap =
                new LinkedHashMap<String, String>();
        private static LinkedHashMap<String, String> sExtraFromMap =
                new LinkedHashMap<String, String>();
        private static LinkedHashMap<String, String> sValueToMap =
                new LinkedHashMap<String, String>();

        static {
            //Action map
            sActionFromMap.put(Callbacks.ACTION_PLAYER_STATE,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.ACTION_PLAYER_STATE");
            // getAction(String) looks up the service-side action in this table, so a neutral key
            // that has no entry yields null.
            sActionFromMap.put(Callbacks.ACTION_PLAYBACK_INFO,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.ACTION_PLAYBACK_INFO");

            // reverse map
            sActionToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.ACTION_PLAYER_STATE",
                    Callbacks.ACTION_PLAYER_STATE);
            // The reverse table serves getAction(Intent): an incoming ...ACTION_PLAYBACK_INFO
            // action comes back as Callbacks.ACTION_PLAYBACK_INFO, and any action not listed gives
            // null.
            sActionToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.ACTION_PLAYBACK_INFO",
                    Callbacks.ACTION_PLAYBACK_INFO);

            // Extra map
            sExtraFromMap.put(Callbacks.EXTRA_PLAYER_ID,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_PLAYER_ID");
            sExtraFromMap.put(Callbacks.EXTRA_TRACK_COMPLETED,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_TRACK_COMPLETED");
            sExtraFromMap.put(Callbacks.EXTRA_TRACK_URI,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_TRACK_URI");
            // EXTRA_STATE is the one key whose value CallbacksBase.getStringExtra translates a
            // second time, through sValueToMap.
            sExtraFromMap.put(Callbacks.EXTRA_STATE,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_STATE");
            sExtraFromMap.put(Callbacks.EXTRA_ERROR_CODE,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_CODE");
            sExtraFromMap.put(Callbacks.EXTRA_ERROR_TITLE,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
            sExtraFromMap.put(Callbacks.EXTRA_ERROR_MESSAGE,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
            // EXTRA_DATA_URI has no entry, so for this version getStringExtra with that key
            // returns null, getBooleanExtra returns false and getIntExtra returns the caller's
            // default, all without reading the intent.
            sExtraFromMap.put(Callbacks.EXTRA_PLAYBACK_POSITION_CHANGED,
                    "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED");

            // Translates state values to the neutral STATE_ constants. For example, an intent
            // whose state extra holds the ...STATE_PLAYING string yields Callbacks.STATE_PLAYING,
            // so stateEquals(intent, STATE_PLAYING) is true. A value not in this table yields
            // null, and stateEquals is false.
            sValueToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.STATE_OPENED",
                    Callbacks.STATE_OPENED);
            sValueToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.STATE_PLAYING",
                    Callbacks.STATE_PLAYING);
            sValueToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.STATE_PAUSED",
                    Callbacks.STATE_PAUSED);
            sValueToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.STATE_RELEASED",
                    Callbacks.STATE_RELEASED);
            sValueToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.STATE_ERROR",
                    Callbacks.STATE_ERROR);
            sValueToMap.put("com.sonyericsson.dlna.playerservice.playercallbacks.STATE_IDLE",
                    Callbacks.STATE_IDLE);
        }

        public CallbacksImpl() {
            // Passing the shared static tables means that building a CallbacksImpl on each
            // getCallbacks call costs no map setup.
            super(sActionFromMap, sActionToMap, sExtraFromMap, sValueToMap);
        }
    }

    /**
     * The actual FactoryImpl for use {@link PlayerServiceCompat}.
     */
    static class FactoryImpl implements Factory {

        @Override
        public Intent getPlayerServiceIntent() {
            // The action and package together form an explicit intent, and AvailabilityImpl probes
            // this same intent before it is used for binding.
            Intent intent = new Intent();
            intent.setAction(ACTION_NAME);
            intent.setPackage(PACKAGE_NAME);
            return intent;
        }

        @Override
        public Player getPlayer(final IBinder binder) {
            // Each call wraps the binder in a fresh PlayerImpl; nothing is cached between calls.
            return new PlayerImpl(binder);
        }

        @Override
        public Callbacks getCallbacks() {
            // A new CallbacksImpl is returned each time, but all of them read the same static
            // tables.
            return new CallbacksImpl();
        }
    }


    /**
     * The actual AvailabilityImpl for use {@link PlayerServiceCompat}.
     */
    static class AvailabilityImpl implements Availability {
        @Override
        public boolean isAvailable(Context context) {
            try {
                // A NoClassDefFoundError raised during the check is reported as unavailable, so
                // getFactory moves on to version 1 instead of the error reaching its caller.
                return ClassChecker.isServiceActionAvailable(context,
                        new FactoryImpl().getPlayerServiceIntent(), PACKAGE_NAME);
            } catch (NoClassDefFoundError e) {
                return false;
            }
        }
    }
}
