/*
 * Adjusts the action bar for the slave view. Outside fullscreen the title is shown; when the owner
 * shares the screen with the parent, the title becomes the top-level album header and home/up is
 * disabled, otherwise home/up is enabled. In fullscreen the title is hidden.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;

import com.sonyericsson.album.R;

/**
 * The menu handler for the slave view.
 *
 */
public class SlaveViewMenuHandler extends DashboardViewMenuHandler {

    /**
     * @param activity
     *        the current activity.
     * @param viewOwner
     *        the view that owns this menu handler.
     */
    public SlaveViewMenuHandler(Activity activity, MenuOwner viewOwner) {
        super(activity, viewOwner);
    }

    @Override
    protected void modifyActionBar() {
        ActionBar actionBar = mActivity.getActionBar();

        if (!mIsFullScreen) {
            actionBar.setDisplayShowTitleEnabled(true);
            // The cast requires the owner to implement SlaveViewMenuOwner, which SlaveView does.
            if (((SlaveViewMenuOwner)mMenuOwner).isSlaveViewSharingScreen()) {
                actionBar.setTitle(mActivity.getString(R.string.album_top_level_header_txt));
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
}
