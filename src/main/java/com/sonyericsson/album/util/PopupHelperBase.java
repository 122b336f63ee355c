/*
 * Keeps a popup window's layout and status-bar look in step with its hosting activity. Subclasses
 * own mPopupWindow and supply setLayoutPadding. This base reapplies the padding on configuration,
 * multi-window and scape-mode changes, and the scape-mode listener acts only while the popup is
 * showing. addShowingTypeIfNeeded registers the popup type with the priority manager, onDismiss
 * removes it again, and destroy releases the scape-mode helper.
 */
package com.sonyericsson.album.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.widget.PopupWindow;

import com.sonyericsson.album.R;
import com.sonyericsson.album.SystemUiVisibilityManager;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.ScapeModeHelper;

/**
 * Base class for showing popups
 */
public abstract class PopupHelperBase implements PopupWindow.OnDismissListener {

    protected PopupWindow mPopupWindow;
    protected Context mContext;
    protected Activity mActivity;
    protected final ScapeModeHelper mScapeModeHelper;
    private final ScapeModeHelper.ScapeModeChangeListener mScapeModeChangeListener =
            new ScapeModeHelper.ScapeModeChangeListener() {
                @Override
                public void onScapeModeChanged() {
                    // Only a visible popup is re-laid out; a hidden or not yet created one gets
                    // its padding on the next configuration call instead.
                    if (isShowing()) {
                        Configuration newConfig = mActivity.getResources().getConfiguration();
                        setLayoutPadding(newConfig);
                    }
                }
            };
    private final PopupPriorityManager.PopupType mPopupType;

    public PopupHelperBase(Activity activity, PopupPriorityManager.PopupType popupType) {
        // mContext carries a light AppCompat theme for inflating popup views, while mActivity
        // stays the source of window, resources and display.
        mContext = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light);
        mActivity = activity;
        mScapeModeHelper = new ScapeModeHelper(mActivity);
        mScapeModeHelper.setScapeModeChangeListener(mScapeModeChangeListener);
        mPopupType = popupType;
    }

    /**
     * Destroy member reference when activity is on onDestroy
     */
    public void destroy() {
        mScapeModeHelper.destroy();
    }

    /**
     * Dismiss the popup.
     */
    public void dismiss() {
        if (isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Notifies popup when configuration change occurs
     *
     * @param newConfig new changed configuration
     */
    public void onConfigurationChanged(Configuration newConfig) {
        setLayoutPadding(newConfig);
    }

    /**
     * Will handle transitions from and to multi-window mode
     */
    public void onMultiWindowModeChanged() {
        // The popup content view's system UI visibility is reset first, then padding is recomputed
        // from the activity's current configuration, and the status-bar flags are chosen last.
        BarUtils.setDefaultSystemUiVisibility(mActivity, mPopupWindow.getContentView(), true);
        Configuration newConfig = mActivity.getResources().getConfiguration();
        setLayoutPadding(newConfig);
        changeSystemUiFlag();
    }

    /**
     * Sets padding for current popup view
     *
     * @param newConfig window configuration changes
     */
    protected abstract void setLayoutPadding(Configuration newConfig);

    protected void changeSystemUiFlag() {
        // In multi-window mode the flag depends on the current status bar color; in full screen
        // the light status bar flag is always set.
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            changeSystemUiFlagForCurrentStatusBarColor();
        } else {
            SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(mActivity.getWindow());
        }
    }

    protected void changeSystemUiFlagForCurrentStatusBarColor() {
        // Below API 23 (M) the method does nothing, as the light status bar flag does not exist
        // there.
        if (!isMOrLater()) {
            return;
        }
        int statusbarColor = mActivity.getWindow().getStatusBarColor();
        int offWhiteGrey = mActivity.getResources()
                .getColor(R.color.material_secondary_color_light);
        // Only an exact match with the off-white grey gets dark status-bar icons; any other color
        // gets the plain visible flag.
        if (statusbarColor == offWhiteGrey) {
            SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(mActivity.getWindow());
        } else {
            SystemUiVisibilityManager.setSystemUiFlagVisible(mActivity.getWindow());
        }
    }

    protected int getNavigationBarWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DisplayMetrics realMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        // The width is the real display width minus the app's usable width, e.g. 1920 − 1776 = 144
        // px; equal widths give 0.
        if (realMetrics.widthPixels > metrics.widthPixels) {
            return realMetrics.widthPixels - metrics.widthPixels;
        } else {
            return 0;
        }
    }

    /**
     * Return is popup window is visible to user
     *
     * @return {@code true} if {@link PopupWindow} shows on screen.
     *         {@code false} otherwise
     */
    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    protected boolean isMOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    protected void addShowingTypeIfNeeded() {
        PopupPriorityManager popupPriorityManager = PopupPriorityManager.getInstance(mActivity);
        // With no priority manager available, the popup type is simply not recorded.
        if (popupPriorityManager == null) {
            return;
        }
        popupPriorityManager.addShowingPopupType(mPopupType);
    }

    @Override
    public void onDismiss() {
        // Removes the type that addShowingTypeIfNeeded added, so the priority manager no longer
        // counts this popup as showing.
        PopupPriorityManager popupPriorityManager = PopupPriorityManager.getInstance(mActivity);
        if (popupPriorityManager == null) {
            return;
        }
        popupPriorityManager.removeShowingPopupType(mPopupType);
    }
}
