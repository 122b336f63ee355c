/*
 * Builds a DlnaPlayer from the caller's context and argument bundle, serving as the DLNA factory
 * behind PlayerCreator.
 */
package com.sonyericsson.mediaproxy.player.dlnaplayer;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreator;

public class DlnaPlayerCreator implements PlayerCreator {
    @Override
    public IPlayer create(Context context, Bundle args) {
        return new DlnaPlayer(context, args);
    }
}
