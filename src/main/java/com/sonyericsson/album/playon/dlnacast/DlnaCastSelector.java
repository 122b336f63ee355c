/*
 * Supplies the route selector used to discover DLNA routes and checks whether a given route is one
 * of them. Both create() and matches() use the same two image and video control categories.
 */
package com.sonyericsson.album.playon.dlnacast;

import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.sonyericsson.album.playon.CastManager;

import java.util.TreeSet;

/**
 * A class to provide the MediaRouteSelector of DLNA Cast.
 */
public class DlnaCastSelector implements CastManager.CastSelector {

    /**
     * Sorted set of the DLNA image and video control categories, filled once by the static
     * initializer and shared by both methods.
     */
    private static final TreeSet<String> CONTROL_CATEGORIES =
            new TreeSet<String>();
    static {
        CONTROL_CATEGORIES.add(
                "com.velnenor.somcmediarouter.provider.dlna.intent.category.CATEGORY_DLNA_IMAGE");
        CONTROL_CATEGORIES.add(
                "com.velnenor.somcmediarouter.provider.dlna.intent.category.CATEGORY_DLNA_VIDEO");
    }

    @Override
    public MediaRouteSelector create() {
        return new MediaRouteSelector.Builder()
                .addControlCategories(CONTROL_CATEGORIES)
                .build();
    }

    @Override
    public boolean matches(MediaRouter.RouteInfo routeInfo) {
        // A null route never matches. Supporting either category is enough.
        if (routeInfo == null) {
            return false;
        }
        for (String category : CONTROL_CATEGORIES) {
            if (routeInfo.supportsControlCategory(category)) {
                return true;
            }
        }
        return false;
    }
}
