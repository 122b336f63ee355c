/*
 * Maps a ViewType to its concrete AlbumView: a dashboard, split screen or local view, each built
 * with the shared fullscreen viewer and action bar.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;

import com.sonyericsson.album.fullscreen.FullscreenViewer;

public class AlbumViewFactory {

    public static AlbumView createView(ViewType viewType, FullscreenViewer fullscreenViewer,
            ActionBar actionBar, ViewParent viewParent) {
        AlbumView albumView;
        switch (viewType) {
            case DASHBOARD:
                albumView = new DashboardView(fullscreenViewer, actionBar,
                                                viewParent);
                break;
            case SPLIT:
                // Split screen is the only type built without the view parent.
                albumView = new SplitScreenView(fullscreenViewer, actionBar);
                break;
            case CAMERA:
                albumView = new LocalView(fullscreenViewer, actionBar, viewParent);
                break;
            default:
                // A ViewType with no case here fails at once rather than returning null.
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
        return albumView;
    }
}
