package com.sonyericsson.album.drawer;

import android.view.View;

/**
 * The drawer listener used while no real listener is set. The drawer callbacks call their
 * listener without a null check, so this one takes every callback and ignores it.
 */
/* package */ class DummyListener implements DrawerStatusListener {

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // No listener is set, so the slide is not reported.
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // No listener is set, so the opening is not reported.
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // No listener is set, so the closing is not reported.
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // No listener is set, so the state is not reported.
    }

    @Override
    public void onDrawerItemSelected(DrawerItem item) {
        // No listener is set, so the selection is not reported.
    }
}
