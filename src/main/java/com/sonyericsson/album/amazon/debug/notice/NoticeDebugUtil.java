package com.sonyericsson.album.amazon.debug.notice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.AmazonDebugConstants;
import com.sonyericsson.album.amazon.debug.AmazonDebugSettings;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.StringValue;

/**
 * This class is to set debug settings for recommend popup.
 */
public final class NoticeDebugUtil {

    /**
     * Two seconds, spent blocking whichever thread calls addDebugPopupDelayIfNeeded.
     */
    private static final long POPUP_DELAY_MILLIS = 2000;

    private NoticeDebugUtil() {
        // no-op
    }

    /**
     * Add debug popup delay if needed.
     * @param context the context.
     */
    public static void addDebugPopupDelayIfNeeded(@NonNull Context context) {
        // create always returns null, so this path returns without any delay.
        AmazonDebugSettings debugSettings = AmazonDebugSettings.create(context);
        if (debugSettings == null) {
            return;
        }
        addDebugPopupDelayIfNeeded(debugSettings);
    }

    /**
     * Add debug popup delay if needed.
     * @param debugSettings A {@link AmazonDebugSettings}
     */
    public static void addDebugPopupDelayIfNeeded(@Nullable AmazonDebugSettings debugSettings) {
        // Accepts null so callers can pass create's result straight through.
        if (debugSettings == null) {
            return;
        }
        if (isAddingDebugPopupDelayNeeded(debugSettings)) {
            try {
                // Sleeps on the caller's thread; calling from the main thread freezes the UI for
                // the whole delay.
                Thread.sleep(POPUP_DELAY_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; it is logged and the rest of the delay is
                // skipped.
                Logger.e("Debug sleep to recommend popup interrupted.", e);
            }
        }
    }

    /**
     * Gets whether the adding debug popup delay is needed or not.
     * @param debugSettings A {@link AmazonDebugSettings}
     * @return {@code true} if popup needs to be delayed.
     */
    private static boolean isAddingDebugPopupDelayNeeded(@Nullable AmazonDebugSettings debugSettings) {
        if (debugSettings == null) {
            return false;
        }
        // An unset key yields the false default, so there is no delay.
        BooleanValue isDelay = debugSettings
                .get(AmazonDebugConstants.KEY_DEBUG_PREFS_POPUP_IS_DELAY, new BooleanValue(false));
        return isDelay.get();
    }

    /**
     * Gets the expiration date which is for debugging Amazon Service.
     * @param debugSettings A {@link AmazonDebugSettings}
     * @return The expiration date. {@code null} if not set.
     */
    @Nullable
    public static String getDebugExpirationDate(@Nullable AmazonDebugSettings debugSettings) {
        if (debugSettings == null) {
            return null;
        }
        // Unset gives null, matching the documented return.
        StringValue dateValue = debugSettings.get(
                AmazonDebugConstants.DEBUG_SETTING_KEY_EXPIRATION_DATE, new StringValue(null));
        return dateValue.get();
    }

    /**
     * Gets whether the expiration debug setting for Amazon is available or not.
     * @param debugSettings A {@link AmazonDebugSettings}
     * @return Whether the expiration debug setting for Amazon is available or not.
     */
    public static boolean isAmazonExpirationDebugAvailable(@Nullable AmazonDebugSettings debugSettings) {
        if (debugSettings == null) {
            return false;
        }
        // Unset gives false.
        BooleanValue dateValue = debugSettings.get(
                AmazonDebugConstants.DEBUG_SETTING_KEY_EXPIRATION_AVAILABLE, new BooleanValue(false));
        return dateValue.get();
    }

    /**
     * Whether to force to show recommend.
     * @param context the context.
     * @return {@code true} if recommend popup is forcibly shown.
     */
    public static boolean isForceToShowRecommend(@NonNull Context context) {
        // create returns null, so this overload always returns false.
        AmazonDebugSettings debugSettings = AmazonDebugSettings.create(context);
        if (debugSettings == null) {
            return false;
        }
        return isForceToShowRecommend(debugSettings);
    }

    /**
     * Whether to force to show recommend.
     * @param debugSettings A {@link AmazonDebugSettings}
     * @return {@code true} if recommend popup is forcibly shown.
     */
    private static boolean isForceToShowRecommend(@Nullable AmazonDebugSettings debugSettings) {
        if (debugSettings == null) {
            return false;
        }
        // An unset key yields false, so the popup is not forced.
        return debugSettings
                .get(AmazonDebugConstants.KEY_DEBUG_PREFS_RECOMMEND_POPUP_SHOW, new BooleanValue(false)).get();
    }

}
