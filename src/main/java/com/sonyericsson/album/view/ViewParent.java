package com.sonyericsson.album.view;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.list.Album;

/**
 * Implemented by a view that hosts child album views. Children ask it about visibility and title,
 * and pass clicks to it.
 */
public interface ViewParent {
    /**
     * View is now visible or invisible in parent
     * @param view The view that is to be verified
     * @return true if view should be shown in parent
     */

    public boolean isVisibleInParent(AlbumView view);

    /**
     * In the split screen, the adapter comes from the master dashboard view.
     */
    public Adapter createAdapterForList();

    /**
     * Returns whether the slave view shares the screen with the master view.
     * @return true if the slave view shares the screen, otherwise false
     */
    public boolean isSlaveViewSharingScreen();

    /*
     * Returns the view title for this view.
     */
    public String getViewTitle();

    /**
     * Handles item clicked from current view type
     *
     * @param currentView The view to handle the item clicked
     * @param newState new state type
     * @param itemClicked Clicked album
     * @return true if consumed, otherwise false
     */
    public boolean itemClicked(AlbumView currentView, StateType newState, Album itemClicked);

    /**
     * Sets the plugin identity to show in grid view
     * @param socialPluginId The plugin identity to show in grid view
     */
    public void setSocialPluginId(String socialPluginId);

    /**
     * Gets the current album.
     * @return the current album or {@code null} if there is no current album.
     */
    public Album getCurrentAlbum();
}
