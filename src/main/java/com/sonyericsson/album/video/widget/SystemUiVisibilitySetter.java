package com.sonyericsson.album.video.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

/**
 * Sets the visibility related settings of the system ui (navigation and status bar). This is done
 * in order to put the video in fullscreen mode.
 */
public final class SystemUiVisibilitySetter {
    /**
     * These layout flags let content extend behind the bars without hiding them.
     */
    private static final int SYSTEM_VISIBLE_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Flags that actually hide the bars. setVisibility() always clears or sets all four together.
     */
    private static final int SYSTEM_INVISIBLE_FLAG = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * Do not allow instantiation.
     */
    private SystemUiVisibilitySetter() {
    }

    /**
     * Sets the visibility flags on the system ui (navigation and status bar) so to show the video
     * in full screen. Sets the overlay mode so the video layer can choose to either hide or show
     * the system ui.
     *
     * @param window the window to apply the flags to.
     * @param view the window view that requests the change.
     * @param isRoundedCornersEnabled true if round corners is enabled.
     */
    public static void set(Activity window, View view, boolean isRoundedCornersEnabled) {
        // A null activity or view makes this a silent no-op.
        if (window == null || view == null) {
            return;
        }

        SystemUiVisibilityWrapper systemUiVisibility = SystemUiVisibilityWrapper.newInstance(view);

        // Layout flags are only applied outside of multi window mode
        systemUiVisibility.setVisibilityFlag(SYSTEM_VISIBLE_FLAG, !MultiWindowUtil.isInMultiWindowMode(window));
        // On Lollipop and later, setTransparency() clears the translucent bit and enables bar
        // background drawing instead. The transparent flag only matters on older releases.
        setStatusBarTransparency(window, true);
        setNavigationBarTransparency(window, true);

        // Rounded corners are requested only when the wrapper reports support.
        if (isRoundedCornersEnabled && systemUiVisibility.supportsRoundedCorners()) {
            systemUiVisibility.setRoundedCorners(true);
        }

        // None of the wrapper settings take effect until apply().
        systemUiVisibility.apply();
    }

    /**
     * Sets only visibility flags on the {@link View#setSystemUiVisibility(int) View}.
     * This should be used with {@link #resetVisibilityFlagsForNaviBar(View)} to reset undesirable
     * flag of the {@link View.OnSystemUiVisibilityChangeListener#onSystemUiVisibilityChange(int)
     * OnSystemUiVisibilityChangeListener} callback.
     * @param view the window view that requests the change.
     */
    public static void setVisibilityFlags(View view) {
        if (view == null) {
            return;
        }

        SystemUiVisibilityWrapper systemUiVisibility = SystemUiVisibilityWrapper.newInstance(view);

        // Applies new visibility settings.
        systemUiVisibility.setVisibilityFlag(SYSTEM_VISIBLE_FLAG, true);
        systemUiVisibility.apply();

        // This replaces the view's whole flag set, so any hide flags set earlier are dropped.
        view.setSystemUiVisibility(SYSTEM_VISIBLE_FLAG);
    }

    /**
     * Clears {@link View#SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION}
     * from the current system ui visibility of the view, e.g. after
     * {@link #setVisibilityFlags(View) setVisibilityFlags}.
     * @param view the window view that requests the change.
     */
    public static void resetVisibilityFlagsForNaviBar(View view) {
        if (view == null) {
            return;
        }

        // Every current flag except SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION is kept.
        int systemUiVisibility = view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        SystemUiVisibilityWrapper systemUiVisibilityWrapper = SystemUiVisibilityWrapper.newInstance(view);

        // Applies new visibility settings.
        systemUiVisibilityWrapper.setVisibilityFlag(systemUiVisibility, true);
        systemUiVisibilityWrapper.apply();

        view.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Returns whether Rounded Corners is supported.
     *
     * @param view the window view.
     * @return true if Rounded Corners is supported.
     */
    public static boolean supportsRoundedCorners(View view) {
        // A null view reports no support.
        return view != null && SystemUiVisibilityWrapper.newInstance(view).supportsRoundedCorners();
    }

    /**
     * Sets whether not status bar visible.
     *
     * @param window the window to apply the flags to.
     * @param view the view that has the window and requests the change.
     * @param visible flag if set to true state bar is visible, otherwise false.
     * @param transparent true to make the area behind the bar transparent.
     */
    public static void setStatusBarVisibility(Activity window, View view, boolean visible,
            boolean transparent) {
        setVisibility(window, view, visible, transparent, false, true);
    }

    /**
     * Sets whether not navigation bar visible.
     *
     * @param window the window to apply the flags to.
     * @param view the view that has the window and requests the change.
     * @param visible flag if set to true navigation bar is visible, otherwise false.
     * @param transparent true to make the area behind the bar transparent.
     */
    public static void setNavibarVisibility(Activity window, View view, boolean visible,
            boolean transparent) {
        setVisibility(window, view, visible, transparent, true, false);
    }

    /**
     * Sets whether not status bar and navigation bar visible.
     *
     * @param window the window to apply the flags to.
     * @param view the view that has the window and requests the change.
     * @param visible flag if set to true navigation bar is visible, otherwise false.
     * @param transparent true to make the area behind the bars transparent.
     */
    public static void setStatusBarAndNavibarVisibility(Activity window, View view,
            boolean visible, boolean transparent) {
        setVisibility(window, view, visible, transparent, true, true);
    }

    private static void setVisibility(Activity window, View view, boolean visible,
            boolean transparent, boolean navBar, boolean statusBar) {
        if (window == null || view == null) {
            return;
        }

        int systemUiVisibility;

        // Starts from the current flags minus the whole hide group. Showing therefore clears all
        // four hide flags and hiding sets all four, while unrelated flags are preserved.
        systemUiVisibility = view.getSystemUiVisibility() & ~SYSTEM_INVISIBLE_FLAG;
        if (!visible) {
            systemUiVisibility |= SYSTEM_INVISIBLE_FLAG;
        }

        SystemUiVisibilityWrapper systemUiVisibilityWrapper =
                SystemUiVisibilityWrapper.newInstance(view);

        // Applies new visibility settings.
        systemUiVisibilityWrapper.setVisibilityFlag(systemUiVisibility, true);
        systemUiVisibilityWrapper.apply();

        // Only the bars selected by the caller get their transparency changed.
        if (navBar) {
            setNavigationBarTransparency(window, transparent);
        }
        if (statusBar) {
            setStatusBarTransparency(window, transparent);
        }

        // The same value is applied through the wrapper and directly on the view.
        view.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Sets the colors of the status bar and navigation bar. A white navigation bar is set as a
     * light navigation bar on Android O and later.
     *
     * @param window the window to set the colors on
     * @param statusBarColor The color to use for the status bar
     * @param navigationBarColor The color to use for the navigation bar
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarAndNavigationBarColor(Activity window,
            int statusBarColor, int navigationBarColor) {
        if (window == null) {
            return;
        }
        // Below Lollipop bar colors are not set at all.
        if (DeviceProperty.isLollipopOrLater()) {
            setStatusBarTransparency(window, true);
            Window win = window.getWindow();
            if (win == null) {
                return;
            }
            win.setStatusBarColor(statusBarColor);
            // On O and later, a white navigation bar goes through setNavigationBarLight(). That
            // call also sets the light status bar flag and replaces the decor view's flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && navigationBarColor == Color.WHITE) {
                setNavigationBarLight(win,true);
            } else {
                win.setNavigationBarColor(navigationBarColor);
            }
        }
    }

    /**
     * Sets the status bar as transparent.
     *
     * @param window the window to set the transparency on
     * @param transparent <code>true</code> to make the area behind the bar transparent,
     *            <code>false</code> otherwise.
     */
    private static void setStatusBarTransparency(Activity window, boolean transparent) {
        setTransparency(window, transparent, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Sets the navigation bar as transparent.
     *
     * @param window the window to set the transparency on
     * @param transparent <code>true</code> to make the area behind the bar transparent,
     *            <code>false</code> otherwise.
     */
    private static void setNavigationBarTransparency(Activity window, boolean transparent) {
        setTransparency(window, transparent, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * On Lollipop and later the translucent bit is always cleared, whatever transparent is, so bar
     * colors can show. Older releases set or clear the bit as requested. Callers check the
     * activity for null before calling this.
     */
    private static void setTransparency(Activity window, boolean transparent, int bit) {
        Window w = window.getWindow();
        if (w == null) {
            return;
        }
        WindowManager.LayoutParams winParams = w.getAttributes();
        if (DeviceProperty.isLollipopOrLater()) {
            winParams.flags &= ~bit;
            winParams.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        } else {
            if (transparent) {
                winParams.flags |= bit;
            } else {
                winParams.flags &= ~bit;
            }
        }
        w.setAttributes(winParams);
    }

    /**
     * Setting the navigation bar to light.
     *
     * @param mWindow the window of Activity.
     * @param light to define the navigation bar to light.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setNavigationBarLight(Window mWindow, boolean light) {
        if (light) {
            mWindow.setNavigationBarColor(Color.WHITE);
            // setSystemUiVisibility() replaces all decor view flags, so both branches drop flags
            // set earlier, such as the fullscreen ones.
            mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            mWindow.setNavigationBarColor(Color.BLACK);
            mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Setting the navigation bar to dark.
     *
     * @param mWindow the window of Activity.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setNavigationBarDark(Window mWindow) {
        // Only the translucent navigation flag is cleared; the bar color is left as it is.
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
}
