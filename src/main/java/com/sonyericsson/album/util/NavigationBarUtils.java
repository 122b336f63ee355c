package com.sonyericsson.album.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Utility class for handling access to the off-screen navbar (navigation bar).
 */
public class NavigationBarUtils {
    private static final String TAG = NavigationBarUtils.class.getSimpleName();

    private static final String ANDROID = "android";
    private static final String DIMEN = "dimen";
    private static final String NAVIGATION_BAR_CLASS_NAME = "com.sonyericsson.view.NavigationBarExtensions";
    private static final String JB_NAVIGATION_BAR_HEIGHT_PORT_RESOURCE_NAME = "navigation_bar_height";
    private static final String JB_NAVIGATION_BAR_HEIGHT_LAND_RESOURCE_NAME = "navigation_bar_width";
    private static final String SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION_FIELD_NAME = "SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION";
    private static final int JELLY_BEAN_MASK_VISIBILE = 1792;

    /* The value of navigationbar suppress mask is read from hidden api. */
    private static int JellyBean_Mask_Invisible;

    private static boolean sHasSemcSoftNavigationBar = false;
    private static float sNavbarHeightLandscape = 0.0f;
    private static float sNavbarHeightPortrait = 0.0f;
    private static boolean sIsInitialized = false;

    private NavigationBarUtils() {
        /* hidden constructor */
    }

    /**
     * Initializes the utility class. Should be called before any other static method in this
     * class.
     * @param ctx The context (or application context) used for getting resources.
     */
    public static void init(Context ctx) {
        boolean isJellyOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        boolean navExtAvailable = ApiAvailabilityManager
                .isApiAvailable(ApiAvailabilityManager.Api.NAVIGATION_BAR_EXTENSIONS, ctx);
        // Read before the checks; -1 means the field could not be read.
        int navbarMaskValue = getNavigationBarSuppressValue();

        if (isJellyOrLater && navExtAvailable) {
            // Excludes both the -1 failure value and a zero mask.
            if (navbarMaskValue > 0) {
                sHasSemcSoftNavigationBar = !ViewConfiguration.get(ctx).hasPermanentMenuKey()
                        && DeviceType.getType(ctx) == 1;
                // Adding FULLSCREEN makes hiding the navigation bar hide the status bar too.
                JellyBean_Mask_Invisible = navbarMaskValue
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                try {
                    // getIdentifier returns 0 when the name is missing, and getDimension(0) then
                    // throws NotFoundException.
                    int idPort = Resources.getSystem().getIdentifier(
                            JB_NAVIGATION_BAR_HEIGHT_PORT_RESOURCE_NAME, DIMEN, ANDROID);
                    int idLand = Resources.getSystem().getIdentifier(
                            JB_NAVIGATION_BAR_HEIGHT_LAND_RESOURCE_NAME, DIMEN, ANDROID);

                    // If the landscape lookup throws, the portrait value already read is kept and
                    // landscape stays 0.
                    sNavbarHeightPortrait = Resources.getSystem().getDimension(idPort);
                    sNavbarHeightLandscape = Resources.getSystem().getDimension(idLand);
                } catch (Resources.NotFoundException e) {
                    Log.d("Album", TAG + " could not find resource " + e.getMessage());
                }
            }
        }
        // Set even when nothing is supported, so the getters return defaults instead of throwing.
        sIsInitialized = true;
    }

    /**
     * @see #init(Context)
     * @return True if the SEMC specific soft navigation bar exist on this device.
     */
    public static boolean hasSemcSoftNavigationBar() {
        if (!sIsInitialized) {
            throw new RuntimeException(NavigationBarUtils.class.getSimpleName() +
                    " has not been initialized prior to this call");
        }
        return sHasSemcSoftNavigationBar;
    }

    /**
     * @see #init(Context)
     * @return The landscape height of the SEMC soft navigationbar on this device
     */
    public static float getNavigationbarHeightLandscape() {
        if (!sIsInitialized) {
            throw new RuntimeException(NavigationBarUtils.class.getSimpleName() +
                    " has not been initialized prior to this call");
        }
        return sNavbarHeightLandscape;
    }

    /**
     * @see #init(Context)
     * @return The portrait height of the SEMC soft navigationbar on this device
     */
    public static float getNavigationbarHeightPortrait() {
        if (!sIsInitialized) {
            throw new RuntimeException(NavigationBarUtils.class.getSimpleName() +
                    " has not been initialized prior to this call");
        }
        return sNavbarHeightPortrait;
    }

    private static int getNavigationbarVisibileMask() {
        return JELLY_BEAN_MASK_VISIBILE;
    }

    private static int getNavigationbarSuppressMask() {
        return JellyBean_Mask_Invisible;
    }

    /**
     * Checks whether the SEMC specific soft Navigationbar is visible or not.
     *
     * @param view The view used to check the navigation bar visibility
     * @return True if the SEMC soft navigation bar exist and is visible.
     */
    public static boolean isNavigationBarVisibile(View view) {
        return isNavigationBarVisibile(view.getSystemUiVisibility());
    }

    /**
     * Checks whether the SEMC specific soft Navigationbar is visible or not.
     *
     * @param currentVisibility The current visibility status of the
     *            navigation bar.
     * @return True if the SEMC soft navigation bar exist and is visible.
     */
    public static boolean isNavigationBarVisibile(int currentVisibility) {
        // Visible when none of the suppress bits are set in the given flags.
        return (getNavigationbarSuppressMask() & currentVisibility) == 0;
    }

    /**
     * Hides the SEMC specific soft navigation bar if available.
     *
     * @param decorView The decor view used to control the soft navigation bar
     */
    public static void hideNavigationBar(View decorView) {
        // Replaces every system UI flag with the suppress mask.
        decorView
                .setSystemUiVisibility(getNavigationbarSuppressMask());
    }

    /**
     * Shows the SEMC specific soft navigation bar if available.
     *
     * @param decorView The decor view used to control the soft navigation bar
     */
    public static void showNavigationBar(View decorView) {
        // Replaces every system UI flag with this fixed mask, clearing flags set elsewhere.
        decorView
                .setSystemUiVisibility(getNavigationbarVisibileMask());

    }


    /**
     * Returns a value of -1 if it fails to read the value. This should be treated
     * as the SEMC softnav bar value isn't supported on the target.
     */
    private static int getNavigationBarSuppressValue() {
        int targetMask = -1;
        try {
            Class<?> cls = Class.forName(NAVIGATION_BAR_CLASS_NAME);
            // getDeclaredField only finds fields declared on that class itself, not inherited
            // ones.
            Field f = cls.getDeclaredField(
                    SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION_FIELD_NAME);
            f.setAccessible(true);
            // Reading a static field ignores the object argument.
            Object retObj = f.get(cls);
            // A null value fails unboxing with NullPointerException and a non-Integer fails the
            // cast; both are caught below.
            targetMask = (Integer)retObj;
        } catch (ClassNotFoundException e) {
            printException(e);
        } catch (LinkageError e) {
            printException(e);
        } catch (NullPointerException e) {
            printException(e);
        } catch (NoSuchFieldException e) {
            printException(e);
        } catch (IllegalArgumentException e) {
            printException(e);
        } catch (IllegalAccessException e) {
            printException(e);
        } catch (ClassCastException e) {
            printException(e);
        }
        return targetMask;
    }

    /**
     * Ignores the given exception.
     *
     * @param throwable The exception to ignore.
     */
    private static void printException(Throwable throwable) {
    }
}
