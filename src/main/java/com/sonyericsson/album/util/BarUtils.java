package com.sonyericsson.album.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.BarSizeUtil;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

/**
 * Util for status bar, navigation bar and action bar
 */
@SuppressLint("InlinedApi")
public class BarUtils {

    /**
     * Cached action bar height. It is 0 until setActionBarHeight is called, and it is static, so
     * one value is shared by every activity.
     */
    private static int sActionBarHeight;

    private BarUtils() {
    }

    /**
     * Call and forwards call to Window.setStatusBarColor.
     * Will only execute the call for 5.0 and above!
     *
     * @param window   the Window to use
     * @param intColor integer to describe color for the status bar.
     */

    public static void setStatusBarColor(@NonNull Window window, int intColor) {
        // Window.setStatusBarColor exists only from API 21, so older versions skip the call with
        // no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(intColor);
        }
    }

    /**
     * Only reached from setDefaultSystemUiVisibility after MultiWindowUtil reports multi-window
     * mode.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    private static void setMultiWindowDefaultSystemUiVisibility(Activity activity, View decorView) {
        Window window = activity.getWindow();
        SystemUiVisibilityWrapper systemUiVisibility = SystemUiVisibilityWrapper.newInstance(decorView);
        // Every layout flag that the full-screen path sets is cleared here, so in multi-window
        // mode content is laid out inside the system bars.
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, false);
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, false);
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, false);
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, false);
        WindowManager.LayoutParams params = window.getAttributes();
        // The bar color only shows when translucent navigation is off and the window draws system
        // bar backgrounds, so both flags are changed before setting black.
        params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        window.setAttributes(params);
        window.setNavigationBarColor(Color.BLACK);
        // Visibility flags collected on the wrapper take effect only on apply, which runs after
        // the window attributes are updated.
        systemUiVisibility.apply();
        // Requests an opaque bar with no shadow. In multi-window mode the shadow view is always
        // hidden, and from O the translucency change is skipped.
        setNavigationBarAppearance(activity, false, false);
    }

    /**
     * Sets the default system ui visibility and window flags for the activity.
     *
     * @param activity  the Activity to use
     * @param decorView the decorView for the activity, {@code getWindow().getDecorView()}
     * @param lizMode   true to leave the navigation bar appearance unchanged
     */

    public static void setDefaultSystemUiVisibility(@NonNull Activity activity, @NonNull View decorView, boolean lizMode) {
        setDefaultSystemUiVisibility(activity, decorView, lizMode, false);
    }

    /**
     * Sets the default system ui visibility and window flags for the activity.
     *
     * @param activity       the Activity to use
     * @param decorView      the decorView for the activity, {@code getWindow().getDecorView()}
     * @param lizMode        true to leave the navigation bar appearance unchanged
     * @param manageNavshade true to also request a light navigation bar
     */

    public static void setDefaultSystemUiVisibility(@NonNull Activity activity, @NonNull View decorView, boolean lizMode, boolean manageNavshade) {
        // Multi-window mode takes its own path and returns early, so lizMode and manageNavshade
        // have no effect there.
        if (MultiWindowUtil.isInMultiWindowMode(activity)) {
            setMultiWindowDefaultSystemUiVisibility(activity, decorView);
            return;
        }

        Window window = activity.getWindow();
        SystemUiVisibilityWrapper systemUiVisibility = SystemUiVisibilityWrapper.newInstance(decorView);
        // Lays content out behind the status and navigation bars. LAYOUT_STABLE keeps insets
        // steady while the bars hide and show.
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true);
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true);
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
        systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true);

        if (manageNavshade) {
            // When manageNavshade is false this flag is left untouched rather than cleared.
            systemUiVisibility.setVisibilityFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, true);
        }

        // From API 21 the bar is made transparent through its color. Before that only the
        // translucent flags exist, so both the status and navigation bars are made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            window.setAttributes(params);
            // Transparent here, while the multi-window path sets black.
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(params);
        }
        systemUiVisibility.apply();

        // With lizMode the navigation bar color, flag and shadow view keep whatever state they
        // already had.
        if (!lizMode) {
            setNavigationBarAppearance(activity, decorView.getResources().getConfiguration());
        }
    }

    /**
     * Checks if the navigation bar is visible by checking the system ui visibility flag .
     *
     * @param window  the Window to use
     * @param decorView the decorView for the activity, {@code getWindow().getDecorView()}
     * @return true if navigation bar is visible, otherwise false
     */

    public static boolean isNavigationBarVisible(Window window, View decorView) {
        return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    /**
     * Hide the navigation bar
     *
     * @param decorView the decorView for the activity, {@code getWindow().getDecorView()}
     * @param immersive {@code true} to also set the light status bar flag
     */

    public static void hideNavigationBar(View decorView, boolean immersive) {
        // Adds to the current flags instead of replacing them, so the layout flags from
        // setDefaultSystemUiVisibility are kept.
        int visibility = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(immersive ? visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : visibility);
    }

    /**
     * Clear any flags that are used to hide the navigation bar
     *
     * @param decorView the decorView for the activity, {@code getWindow().getDecorView()}
     */
    public static void showNavigationBar(View decorView) {
        // Clears only HIDE_NAVIGATION and keeps every other flag, including LIGHT_STATUS_BAR added
        // by hideNavigationBar.
        int visibility = decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(visibility);
    }

    /**
     * Get the height of the navigation bar in landscape orientation
     *
     * @param activity     the activity that is being run
     * @return height of navigation bar in px, 0 if navigation bar dimension doesn't exist.
     */
    public static float getNavigationbarHeightLandscape(@NonNull Activity activity) {
        // In multi-window mode this returns 0, so padding callers add no navigation bar space.
        if (MultiWindowUtil.isInMultiWindowMode(activity)) {
            return 0;
        }
        // The landscape value is BarSizeUtil's landscape width. getHorizontalNavigationBarWidth
        // reuses it as the side bar width.
        return BarSizeUtil.getNavigationBarWidthLandscape(activity);
    }

    /**
     * Get the height of the navigation bar in portrait orientation
     *
     *
     * @param activity     the activity that is being run
     * @return height of the navigation bar in px, 0 if navigation bar dimension doesn't exist.
     */
    public static float getNavigationbarHeightPortrait(@NonNull Activity activity) {
        if (MultiWindowUtil.isInMultiWindowMode(activity)) {
            return 0;
        }
        return BarSizeUtil.getNavigationBarHeightPortrait(activity);
    }

    /**
     * Find out if the status bar is available
     *
     *
     * @param activity the activity that is being run
     * @return true for available, false for not available
     */

    public static boolean isStatusBarAvailable(@NonNull Activity activity) {
        // Multi-window mode counts as having no status bar. Enabling, disabling and the status bar
        // height all depend on this.
        return !MultiWindowUtil.isInMultiWindowMode(activity);
    }

    /**
     * Enable or disable translucent navigation bar by changing its color.
     *
     * @param window      the Window to use
     * @param translucent true if the navigation bar should be translucent, false if it should be black
     */

    public static void setNavigationBarTransparency(Window window, boolean translucent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (translucent) {
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else {
                window.setNavigationBarColor(Color.BLACK);
            }
        } else {
            if (translucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }


    /**
     * Checks if the status bar is enabled by checking the system ui visibility flag, @link {@code SYSTEM_UI_FLAG_FULLSCREEN}
     *
     * @param window    the Window to use
     * @param decorView the decorview for the activity, {@code getWindow().getDecorView()}
     * @return true for enabled, false for disabled
     */

    public static boolean isStatusBarEnabled(Window window, View decorView) {
        return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

    /**
     * Make the status bar visible
     *
     *
     * @param activity  the activity that is being run
     * @param decorView the decorView for the activity, {@code getWindow().getDecorView()}
     * @return true if the status bar was enabled, false if is was left disabled
     */

    public static boolean enableStatusBar(@NonNull Activity activity, @NonNull View decorView) {
        if (isStatusBarAvailable(activity)) {
            // Clears only FULLSCREEN and keeps the other visibility flags.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
            return true;
        }
        return false;
    }

    /**
     * Hide the status bar
     *
     *
     * @param activity  the activity that is being run
     * @param decorView the decorView for the activity, {@code getWindow().getDecorView()}
     * @return always false
     */

    public static boolean disableStatusBar(@NonNull Activity activity, @NonNull View decorView) {
        if (isStatusBarAvailable(activity)) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        return false;
    }

    /**
     * Get the height of the status bar.
     *
     *
     * @param activity the activity that is being run
     * @return height of the status bar in px, 0 if status bar dimension doesn't exist.
     */

    public static int getStatusBarHeight(@NonNull Activity activity) {
        // Returns 0 in multi-window mode, in line with isStatusBarAvailable returning false.
        if (MultiWindowUtil.isInMultiWindowMode(activity)) {
            return 0;
        }
        return BarSizeUtil.getStatusBarHeight(activity);
    }

    /**
     * Returns the height of the actionbar.
     * Note, this is not necessarily the same as actionbar_height from dimens
     *
     * @return the height of the actionbar
     */

    public static int getActionBarHeight() {
        // Returns 0 until setActionBarHeight has been called.
        return sActionBarHeight;
    }

    /**
     * Enable or disable Translucency for the status-bar for the window.
     * <p/>
     * Only applied on KITKAT (API 19).
     *
     * @param window      the Window to use
     * @param translucent true if status-bar should be translated, false otherwise
     */

    public static void setTranslucentStatusBar(Window window, boolean translucent) {
        // Exactly API 19; on every other version this method does nothing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (translucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Set the height of the actionbar
     * Note, this is not necessarily the same as actionbar_height from dimens
     *
     * @param height the height of the actionbar
     */

    public static void setActionBarHeight(int height) {
        sActionBarHeight = height;
    }

    /**
     * Enable or disable translucent navigation bar by changing its color
     *
     * @param activity      the activity that is being run
     * @param configuration the configuration for the application
     */

    public static void setNavigationBarAppearance(Activity activity, Configuration configuration) {
        // Translucency and shadow are on for tablets in any orientation and for phones in
        // portrait, and off only for phones in landscape.
        boolean isTablet = DeviceType.fromConfiguration(configuration).equals(DeviceType.TABLET);
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean enableTransparency = isTablet || isPortrait;
        setNavigationBarAppearance(activity, enableTransparency, enableTransparency);
    }

    /**
     * Enable or disable translucent navigation bar by changing its color
     *
     * @param activity    the activity that is being run
     * @param translucent true if the navigation bar should be translucent, false if it should be black
     * @param shadow      true if the navigation bar background should be visible, false if it should be hidden
     */

    public static void setNavigationBarAppearance(Activity activity, boolean translucent, boolean shadow) {
        Window window = activity.getWindow();
        // From O translucency uses the window flag and is skipped in multi-window mode. Below O,
        // setNavigationBarTransparency uses the bar color on API 21 to 25 and the flag before 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!MultiWindowUtil.isInMultiWindowMode(activity)) {
                setNavigationBarTranslucency(window, translucent);
            }
        } else {
            BarUtils.setNavigationBarTransparency(window, translucent);
        }
        // The shadow view is searched under the content view. It is hidden when shadow is false or
        // in multi-window mode, whatever the translucent value.
        showHideNavigationBarShadow(window.findViewById(android.R.id.content), shadow, activity);
    }

    /**
     * Show or hide navigation bar shadow when changing orientation.
     *
     * @param root     the view holding the navigation bar background view
     * @param show     true to show the shadow, false to hide it
     * @param activity the activity that is being run
     */

    public static void showHideNavigationBarShadow(View root, boolean show, Activity activity) {
        // With no root there is nothing to look up, so nothing changes.
        if (root == null) {
            return;
        }
        // Layouts without this view are left unchanged.
        View navbarBackground = root.findViewById(R.id.flow_navbar_background_view);
        if (navbarBackground != null) {
            if (show && !MultiWindowUtil.isInMultiWindowMode(activity)) {
                navbarBackground.setVisibility(View.VISIBLE);
            } else {
                navbarBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Get the height of the navigation bar in the current screen-orientation.
     *
     *
     * @param activity the activity that is being run
     * @return height of navigation bar in px, 0 if navigation bar dimension doesn't exist
     * or if the orientation is landscape and device is phone.
     */

    public static float getNavigationBarHeight(@NonNull Activity activity) {
        // Phones in landscape return 0, as does an undefined orientation.
        float height = 0;
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (DeviceType.fromConfiguration(configuration) == DeviceType.TABLET) {
                height = BarUtils.getNavigationbarHeightLandscape(activity);
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = BarUtils.getNavigationbarHeightPortrait(activity);
        }
        return height;
    }

    /**
     * Enables adjusting the padding on a view so that it won't interfere with the title or
     * navigation bar.
     *
     * @param configuration the current configuration
     * @param view       the view to apply padding to
     * @param activity   the activity that is being run
     */

    public static void setNavigationBarPadding(@NonNull Configuration configuration, @NonNull View view, @NonNull Activity activity) {
        if (MultiWindowUtil.isInMultiWindowMode(activity)) {
            // Sets all four paddings to 0, which also drops any padding the view had before.
            view.setPadding(0, 0, 0, 0);
            return;
        }
        if (isNavigationBarShownOnBottom(configuration)) {
            int bbottom = 0;
            // The switch has no default, so an undefined orientation leaves bottom padding at 0.
            // The other three sides are always set to 0.
            switch (configuration.orientation) {

                case Configuration.ORIENTATION_PORTRAIT:
                    // The float height is truncated, e.g. 47.9 px becomes 47.
                    bbottom = (int) getNavigationbarHeightPortrait(activity);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    bbottom = (int) getNavigationbarHeightLandscape(activity);
                    break;
            }

            view.setPadding(0, 0, 0, bbottom);
        } else {
            int right = (int) getNavigationbarHeightLandscape(activity);
            // In seascape mode the side padding goes on the left instead of the right; the other
            // sides are 0.
            if (SeascapeModeUtil.isInSeascapeMode(activity)) {
                view.setPadding(right, 0, 0, 0);
            } else {
                view.setPadding(0, 0, right, 0);
            }
        }
    }

    /**
     * Gets the navigation bar's height if it has  <b> bottom navibar </b> layout.
     *
     * @param activity the activity that is being run
     * @return the height of vertical navigation bar in px, 0 if no vertical navigation bar exists
     */

    public static float getVerticalNavigationBarHeight(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        if (isNavigationBarShownOnBottom(configuration)) {
            // An orientation that is neither portrait nor landscape falls through and returns 0.
            switch (configuration.orientation) {

                case Configuration.ORIENTATION_PORTRAIT:
                    return BarUtils.getNavigationbarHeightPortrait(activity);
                case Configuration.ORIENTATION_LANDSCAPE:
                    return BarUtils.getNavigationbarHeightLandscape(activity);
            }
        }
        return 0;
    }

    /**
     * Gets the navigation bar's width if it has navibar on side
     *
     * @param activity the activity that is being run
     * @return the width of the horizontal navigation bar in px, 0 if no horizontal navigation bar exists
     */

    public static float getHorizontalNavigationBarWidth(Activity activity) {
        final Configuration configuration = activity.getResources().getConfiguration();
        // Only phones in landscape have a side bar; every other case returns 0.
        return !isNavigationBarShownOnBottom(configuration)
                ? BarUtils.getNavigationbarHeightLandscape(activity) : 0;
    }

    /**
     * If navigation bar is shown at the bottom of the screen or on the side.
     *
     * @param configuration the current configuration
     * @return true for bottom otherwise false.
     */
    public static boolean isNavigationBarShownOnBottom(@NonNull Configuration configuration) {
        // Only a phone in landscape returns false. Tablets, and phones in portrait or undefined
        // orientation, return true.
        if (DeviceType.fromConfiguration(configuration).equals(DeviceType.TABLET) || configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Adjust center after change orientation
     *
     * @param activity      the activity that is being run
     * @param view          the view to apply padding to
     * @param configuration the current configuration
     */

    public static void setPaddingToAdjustCenterInVertical(@NonNull Activity activity, @NonNull View view, @NonNull Configuration configuration) {
        if (isNavigationBarShownOnBottom(configuration)) {
            // Top padding becomes the navigation bar height minus the status bar height, e.g. 126
            // − 63 = 63 px. In multi-window mode both are 0, so it is 0. The other paddings are
            // kept.
            view.setPadding(view.getPaddingLeft(), (int) (BarUtils.getNavigationBarHeight(activity) - BarUtils.getStatusBarHeight(activity)), view.getPaddingRight(), view.getPaddingBottom());
        } else {
            // Side bar: the top padding is kept and the bottom padding becomes the status bar
            // height.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), BarUtils.getStatusBarHeight(activity));
        }
    }

    /**
     * Only called on O and above, and only outside multi-window mode.
     */
    private static void setNavigationBarTranslucency(Window window, boolean translucent) {
        if (translucent) {
            // Translucent adds the flag only and leaves the current bar color as it is.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This check always holds for callers on O and above; the color is set before the
                // flag is cleared.
                window.setNavigationBarColor(Color.BLACK);
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Clear the translucent navigation flag and make the navigation bar transparent
     *
     * @param window to compensate on
     */

    public static void clearTranslucency(Window window) {
        // On API 21 and above this leaves a transparent color with the flag cleared. Below 21 the
        // next call adds the translucent flag back.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setNavigationBarTransparency(window, true);
    }
}
