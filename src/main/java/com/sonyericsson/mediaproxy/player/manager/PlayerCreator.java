package com.sonyericsson.mediaproxy.player.manager;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;

/**
 * Interface to implement PlayerCreator.
 *
 */
public interface PlayerCreator {
    /**
     * Create player with context provided.
     *
     * @param context
     *            Context instance. The context instance to query.
     * @param data
     *            A set of user params.
     * @return An instance of IPlayer.
     */
    IPlayer create(Context context, Bundle data);
}
