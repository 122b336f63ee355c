package com.sonyericsson.album.amazon;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.StringValue;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * Amazon Utility Class.
 */
public final class AmazonUtils {

    /**
     * Outcome of the login location check, built from three stored settings by
     * getLocationCheckResult.
     */
    public enum Result {
        /**
         * Login location supported
         */
        SUPPORTED,

        /**
         * Login location unsupported
         */
        UNSUPPORTED,

        /**
         * Unable to check valid login location
         */
        UNKNOWN,

        /**
         * Login location has not been checked
         */
        UNCHECKED
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private AmazonUtils() {
        // Empty because this is utility class
    }

    /**
     * Check if Amazon is available in this device.
     *
     * Amazon is not available for CTA devices.
     *
     * @param context {@link Context}
     * @return true if Amazon is supported on this device, false if not
     */
    public static boolean isAvailable(@NonNull Context context) {
        // CTA devices never show Amazon, whatever the stored location check says.
        if (isCTA(context)) {
            return false;
        }
        // UNKNOWN counts as available, so an inconclusive check does not hide Amazon. Only
        // UNSUPPORTED and UNCHECKED return false.
        Result result = getLocationCheckResult(context);
        return (result == Result.SUPPORTED || result == Result.UNKNOWN);
    }

    public static boolean isCTA(@NonNull Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.CHINA_TYPE_APPROVAL);
    }

    /**
     * Get Result from location check for Amazon.
     *
     * @param context {@link Context}
     * @return Supported if location check has been completed and location check has gotten a good login location,
     * otherwise Unknown if the location check result is marked as unknown, Unsupported if a login location exists
     * but the location check has not been completed, and Unchecked otherwise.
     */
    public static Result getLocationCheckResult(Context context) {
        // A stored location that is an empty string counts the same as no location at all.
        boolean locationCheckCompleted = isLocationCheckCompleted(context);
        boolean isValidLoginLocation = !TextUtils.isEmpty(getSignInLocation(context));
        boolean isUnknown = isLocationCheckUnknown(context);

        // Order matters. SUPPORTED wins first, and the unknown flag beats the remaining cases.
        // Example: check not completed, location set, unknown flag true gives UNKNOWN, not
        // UNSUPPORTED. Completed with no location and no unknown flag gives UNCHECKED.
        if (locationCheckCompleted && isValidLoginLocation) {
            return Result.SUPPORTED;
        } else if (isUnknown) {
            return Result.UNKNOWN;
        } else if (!locationCheckCompleted && isValidLoginLocation) {
            return Result.UNSUPPORTED;
        } else {
            return Result.UNCHECKED;
        }
    }

    /**
     * Each getter builds a new AmazonSettings and reads one key. A missing key reads as false or
     * "".
     */
    public static boolean isLocationCheckCompleted(Context context) {
        return new AmazonSettings(context)
                .get("location_check_ok", new BooleanValue(false)).get();
    }

    public static String getSignInLocation(Context context) {
        return new AmazonSettings(context)
                .get("sign_in_location", new StringValue("")).get();
    }

    public static boolean isLocationCheckUnknown(Context context) {
        return new AmazonSettings(context).get("key_location_unknown", new BooleanValue(false)).get();
    }

}
