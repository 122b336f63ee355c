package com.sonyericsson.mediaproxy.player.manager.android;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.defaultplayer.DefaultPlayerImpl;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreator;

/**
 * Class that instantiates DefaultPlayer instance. DefaultPlayer is the default
 * implementation of IPlayer.
 *
 */
public class DefaultPlayerCreator implements PlayerCreator {

    /**
     * This method creates the player with context given.
     *
     * @param context
     *            The context instance to query.
     * @param data
     *            A set of user params.
     */
    @Override
    public IPlayer create(Context context, Bundle data) {
        // Context and data are not used; every call returns a new DefaultPlayerImpl.
        IPlayer player = new DefaultPlayerImpl();
        return player;
    }
}
