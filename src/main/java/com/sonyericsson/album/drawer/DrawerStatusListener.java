package com.sonyericsson.album.drawer;

import android.view.View;

/**
 * A status listener for drawer events.
 */
public interface DrawerStatusListener {
    /**
     * Called when drawer slides, with information about the sliding state.
     * @param drawerView The child drawerView
     * @param slideOffset drawer offset 0f closed, 1f expanded
     */
    void onDrawerSlide(View drawerView, float slideOffset);

    /**
     * Called when drawer opens
     * @param drawerView The drawer view
     */
    void onDrawerOpened(View drawerView);

    /**
     * Called when drawer closes
     * @param drawerView The drawer view
     */
    void onDrawerClosed(View drawerView);

    /**
     * Called when drawer changes state.
     * @param newState The new drawer state
     */
    void onDrawerStateChanged(int newState);

    /**
     * Called when a drawer item is selected.
     *
     * @param item the selected item
     */
    void onDrawerItemSelected(DrawerItem item);
}
