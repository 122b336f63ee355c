package com.sonyericsson.album.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.album.common.util.ContextUtils;

/**
 * A class that can be used for starting internal services.
 */
public final class InternalServiceLauncher {

    /**
     * Don't allow instantiation of the class.
     */
    private InternalServiceLauncher() {
    }

    /**
     * Starts a service using the provided Intent string, uri and serviceClass.
     *
     * @param context A context.
     * @param intent Intent string
     * @param serviceClass Service class.
     * @param uri Uri for the service input.
     */
    public static void startService(Context context, String intent, Class<?> serviceClass, Uri uri) {
        // The string becomes the intent action and uri becomes its data.
        Intent newIntent = new Intent(intent);
        newIntent.setData(uri);
        startService(context, newIntent, serviceClass);
    }

    /**
     * Starts a service using the provided Intent and serviceClass.
     *
     * @param context A context.
     * @param intent Intent string
     * @param serviceClass Service class.
     */
    public static void startService(Context context, String intent, Class<?> serviceClass) {
        Intent newIntent = new Intent(intent);
        startService(context, newIntent, serviceClass);
    }

    /**
     * Starts a service using the provided Intent and serviceClass.
     *
     * @param context A context.
     * @param intent Intent
     * @param serviceClass Service class.
     */
    public static void startService(Context context, Intent intent, Class<?> serviceClass) {
        // setClass makes the intent explicit and replaces any component already set. The caller's
        // Intent object is modified.
        intent.setClass(context, serviceClass);
        ContextUtils.startForegroundService(context, intent);
    }
}
