package com.velnenor.somcmediarouter.provider.playerservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.LinkedHashMap;

/**
 * Utility class for getting correct instances of PlayerService objects.
 */
public class PlayerServiceCompat {
    private static final String TAG = PlayerServiceCompat.class.getSimpleName();

    /**
     * Get a factory for getting different player service objects with the correct versions.
     * @param context the context
     * @return a Factory for getting different player service objects with correct versions.
     */
    public static Factory getFactory(Context context) {
        // Versions are tried from V6 down to V1, and the first available one wins. On a device
        // with several DLNA player services, the highest version checked first is the one used.
        // Reordering these checks changes which service gets bound.
        Availability availability = new PlayerServiceCompatV6.AvailabilityImpl();
        if (availability.isAvailable(context)) {
            // Version 6 of the PlayerService version
            return new PlayerServiceCompatV6.FactoryImpl();
        }
        availability = new PlayerServiceCompatV5.AvailabilityImpl();
        if (availability.isAvailable(context)) {
            // Version 5 of the PlayerService version
            return new PlayerServiceCompatV5.FactoryImpl();
        }
        // Returning V1
        availability = new PlayerServiceCompatV1.AvailabilityImpl();
        if (availability.isAvailable(context)) {
            return new PlayerServiceCompatV1.FactoryImpl();
        }
        // Null when no supported player service is installed, so callers must check before using
        // the factory.
        return null;
    }

    /**
     * Get a factory for getting different player service objects with the correct versions.
     * @param context the context
     * @param type the type of player service to return, see {@link Type}
     * @return a Factory for getting different player service objects with the correct versions.
     */
    public static Factory getFactory(Context context, final int type) {
        // Play Anywhere is used only when it is asked for and also installed. A PLAYANYWHERE
        // request on a device without it falls through to the DLNA chain below. Any other type
        // value behaves exactly like getFactory(Context).
        if (Type.PLAYANYWHERE == type &&
                new PlayerServiceCompatPlayAnywhere.AvailabilityImpl().isAvailable(context)) {
            // Get a Play Anywhere instance of a player service.
            return new PlayerServiceCompatPlayAnywhere.FactoryImpl();
        }

        // Continue to check for new versions of DLNA.
        PlayerServiceCompat.Availability availability = new PlayerServiceCompatV6.AvailabilityImpl();
        if (availability.isAvailable(context)) {
            // Version 6 of the PlayerService version
            return new PlayerServiceCompatV6.FactoryImpl();
        }
        availability = new PlayerServiceCompatV5.AvailabilityImpl();
        if (availability.isAvailable(context)) {
            // Version 5 of the PlayerService version
            return new PlayerServiceCompatV5.FactoryImpl();
        }
        // Returning V1
        availability = new PlayerServiceCompatV1.AvailabilityImpl();
        if (availability.isAvailable(context)) {
            return new PlayerServiceCompatV1.FactoryImpl();
        }
        // Null when nothing is installed, the same as getFactory(Context).
        return null;
    }

    /**
     * Type of PlayerService implementations that can be returned.
     */
    public static class Type {
        /**
         * Play Anywhere Player Service.
         */
        public static final int PLAYANYWHERE = 1;
    }

    /**
     * Interface for checking availability of different PlayerService implementations.
     */
    public interface Availability {
        /**
         * Get the availability of the player service, this will indicate if some specific
         * version of PlayerService is available on the device.
         * @param context The current context
         * @return true if the PlayerService is available else false
         */
        boolean isAvailable(Context context);
    }

    /**
     * Factory interface for player service versions.
     *
     */
    public interface Factory {
        /**
         * Get the correct intent for the specified player service version.
         * @return the correct intent for the player service.
         */
        Intent getPlayerServiceIntent();

        /**
         * Get the PlayerService Player object from a binder.
         * @param binder the binder
         * @return the player object or null
         */
        Player getPlayer(IBinder binder);

        /**
         * Get the callbacks object used for filter extra and action keys.
         * @return the correct callbacks object
         */
        Callbacks getCallbacks();
    }

    /**
     * The player interface for controlling a playback device.
     *
     */
    public interface Player {
        void init() throws RemoteException;

        String getPlayerId() throws RemoteException;

        void setPlayerId(final String playerId) throws RemoteException;

        void release() throws RemoteException;

        void open(final Uri trackUri,
                  final int playQueuePosition,
                  final int setPlaybackPosition,
                  final boolean autoPlay,
                  final Bundle mediaMetaData) throws RemoteException;

        void play() throws RemoteException;

        void pause() throws RemoteException;

        void next() throws RemoteException;

        void previous() throws RemoteException;

        void playQueueUpdated(final int selectedIndex) throws RemoteException;

        void setPlaybackPosition(final int playbackPosition) throws RemoteException;

        void setPlayQueuePosition(final int playQueuePosition,
                                  final boolean autoPlay) throws RemoteException;

        int getState() throws RemoteException;

        int getDuration() throws RemoteException;

        int getPlaybackPosition() throws RemoteException;

        int getPlayQueuePosition() throws RemoteException;

        int getRepeatMode() throws RemoteException;

        Uri getTrackUri() throws RemoteException;

        /**
         * Unlike the other methods, these four declare no RemoteException. Implementations must
         * catch it themselves, so a failed remote call is not reported to the caller.
         */
        void setRepeatMode(final int mode);

        void startWinding(final boolean forward);

        void stopWinding();

        void setVolume(final int volume);

        int getVolume() throws RemoteException;
    }

    /**
     * Interface for getting callback keys.
     */
    public interface Callbacks {
        //Action constants
        String ACTION_PLAYER_STATE = "action_player_state";
        String ACTION_PLAYBACK_INFO = "action_playback_info";

        //Extra constants
        String EXTRA_PLAYER_ID = "extra_player_id";
        String EXTRA_TRACK_COMPLETED = "extra_track_completed";
        String EXTRA_TRACK_URI = "extra_track_uri";
        String EXTRA_STATE = "extra_state";
        String EXTRA_ERROR_CODE = "extra_error_code";
        String EXTRA_ERROR_TITLE = "extra_error_title";
        String EXTRA_ERROR_MESSAGE = "extra_error_message";
        String EXTRA_DATA_URI = "extra_data_uri";
        String EXTRA_PLAYBACK_POSITION_CHANGED = "extra_playback_position_changed";

        // Constant error codes
        int ERROR_INVALID_CODE = -1;
        int ERROR_UNSUPPORTED = 0;
        int ERROR_FATAL = 1;
        int ERROR_DISABLE_PERMISSION = 2;

        //States
        String STATE_OPENED = "state_opened";
        String STATE_PLAYING = "state_playing";
        String STATE_PAUSED = "state_paused";
        String STATE_RELEASED = "state_released";
        String STATE_ERROR = "state_error";
        String STATE_IDLE = "state_idle";

        /**
         * Compare if state equals a specific state.
         * @param intent the intent with state information
         * @param comparisonState the state to compare with
         * @return true if compare state is equal else false
         */
        boolean stateEquals(Intent intent, String comparisonState);

        /**
         * Get a string extra.
         * @param intent the intent to get extra from
         * @param key The Callbacks extra key to use
         * @return a String extra or null if this is not a valid extra key
         */
        String getStringExtra(Intent intent, String key);

        /**
         * Get the action from a Callbacks action key.
         * @param key The key to transform
         * @return The action associated with the key
         */
        String getAction(String key);

        /**
         * Get a boolean extra.
         * @param intent the Intent to get the extra field from
         * @param key The Callbacks extra key
         * @return a boolean extra or false if this is not a valid extra key
         */
        boolean getBooleanExtra(Intent intent, String key);

        /**
         * Get an integer extra.
         * @param intent the Intent to get the extra field from
         * @param key The Callbacks extra key
         * @param defaultValue The value to return if the extra key is invalid or no extra is found
         * @return an integer extra or the default value if this is not a valid extra key
         */
        int getIntExtra(Intent intent, String key, int defaultValue);

        /**
         * Get a Callbacks action from an intent.
         * @param intent the Intent to get the action from
         * @return a Callbacks action or null if this is not a known action
         */
        String getAction(Intent intent);
    }

    /**
     * Base class for implementing callbacks objects.
     */
    public static class CallbacksBase implements Callbacks {
        /**
         * Generic Callbacks action key to the service's own intent action; getAction(String) reads
         * it.
         */
        protected LinkedHashMap<String, String> mActionFromMap = new LinkedHashMap<String, String>();
        /**
         * Reverse of mActionFromMap, from service action to generic key. Both maps must list the
         * same actions, or getAction(Intent) will not recognise an action that getAction(String)
         * hands out.
         */
        protected LinkedHashMap<String, String> mActionToMap = new LinkedHashMap<String, String>();
        /**
         * Generic extra key to the service's own extra name. A key missing here makes every getter
         * return its empty result: null, false or the given default.
         */
        protected LinkedHashMap<String, String> mExtraFromMap = new LinkedHashMap<String, String>();
        /**
         * Service state value to generic STATE_ constant, used only when reading EXTRA_STATE.
         */
        protected LinkedHashMap<String, String> mValueToMap = new LinkedHashMap<String, String>();

        public CallbacksBase(LinkedHashMap<String, String> aActionFromMap,
                             LinkedHashMap<String, String> aActionToMap,
                             LinkedHashMap<String, String> aExtraMap,
                             LinkedHashMap<String, String> aValueMap) {
            // The maps are stored by reference, not copied, so every instance built from the same
            // maps shares them.
            mActionFromMap = aActionFromMap;
            mActionToMap = aActionToMap;
            mExtraFromMap = aExtraMap;
            mValueToMap = aValueMap;
        }

        @Override
        public boolean stateEquals(final Intent intent, final String comparisonState) {
            // A null state or intent never matches, so a received broadcast can be passed in
            // without checks.
            if (comparisonState == null) {
                return false;
            }

            if(intent == null){
                return false;
            }

            // The raw value is translated before comparing, so comparisonState must be one of the
            // STATE_ constants, not the service's own value. A raw value with no translation
            // becomes null and never matches.
            return comparisonState.equals(getStringExtra(intent, Callbacks.EXTRA_STATE));
        }

        @Override
        public String getStringExtra(final Intent intent, final String key) {
            // Unmapped keys return null before the intent is touched. For a mapped key the intent
            // must be non-null.
            if(!mExtraFromMap.containsKey(key)) {
                return null;
            }

            String value = intent.getStringExtra(mExtraFromMap.get(key));
            // Only EXTRA_STATE values are translated; other string extras are returned as sent. A
            // missing state extra, or a state value absent from mValueToMap, yields null.
            if (key.equals(Callbacks.EXTRA_STATE)) {
                value = mValueToMap.get(value);
            }

            return value;
        }

        @Override
        public boolean getBooleanExtra(final Intent intent, final String key) {
            // False both for an unmapped key and for a mapped extra that is absent from the
            // intent.
            if(!mExtraFromMap.containsKey(key)) {
                return false;
            }

            return intent.getBooleanExtra(mExtraFromMap.get(key), false);
        }

        @Override
        public int getIntExtra(final Intent intent, final String key, final int defaultValue) {
            // The default covers both an unmapped key and a mapped extra that is absent from the
            // intent.
            if(!mExtraFromMap.containsKey(key)) {
                return defaultValue;
            }

            return intent.getIntExtra(mExtraFromMap.get(key), defaultValue);
        }

        @Override
        public String getAction(String key) {
            // Null when the key has no mapping for this service version.
            return mActionFromMap.get(key);
        }

        @Override
        public String getAction(Intent intent) {
            // Turns a received broadcast action back into the generic key, giving null for actions
            // this map does not know. The intent must be non-null.
            return mActionToMap.get(intent.getAction());
        }
    }

    /**
     * Integer player state ids with a readable name for each. SKIPPED has no matching STATE_
     * string in Callbacks.
     */
    public static class States {
        public static final int IDLE = 1;
        public static final int RELEASED = 2;
        public static final int ERROR = 3;
        public static final int OPENED = 4;
        public static final int SKIPPED  = 5;
        public static final int PLAYING = 6;
        public static final int PAUSED  = 7;

        private States() {
        }

        /**
         * Returns "UNKNOWN" for any id outside 1 to 7, e.g. valueOf(0) or valueOf(8).
         */
        public static String valueOf(final int stateId) {
            String status = "UNKNOWN";
            if (stateId == IDLE) {
                status = "IDLE";
            } else if (stateId == RELEASED) {
                status = "RELEASED";
            } else if (stateId == ERROR) {
                status = "ERROR";
            } else if (stateId == OPENED) {
                status = "OPENED";
            } else if (stateId == SKIPPED) {
                status = "SKIPPED";
            } else if (stateId == PLAYING) {
                status = "PLAYING";
            } else if (stateId == PAUSED) {
                status = "PAUSED";
            }
            return status;
        }
    }
}
