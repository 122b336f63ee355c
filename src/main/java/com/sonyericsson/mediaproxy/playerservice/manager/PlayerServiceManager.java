package com.sonyericsson.mediaproxy.playerservice.manager;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.common.Constants;
import com.sonyericsson.mediaproxy.playerservice.common.Debug;
import com.sonyericsson.mediaproxy.playerservice.manager.dlna.DlnaPlayerServiceCreator;
import com.sonyericsson.mediaproxy.playerservice.manager.playanywhere.PlayAnywherePlayerServiceCreator;
import com.sonyericsson.mediaproxy.playerservice.manager.walkman.WalkmanDefaultPlayerServiceCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and manages the creation of the PlayerService objects.
 * The PlayerServices are created asynchronously.
 */
public class PlayerServiceManager {

    /**
     * Use the default player service.
     */
    public static final int OUTPUT_TYPE_DEFAULT = 0;

    /**
     * Enable and allow using DLNA player service.
     */
    public static final int OUTPUT_TYPE_DLNA = 1;

    /**
     * Enable and allow using Play Anywhere player service.
     */
    public static final int OUTPUT_TYPE_PLAYANYWHERE = 2;

    private static final String PACKAGE_NAME_WALKMAN_PLAYER_SERVICE = "com.draratro.walkman.media.service";

    /**
     * Count of OUTPUT_TYPE_* values. Valid output types are 0 to OUTPUT_TYPE_NUM - 1 (0..2),
     * checked in createPlayerService.
     */
    private static final int OUTPUT_TYPE_NUM = 3;
    private static final int INVALID_INDEX = -1;

    /**
     * Value used to identify a invalid request id.
     */
    public static final int INVALID_REQUEST_ID = -1;

    private static final boolean DOLOGGING = Debug.DOLOGGING;

    /**
     * Lazily created in getInstance() without synchronization. First access is expected from a
     * single thread.
     */
    private static PlayerServiceManager sInstance;

    private final List<PlayerServiceCreator> mCreators;
    private Class<? extends PlayerServiceCreator> mDefaultPlayerServiceCreatorClass;

    /**
     * Starts at 0 and is pre-incremented, so the first request id is 1 and ids start clear of
     * INVALID_REQUEST_ID (-1).
     */
    private int mCurrentRequestId;

    private PlayerServiceManager() {
        mCreators = new ArrayList<PlayerServiceCreator>();
    }

    /**
     * This class is singleton. Receive the instance.
     * @return the instance.
     */
    public static PlayerServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerServiceManager();
        }
        return sInstance;
    }

    /**
     * Creates a player service instance which should be release by PlayerService descriptor.
     *
     * The application must ensure that all PlayerServices are unloaded when the application finishes.
     *
     * @param context the application context. Must not be <code>null</code>.
     * @param outputType the desired kind of output (DEFAULT, DLNA or PAS).
     * @param playerServiceId possible playerServiceId to enable owner and cascades.
     *        If no such is wanted, use <code>null</code>.
     * @param listener Listener for callbacks
     * @return the request id, which can be used to control the creation process.
     * @throws IllegalArgumentException if parameter is <code>null</code> or
     *         Output type is not within 0~2 range.
     * @throws IllegalStateException if no creator could be made.
     */
    public int createPlayerService(Context context, int outputType, String playerServiceId, PlayerServiceListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Listener not allowed to be null");
        }

        if (outputType < 0 || outputType >= OUTPUT_TYPE_NUM) {
            throw new IllegalArgumentException("Output type is not available");
        }

        // The id is consumed before the creator is built. A failed creation skips that id instead
        // of reusing it.
        mCurrentRequestId++;

        PlayerServiceCreator creator;

        if (outputType == OUTPUT_TYPE_DEFAULT) {
            creator = createDefaultPlayerService(context, mCurrentRequestId, playerServiceId, listener);
        } else if (outputType == OUTPUT_TYPE_DLNA) {
            creator = createDlnaPlayerService(context, mCurrentRequestId, playerServiceId, listener);
        } else {
            creator = createPAPlayerService(context, mCurrentRequestId, playerServiceId, listener);
        }

        // Only the DEFAULT path can yield null here, when reflective construction fails. The DLNA
        // and Play Anywhere paths return an object or throw.
        if (creator == null) {
            throw new IllegalStateException("Failed to create PlayerServiceCreator.");
        }

        // Tracked before create() runs, so a release triggered during create() can already find
        // this creator by id or service.
        mCreators.add(creator);

        creator.create();

        return mCurrentRequestId;
    }

    /**
     * Release the player service found by matching with the input player service.
     * If the player service not found, do nothing.
     * @param playerService the player service to be released.
     */
    public void releasePlayerService(IPlayerService playerService) {
        // Matching is by reference (==) against each creator's current getPlayerService(). Passing
        // null matches the first creator whose service is still null.
        int index = find(playerService);
        if (index != INVALID_INDEX) {
            // disconnect() runs before removal. If it throws, the creator stays in the list.
            mCreators.get(index).disconnect();
            mCreators.remove(index);
        }
    }

    /**
     * Release the player service found by matching with the input request id.
     * If the player service not found, do nothing.
     * @param requestId the request id to be released.
     */
    public void releasePlayerService(int requestId) {
        // Unknown ids, including INVALID_REQUEST_ID, are silently ignored.
        int index = find(requestId);
        if (index != INVALID_INDEX) {
            mCreators.get(index).disconnect();
            mCreators.remove(index);
        }
    }

    /**
     * Set Player Service Creator to manager. This creator is used to create
     * default Player Service.
     * @param cls The class of the target Player Service.
     * @throws IllegalArgumentException if the argument is <code>null</code>.
     */
    public void setDefaultPlayerServiceCreator(Class<? extends PlayerServiceCreator> cls) {
        // The class is only consulted for OUTPUT_TYPE_DEFAULT when the Walkman creator is not
        // chosen. It is not instantiated until then.
        if (cls == null) {
            throw new IllegalArgumentException("Class not allowed to be null");
        }

        mDefaultPlayerServiceCreatorClass = cls;
    }

    /**
     * Linear scan that returns the first matching index, or INVALID_INDEX when nothing matches.
     */
    private int find(IPlayerService service) {
        int id = INVALID_INDEX;

        for (int i = 0; i < mCreators.size(); i++) {
            if (mCreators.get(i).getPlayerService() == service) {
                id = i;
                break;
            }
        }

        return id;
    }

    /**
     * Linear scan that returns the first creator with this request id, or INVALID_INDEX.
     */
    private int find(int requestId) {
        int id = INVALID_INDEX;

        for (int i = 0; i < mCreators.size(); i++) {
            if (mCreators.get(i).getRequestId() == requestId) {
                id = i;
                break;
            }
        }

        return id;
    }

    private PlayerServiceCreator createDefaultPlayerService(Context context, int requestId, String playerServiceId, PlayerServiceListener listener) {
        PlayerServiceCreator creator;

        if (isWalkmanPlayerServiceAvailable(context)) {
            creator = new WalkmanDefaultPlayerServiceCreator(context, requestId, playerServiceId, listener);
        } else {
            if (mDefaultPlayerServiceCreatorClass != null) {
                try {
                    // getConstructor only finds public constructors. The registered class needs
                    // one taking exactly (Context, int, String, PlayerServiceListener), or the
                    // result is null and createPlayerService throws IllegalStateException.
                    Constructor<?> constructor
                        = mDefaultPlayerServiceCreatorClass.getConstructor(Context.class, int.class, String.class, PlayerServiceListener.class);

                    creator = (PlayerServiceCreator) constructor.newInstance(
                            context, requestId, playerServiceId, listener);
                } catch (NoSuchMethodException e) {
                    Log.e(Constants.LOG_TAG, "Current class does not have such methood.");
                    creator = null;
                } catch (IllegalArgumentException e) {
                    Log.e(Constants.LOG_TAG, "Argument is mismatch in calling function.");
                    creator = null;
                } catch (InstantiationException e) {
                    Log.e(Constants.LOG_TAG, "Failed to instantiate.");
                    creator = null;
                } catch (IllegalAccessException e) {
                    Log.e(Constants.LOG_TAG, "Failed to instantiate by illegal access.");
                    creator = null;
                } catch (InvocationTargetException e) {
                    // This wraps exceptions thrown inside the subclass constructor, such as the
                    // IllegalArgumentException from PlayerServiceCreator's null checks.
                    Log.e(Constants.LOG_TAG, "Failed to instantiate by invocation target.");
                    creator = null;
                }
            } else {
                // Thrown directly instead of returning null, so the message says no class was
                // registered. mCurrentRequestId has already advanced by this point.
                throw new IllegalStateException("PlayerServiceCreator does not register.");
            }
        }
        return creator;
    }

    /**
     * The DLNA and Play Anywhere paths ignore any class set through
     * setDefaultPlayerServiceCreator.
     */
    private PlayerServiceCreator createDlnaPlayerService(Context context, int requestId, String playerServiceId, PlayerServiceListener listener) {
        return new DlnaPlayerServiceCreator(context, requestId, playerServiceId, listener);
    }

    private PlayerServiceCreator createPAPlayerService(Context context, int requestId, String playerServiceId, PlayerServiceListener listener) {
        return new PlayAnywherePlayerServiceCreator(context, requestId, playerServiceId, listener);
    }

    private boolean isWalkmanPlayerServiceAvailable(Context context) {
        return false;
    }

    /**
     * Callback Listener for receiving information about the
     * created PlayerService.
     */
    public interface PlayerServiceListener {
        /**
         * Method called when the requested PlayerService has been created.
         * @param requestId the request ID given from PlayerServiceManager.
         * @param playerService The PlayerService, null if no
         *        playerservice could be created.
         */
        void onPlayerCreated(int requestId, IPlayerService playerService);

        /**
         * Method called when the requested PlayerService has been disconnected.
         * @param requestId the request ID given from PlayerServiceManager.
         * @param playerService The PlayerService.
         */
        void onPlayerDisconnected(int requestId, IPlayerService playerService);
    }
}
