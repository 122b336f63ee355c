/*
 * Callback contract notified when a cast route button is shown or dismissed, or when configuration
 * changes.
 */
package com.sonyericsson.album.playon.cast;

import android.content.res.Configuration;
import android.support.v7.app.MediaRouteButton;

public interface CastButtonShowListener {

    void onCastButtonShown(MediaRouteButton button);

    void onCastButtonDismiss();

    void onConfigurationChanged(Configuration configuration);
}
