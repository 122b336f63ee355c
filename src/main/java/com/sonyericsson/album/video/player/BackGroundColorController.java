package com.sonyericsson.album.video.player;

import android.view.View;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ResourceUtils;

/**
 * Paints the player's window background while it is needed and clears it otherwise, so that the
 * video surface shows through. The background is needed while the controllers ask for it (shown
 * controls, pager scrolling) or while the player is in the background (screen off). After an
 * error the background is forced and stays until cleared forcibly.
 */
class BackGroundColorController {

    private boolean mIsRequestedForController;
    private boolean mIsBackground;
    private boolean mIsForced;

    /**
     * Sets whether the controllers need the background.
     * @param isRequested true if the controllers need it
     * @param rootView The window's root view
     */
    void setRequestedForController(boolean isRequested, View rootView) {
        mIsRequestedForController = isRequested;
        update(rootView);
    }

    /**
     * @return true while the controllers need the background
     */
    boolean isRequestForController() {
        return mIsRequestedForController;
    }

    /**
     * @return true while the player is in the background state
     */
    boolean isSetBackground() {
        return mIsBackground;
    }

    /**
     * Sets whether the player is in the background state. The video surface is painted while it
     * is.
     * @param isBackground true when the player goes to the background
     * @param rootView The window's root view
     * @param viewsController The player's views
     */
    void setIsBackground(boolean isBackground, View rootView,
            PlayerViewsController viewsController) {
        mIsBackground = isBackground;
        if (isBackground) {
            viewsController.setBackground();
        } else {
            viewsController.clearBackground();
        }
        update(rootView);
    }

    /**
     * Leaves the background state and drops a forced background.
     * @param rootView The window's root view
     * @param viewsController The player's views
     */
    void clearBackgroundForcibly(View rootView, PlayerViewsController viewsController) {
        mIsForced = false;
        setIsBackground(false, rootView, viewsController);
    }

    /**
     * Forces the background to a colour, or drops the forced background.
     * @param rootView The window's root view
     * @param isForced true to force the colour
     * @param color The colour to paint
     */
    void forceSetBackGround(View rootView, boolean isForced, int color) {
        mIsForced = isForced;
        if (rootView == null) {
            return;
        }
        if (isForced) {
            rootView.setBackgroundColor(color);
        } else {
            update(rootView);
        }
    }

    private void update(View rootView) {
        if (mIsForced || rootView == null) {
            return;
        }
        if (mIsRequestedForController || mIsBackground) {
            rootView.setBackgroundColor(ResourceUtils.getColor(rootView.getContext(),
                    R.color.default_background_color));
        } else {
            rootView.setBackground(null);
        }
    }
}
