/*
 * Drives an external illumination service by sending start and stop intents to a fixed service
 * component, identifying this app by its package name. Availability is the logical AND of two
 * dependency checks. Only stopIllumination applies that check; startIllumination sends its intent
 * unconditionally, so callers should check availability before calling it.
 */
package com.sonyericsson.album.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * Class containing Illumination util methods.
 */
public class IlluminationUtils {

    /**
     * Explicit component used by both the start and stop intents, so the intents reach only that
     * service.
     */
    private static final ComponentName COMPONENT = new ComponentName(
            "com.sonyericsson.illumination.service",
            "com.sonyericsson.illumination.service.IlluminationService");

    /**
     * Sent as the LED on-time extra of the start intent, which sets how long the LED stays on per
     * start request.
     */
    private static final int ILLUMINATION_TIMEOUT = 4000;

    /**
     * Checks if Illumination is available for use.
     * @param context Application context.
     * @return True if available.
     */
    public static boolean isIlluminationAvailable(Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.ILLUMINATION_LED)
                && DependencyManager.isAvailable(context, AlbumDependency.ILLUMINATION_SETTINGS);
    }

    /**
     * Starts Illumination.
     * @param context Application context.
     * @param color The Led color.
     */
    public static void startIllumination(Context context, int color) {
        // Lights the button LED with the given color. No availability check is made here, so
        // startService is called even if the dependencies are absent.
        Intent startLedIntent = new Intent("com.sonyericsson.illumination.intent.action.START_LED");
        startLedIntent.setComponent(COMPONENT);
        startLedIntent.putExtra("com.sonyericsson.illumination.intent.extra.LED_ID",
                "com.sonyericsson.illumination.intent.extra.value.BUTTON_RGB");
        startLedIntent.putExtra("com.sonyericsson.illumination.intent.extra.PACKAGE_NAME",
                context.getPackageName());
        startLedIntent.putExtra("com.sonyericsson.illumination.intent.extra.LED_COLOR", color);
        startLedIntent.putExtra("com.sonyericsson.illumination.intent.extra.LED_ON_TIME",
                ILLUMINATION_TIMEOUT);

        context.startService(startLedIntent);
    }

    /**
     * Stops Illumination.
     * @param context Application context.
     */
    public static void stopIllumination(Context context) {
        // Skips the stop request entirely when either dependency is unavailable.
        if (isIlluminationAvailable(context)) {
            Intent stopLedIntent = new Intent(
                    "com.sonyericsson.illumination.intent.action.STOP_LED");
            stopLedIntent.setComponent(COMPONENT);
            // Uses the same LED id and package extras as the start intent, so the stop request
            // names the same LED and caller.
            stopLedIntent.putExtra("com.sonyericsson.illumination.intent.extra.LED_ID",
                    "com.sonyericsson.illumination.intent.extra.value.BUTTON_RGB");
            stopLedIntent.putExtra("com.sonyericsson.illumination.intent.extra.PACKAGE_NAME",
                    context.getPackageName());

            context.startService(stopLedIntent);
        }
    }
}
