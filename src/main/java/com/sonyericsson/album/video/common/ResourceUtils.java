package com.sonyericsson.album.video.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * This class provides utility methods for getting resources.
 */
public class ResourceUtils {

    /**
     * The default constructor.
     */
    private ResourceUtils() {
    }

    /**
     * Returns the {@link Drawable} identified by given resource ID.
     *
     * @param context the {@link Context}
     * @param resId the resource ID
     * @return the {@link Drawable} identified by given resource ID.
     */
    public static Drawable getDrawable(Context context, int resId) {
        // Context.getDrawable exists from API 21 and applies the context's theme. Older devices
        // use Resources.getDrawable(int), which does not.
        return DeviceProperty.isLollipopOrLater()
                ? getDrawableForLollipopOrLater(context, resId)
                : context.getResources().getDrawable(resId);
    }

    /**
     * Returns the {@link Drawable} identified by given resource ID. This method
     * should be used on API-21 or later devices.
     *
     * @param context the {@link Context}.
     * @param resId the resource ID.
     * @return the {@link Drawable} identified by given resource ID.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableForLollipopOrLater(Context context, int resId) {
        // @TargetApi only silences lint. Callers must check for API 21 themselves, as getDrawable
        // does.
        return context.getDrawable(resId);
    }

    /**
     * Returns a color associated with a particular resource ID.
     *
     * @see android.content.res.Resources#getColor(int)
     * @param context the {@link Context}.
     * @param resId the resource ID.
     * @return the color value.
     */
    public static int getColor(Context context, int resId) {
        // From API 23 the call goes through MAPIWrapper. Earlier versions use
        // Resources.getColor(int), which ignores the theme.
        return DeviceProperty.isMOrLater()
                ? MAPIWrapper.getColor(context, resId)
                : context.getResources().getColor(resId);
    }
}
