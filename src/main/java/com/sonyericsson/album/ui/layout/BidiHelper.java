package com.sonyericsson.album.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sonyericsson.album.R;

/**
 * Helps laying out the UI for right-to-left languages: tells the layout direction of the current
 * locale and sets back indicators that point the right way in both directions.
 */
public final class BidiHelper {

    private BidiHelper() {
    }

    /**
     * Tells whether the UI is laid out right to left.
     *
     * @param context the context whose configuration is checked
     * @return true for a right-to-left layout direction
     */
    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets the up indicator of a framework action bar.
     *
     * @param activity the activity owning the action bar
     * @param actionBar the action bar
     * @param resId the drawable of the indicator, drawn for left-to-right layouts
     */
    public static void setHomeAsUpIndicator(Activity activity, android.app.ActionBar actionBar,
            int resId) {
        actionBar.setHomeAsUpIndicator(getMirroredDrawable(activity, resId));
    }

    /**
     * Sets the up indicator of a support action bar.
     *
     * @param activity the activity owning the action bar
     * @param actionBar the action bar
     * @param resId the drawable of the indicator, drawn for left-to-right layouts
     */
    public static void setHomeAsUpIndicator(Activity activity,
            android.support.v7.app.ActionBar actionBar, int resId) {
        actionBar.setHomeAsUpIndicator(getMirroredDrawable(activity, resId));
    }

    /**
     * Sets the default back icon as the navigation icon of a toolbar.
     *
     * @param activity the activity owning the toolbar
     * @param toolbar the toolbar
     */
    public static void setUpNavigationIcon(Activity activity, Toolbar toolbar) {
        setUpNavigationIcon(activity, toolbar, R.drawable.ic_ab_back);
    }

    /**
     * Sets a back icon as the navigation icon of a toolbar.
     *
     * @param activity the activity owning the toolbar
     * @param toolbar the toolbar
     * @param resId the drawable of the icon, drawn for left-to-right layouts
     */
    public static void setUpNavigationIcon(Activity activity, Toolbar toolbar, int resId) {
        toolbar.setNavigationIcon(getMirroredDrawable(activity, resId));
    }

    /*
     * The arrow is drawn pointing left; auto mirroring flips it in right-to-left layouts.
     */
    private static Drawable getMirroredDrawable(Context context, int resId) {
        Drawable drawable = context.getDrawable(resId).mutate();
        drawable.setAutoMirrored(true);
        return drawable;
    }
}
