package com.sonyericsson.album.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.velnenor.graphics.scalabledisplay.DisplayPanelCapability;

/**
 * The utils to help to use scalable display API.
 *
 */
public class ScalableDisplayUtils {

    /**
     * -1 marks the cached physical size as not yet queried. Once it is filled, this class never
     * resets it for the rest of the process.
     */
    private static final int SIZE_NOT_INITIALIZED = -1;
    private static int sPhysicalDisplayWidth = SIZE_NOT_INITIALIZED;
    private static int sPhysicalDisplayHeight = SIZE_NOT_INITIALIZED;

    /**
     * The constructor of this class.
     */
    private ScalableDisplayUtils() {
    }

    /**
     * Checks whether the device has s Scalable Display Panel.
     *
     * @param context The application context.
     * @return true if the device has a Scalable Display Panel. false otherwise.
     */
    public static boolean hasScalableDisplay(Context context) {
        // Before M the scalable-display capability package must be present. From M on, the
        // platform Display.Mode API is used, so no package check is needed.
        boolean hasPackage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ?
                DependencyManager.isAvailable(context, AlbumDependency.DISPLAY_PANEL_CAPABILITY) :
                true;
        // Only a panel larger than the current resolution counts. A factor of exactly 1.0,
        // including the aspect-mismatch fallback, means not scalable.
        return hasPackage && getPhysicalDisplayScaleFactor(context) > 1.0f;
    }

    /**
     * Gets the physical display size in pixels. The display size is according to the orientation.
     * If the physical size can't be queried, the method just returns size of scaled resolution.
     *
     * @param context The application context.
     * @param outSize This will be filled with physical display size in pixels.
     */
    public static void getPhysicalDisplaySize(Context context, Point outSize) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        getPhysicalDisplaySize(display, context.getResources().getConfiguration().orientation, outSize);
    }

    /**
     * Gets the transformation matrix for converting a coordinate on the physical display to
     * the default display. The transformation is only a scale.
     *
     * @param context The application context.
     * @param matrix This will be filled with transformation matrix.
     */
    public static void getPhysicalDisplayMatrix(Context context, Matrix matrix) {
       WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int orientation = context.getResources().getConfiguration().orientation;

        // Gets default display size.
        Point displaySize = new Point();
        display.getRealSize(displaySize);

        // Gets physical display size.
        Point physicalDisplaySize = new Point();
        getPhysicalDisplaySize(display, orientation, physicalDisplaySize);

        // The scale is per axis. For example, a physical size of 1440x2560 over a real size of
        // 1080x1920 gives 1.333 on both axes.
        matrix.setScale((float) physicalDisplaySize.x / displaySize.x,
                (float) physicalDisplaySize.y / displaySize.y);
    }

    /**
     * Gets the ratio of physical display size to default display size. This method also check
     * whether the aspect ratio is same between 2 sizes. If not, it will return 1.0f.
     *
     * @param context The application context.
     * @return the ratio of physical display to default display, return 1.0f if the default display
     * size has a different aspect ratio.
     */
    public static float getPhysicalDisplayScaleFactor(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int orientation = context.getResources().getConfiguration().orientation;

        // Gets default display size.
        Point displaySize = new Point();
        display.getRealSize(displaySize);

        // Gets physical display size.
        Point physicalDisplaySize = new Point();
        getPhysicalDisplaySize(display, orientation, physicalDisplaySize);

        // Comparing short side to short side and long side to long side makes the result
        // independent of the orientation each size was reported in.
        int minDisplayDim = Math.min(displaySize.x, displaySize.y);
        int maxDisplayDim = Math.max(displaySize.x, displaySize.y);
        int minPhysicalDisplayDim = Math.min(physicalDisplaySize.x, physicalDisplaySize.y);
        int maxPhysicalDisplayDim = Math.max(physicalDisplaySize.x, physicalDisplaySize.y);

        // Calculate the scale.
        float ratio = (float) minPhysicalDisplayDim / minDisplayDim;

        // Check whether the aspect ratio is same between 2 sizes.
        if (Math.abs(ratio * maxDisplayDim - maxPhysicalDisplayDim) < 1.0f) {
            // The ratio is kept while the scaled long side stays within one pixel of the
            // physical long side. For 1080x1920 against 1440x2560: 1.333 * 1920 - 2560 ≈ 0, so
            // 1.333 is returned.
            return ratio;
        } else {
            Logger.i("Aspect ratio between physical display and scaled display is different");
            // A factor of 1.0 makes hasScalableDisplay report false and leaves densities unscaled.
            return 1.0f;
        }
    }

    /**
     * Gets the physical display size in pixels. The display size is according to the orientation.
     * If a SecurityException is thrown, the method just returns size of scaled resolution.
     *
     * @param outSize This will be filled with physical display size in pixels.
     * @param orientation The orientation.The possible value
     *        is Configuration#ORIENTATION_PORTRAIT or Configuration#ORIENTATION_LANDSCAPE.
     */
    private static void getPhysicalDisplaySize(Display display, int orientation, Point outSize) {
        int displayId = display.getDisplayId();
        // If the query throws SecurityException, the cache stays unset, so the next call queries
        // again. outSize then gets the current real size.
        try {
            Point sizePhysicalPx = new Point();

            // The cache holds the size unrotated, and orientation is applied afterwards, so one
            // cached value serves both portrait and landscape.
            if (sPhysicalDisplayWidth != SIZE_NOT_INITIALIZED
                    && sPhysicalDisplayHeight != SIZE_NOT_INITIALIZED) {
                sizePhysicalPx.set(sPhysicalDisplayWidth, sPhysicalDisplayHeight);
            } else {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    DisplayPanelCapability.getResolution(displayId, sizePhysicalPx);
                } else {
                    // Starting from the current mode, a mode replaces the pick only if it is
                    // strictly larger in both width and height. A mode larger in one dimension
                    // only is ignored.
                    Display.Mode highestMode = display.getMode();
                    Display.Mode[] supportedModes = display.getSupportedModes();
                    for (Display.Mode mode : supportedModes) {
                        if (highestMode.getPhysicalHeight() < mode.getPhysicalHeight()
                                && highestMode.getPhysicalWidth() < mode.getPhysicalWidth()) {
                            highestMode = mode;
                        }
                    }
                    sizePhysicalPx.set(highestMode.getPhysicalWidth(),
                            highestMode.getPhysicalHeight());
                }
                // Store the physical display size once queried.
                sPhysicalDisplayWidth = sizePhysicalPx.x;
                sPhysicalDisplayHeight = sizePhysicalPx.y;
            }

            // Any orientation other than landscape, including undefined, keeps the queried order.
            // Landscape swaps x and y.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                outSize.set(sizePhysicalPx.x, sizePhysicalPx.y);
            } else {
                outSize.set(sizePhysicalPx.y, sizePhysicalPx.x);
            }
        } catch (SecurityException e) {
            // Fall back to the size of the current display.
            display.getRealSize(outSize);
        }
    }

    /**
     * Gets the context which will create resources from physical display size.
     * @param context The application/activity context to create the configuration context from.
     * @return The context with a Configuration which contains initialized metrics,
     * based on the original context's configuration.
     */
    public static Context createContextForPhysicalDisplay(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // densityDpi is scaled so resources resolve as on the physical resolution. For example,
        // 480 * 1.333 truncates to 639.
        config.densityDpi = (int) (config.densityDpi * getPhysicalDisplayScaleFactor(
                context));
        Context physicalContext = context.createConfigurationContext(config);
        // The theme is picked from the app theme so the new context matches dark or light mode.
        if (IThemeManager.AppTheme.DARK.equals(AlbumThemeManager.getAppTheme(context))) {
            physicalContext.setTheme(R.style.Theme_Album_AppCompat_Dark_SupportActionBar);
        } else {
            physicalContext.setTheme(R.style.Theme_Album_AppCompat_Light_SupportActionBar);
        }
        return physicalContext;
    }

}
