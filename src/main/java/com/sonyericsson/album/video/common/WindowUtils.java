package com.sonyericsson.album.video.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.album.common.util.BarSizeUtil;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.SeascapeModeUtil;

/**
 * Utilities for window size operations.
 *
 */
public final class WindowUtils {

    /**
     * Gets the size of the window.
     *
     * @param activity The activity to get the window from.
     * @return The size of the window. Might be null.
     */
    public static Point getWindowSize(Activity activity) {
        // Returns null only when the activity has no resources or window. Otherwise the result is
        // the default display size, not a measured window size.
        Resources res = activity.getResources();
        Window window = activity.getWindow();
        Point windowSize = null;

        if (res != null && window != null) {
            windowSize = getDisplaySize(activity);
        }

        return windowSize;
    }

    /**
     * Gets the size of the current default display.
     *
     * @param context The context.
     * @return The size of the current default display.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();

        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Adjust paddings according to whether it is in seascape mode or not.
     *
     * @param view view which would set padding
     * @param activity the activity where the view is shown
     */
    public static void adjustHorizontalPaddingForNavibar(View view, Activity activity) {
        // A null view is handled by the callee.
        if (activity == null) {
            return;
        }

        // In seascape the navigation bar space goes to the start (left) side. Otherwise it goes to
        // the end (right) side.
        if (SeascapeModeUtil.isInSeascapeMode(activity)) {
            adjustPaddingStartForNavibar(view, activity);
        } else {
            adjustPaddingEndForNavibar(view, activity);
        }
    }

    /**
     * Adjusts paddings for a view's end side.
     *
     * @param view view which would set padding
     * @param activity the activity where the view is shown
     */
    public static void adjustPaddingEndForNavibar(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        // The value is 0 whenever the navigation bar gates fail. The left padding is always reset
        // to 0, and the opposite side is overwritten.
        int paddingEnd = getHorizontalPaddingForNavibar(activity);

        // Set padding for view.
        view.setPadding(0, view.getPaddingTop(), paddingEnd, view.getPaddingBottom());

    }

    /**
     * Adjusts paddings for a view's start side.
     *
     * @param view view which would set padding
     * @param activity the activity where the view is shown
     */
    private static void adjustPaddingStartForNavibar(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        // The value is 0 whenever the navigation bar gates fail. The right padding is always reset
        // to 0.
        int paddingStart = getHorizontalPaddingForNavibar(activity);

        // Set padding for view.
        view.setPadding(paddingStart, view.getPaddingTop(),
                0, view.getPaddingBottom());
    }

    /**
     * Adjusts margins according to whether it is in seascape mode or not.
     *
     * @param view view which would set margin
     * @param activity the activity where the view is shown
     */
    public static void adjustHorizontalMarginForNavibar(View view, Activity activity) {
        if (activity == null) {
            return;
        }

        if (SeascapeModeUtil.isInSeascapeMode(activity)) {
            adjustMarginStartForNavibar(view, activity);
        } else {
            adjustMarginEndForNavibar(view, activity);
        }
    }

    private static void adjustMarginEndForNavibar(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        int marginEnd = getHorizontalPaddingForNavibar(activity);

        // Set margin for view.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams != null) {
            // The left margin is reset to 0 and the right margin is overwritten, so previous
            // horizontal margins are lost.
            layoutParams.setMargins(0, layoutParams.topMargin, marginEnd,
                    layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    private static void adjustMarginStartForNavibar(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        int marginStart = getHorizontalPaddingForNavibar(activity);

        // Set margin for view.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams != null) {
            // The right margin is reset to 0 and the left margin is overwritten, so previous
            // horizontal margins are lost.
            layoutParams.setMargins(marginStart, layoutParams.topMargin,
                    0, layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Adjusts paddings for a view's bottom side.
     *
     * @param view view which would set padding
     * @param activity the activity where the view is shown
     */
    public static void adjustPaddingBottomForNavibar(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }

        // Left and right padding are kept. The bottom padding is overwritten, possibly with 0.
        int paddingBottom = getPaddingBottomForNavibar(activity);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                paddingBottom);
    }

    /**
     * Get horizontal padding of the current activity for Navibar.
     *
     * @param activity the current activity
     * @return horizontal padding of the activity.
     */
    private static int getHorizontalPaddingForNavibar(Activity activity) {
        int padding = 0;
        // Gates run in order and return 0 at the first that fails: padding not allowed, portrait,
        // or tablet.
        if (!shouldSetPadding(activity)) {
            return padding;
        }

        Configuration config = activity.getResources().getConfiguration();
        // In portrait the space is handled by the bottom padding instead.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return padding;
        }

        // Tablets never get side padding. getPaddingBottomForNavibar gives them bottom padding in
        // every orientation.
        boolean isTablet = DeviceType.isTablet(activity.getWindowManager());
        if (isTablet) {
            return padding;
        }
        // The float width is truncated to whole pixels.
        padding = (int)BarSizeUtil.getNavigationBarWidthLandscape(activity);

        return padding;
    }

    /**
     * Get bottom padding of the current activity for Navibar.
     *
     * @param activity the current activity
     * @return bottom padding of the activity.
     */
    private static int getPaddingBottomForNavibar(Activity activity) {
        int padding = 0;
        if (!shouldSetPadding(activity)) {
            return padding;
        }

        Configuration config = activity.getResources().getConfiguration();

        boolean isTablet = DeviceType.isTablet(activity.getWindowManager());
        // Only a phone in landscape gets no bottom padding, because its space goes to the side
        // instead.
        if (!isTablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return padding;
        }

        // The portrait bar height is used even for a tablet in landscape. The float is truncated.
        padding = (int)BarSizeUtil.getNavigationBarHeightPortrait(activity);

        return padding;
    }

    /**
     * Padding adjustment should not be done on all the devices
     * due to device specific conditions.
     *
     * @param activity activity
     * @return true when adjustment should be done.
     */
    private static boolean shouldSetPadding(Activity activity) {
        // If TalkBack is ON, padding adjustment should be done only above Android-M.
        return !MultiWindowUtil.isInMultiWindowMode(activity)
                && !DeviceProperty.hasHWMenuKey(activity)
                && (!DeviceProperty.isTalkBackOn(activity)
                        || Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
    }

}
