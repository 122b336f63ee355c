/*
 * Supplies a new PlayerSwitcher for each create call, built with the given context; the bundle is
 * ignored.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreator;

public class WalkmanDefaultPlayerCreator implements PlayerCreator {

    @Override
    public IPlayer create(Context c, Bundle param) {
        return new PlayerSwitcher(c);
    }

}
