/*
 * Adjusts the action bar and the DLNA media server entry for local views, based on the fullscreen
 * flag and the owner's current state. Outside fullscreen the title is shown and home-as-up is
 * turned on only away from the top-level grid. In fullscreen the title is hidden and the home
 * settings are left unchanged.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;

import com.sonyericsson.album.dlna.DlnaUtils;

/**
 * Handles the menu for local views.
 */
public class LocalViewMenuHandler extends MenuHandler {

    /**
     * Create a new MenuHandler instance.
     *
     * @param activity the activity the menu is displayed within.
     * @param menuOwner information about current list.
     */
    public LocalViewMenuHandler(Activity activity, MenuOwner menuOwner) {
        super(activity, menuOwner);
    }

    @Override
    protected void modifyActionBar() {
        final ActionBar actionBar = mActivity.getActionBar();

        if (!mIsFullScreen) {
            actionBar.setDisplayShowTitleEnabled(true);
            if (mMenuOwner.getCurrentState().getType().equals(StateType.GRID)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected boolean isMediaServerVisible() {
        // The media server entry needs three things: an available DLNA intent, no fullscreen, and
        // the grid as the current state.
        boolean dlnaVisible = DlnaUtils.isDlnaMediaServerIntentAvailable(mActivity);
        return dlnaVisible && !mIsFullScreen
                && mMenuOwner.getCurrentState().getType().equals(StateType.GRID);
    }
}
