package com.sonyericsson.album.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Context helpers.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * Starts a service that will put itself in the foreground: through
     * {@link Context#startForegroundService(Intent)} from Android O, where a background app may
     * not start a plain service, and through {@link Context#startService(Intent)} before.
     *
     * @param context a context.
     * @param intent the intent of the service.
     * @return the component of the started service, or null if there is none.
     */
    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}
