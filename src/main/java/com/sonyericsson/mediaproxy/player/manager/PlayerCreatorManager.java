package com.sonyericsson.mediaproxy.player.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.android.DefaultPlayerCreator;
import com.sonyericsson.mediaproxy.player.serviceplayer.ServicePlayerCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for creating player instances. This class can register creators that
 * allow the client to create own specific media player. The client should
 * register a {@link PlayerCreator}.
 *
 */
public class PlayerCreatorManager {
    /**
     * Created on the first getInstance() call and reused afterwards.
     */
    private static PlayerCreatorManager sInstance;
    private static final boolean DOLOGGING = false;

    /**
     * The output of this player is the sound of internal speaker.
     */
    public static final int OUTPUT_TYPE_DEFAULT = 0;

    /**
     * The output of this player is the sound of remote device.
     */
    public static final int OUTPUT_TYPE_PLAYANYWHERE = 2;

    /**
     * The registered creators, keyed by output type.
     */
    private Map<Integer, PlayerCreator> mCreators = new HashMap<>();

    private PlayerCreatorManager() {
        // Only the remote creator is registered here; the default one is added on the first
        // create().
        mCreators.put(OUTPUT_TYPE_PLAYANYWHERE, new ServicePlayerCreator());
    }

    /**
     * Get the instance of PlayerCreatorManager.
     *
     * @return An instance of PlayerCreatorManager.
     */
    public static PlayerCreatorManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerCreatorManager();
        }
        return sInstance;
    }

    /**
     * Create an instance of IPlayer with the given type of output.
     *
     * @param context
     *            The application context.
     * @param outputType
     *            Expected type of output. The following values can be specified
     *            as output type. See PlayerCreatorManager#OUTPUT_TYPE_DEFAULT
     *            or PlayerCreatorManager#OUTPUT_TYPE_PLAYANYWHERE.
     * @param data
     *            A bundle to send params.
     * @return An instance of IPlayer. null if there is no corresponding
     *         creator.
     */
    public IPlayer create(Context context, int outputType, Bundle data) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }
        // Adds the default creator only if none is registered for OUTPUT_TYPE_DEFAULT, so one set
        // by a client is kept.
        prepareDefaultPlayerCreatorOnce(context);
        // An unregistered output type gives null, not an exception.
        PlayerCreator creator = mCreators.get(outputType);
        if (creator != null) {
            return creator.create(context, data);
        } else {
            Log.e("MediaProxyPlayer", "no corresponding creator found! for output : "
                                + outputType);
            return null;
        }
    }

    /**
     * Set a new player-creator to this.
     *
     * @param type
     *            The declaration about the kind of player to create. Valid
     *            values are in PlayerCreatorManager#OUTPUT_TYPE_*
     * @param creator
     *            An new implement of PlayerCreator.
     */
    public void setPlayerCreatorForOutput(int type, PlayerCreator creator) {
        if (creator == null) {
            throw new IllegalArgumentException("PlayerCreater must not be null!");
        }
        // Replaces any creator already registered for this type, including the built-in ones.
        mCreators.put(type, creator);
    }

    private void prepareDefaultPlayerCreatorOnce(Context context) {
        PlayerCreator creator = mCreators.get(OUTPUT_TYPE_DEFAULT);
        if (creator == null) {
            creator = new DefaultPlayerCreator();
            mCreators.put(OUTPUT_TYPE_DEFAULT, creator);
        }
    }
}
