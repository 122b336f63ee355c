/*
 * Builds a media route selector and a route test from one Cast control category derived from a
 * fixed receiver application ID, so discovery and matching accept the same receivers.
 */
package com.sonyericsson.album.playon.googlecast;

import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.sonyericsson.album.playon.CastManager;

/**
 * MediaRoute selector for Google Cast receivers that match a given Google Cast application ID.
 */
public class GoogleCastSelector implements CastManager.CastSelector {

    /**
     * Computed once and shared by create and matches.
     */
    private static final String CONTROL_CATEGORY = CastMediaControlIntent
            .categoryForCast("YOUR_CAST_APPLICATION_ID");

    @Override
    public MediaRouteSelector create() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CONTROL_CATEGORY)
                .build();
    }

    @Override
    public boolean matches(MediaRouter.RouteInfo route) {
        // A null route never matches.
        return route != null && route.supportsControlCategory(CONTROL_CATEGORY);
    }
}
